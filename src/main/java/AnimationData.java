public class AnimationData {
    static String[] names;
    static short[][] stats;
    static int[][] maxHpMp;
    static byte[][] skillLists;
    // sprite kind k is drawn from image "f" + k
    static short[] imageIds = new short[]{58, 59, 70, 81, 92, 93, 94, 95, 96, 97, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91};
    // kinds 4 and up: x anchor facing right, x anchor facing left, ground ring width
    static short[][] anchors = new short[imageIds.length - 4][];
    // kinds 0 to 3: part rectangles {x, y, w, h}, the parts of each frame {part, x, y, mirrored x, transform} and the frame offsets {x right, x left, -, y}
    static byte[][] partRectsA = new byte[][]{{0, 0, 24, 40}};
    /**
     * Seven frames, each drawing part 0 at 0,0 unmirrored with no transform.
     */
    static byte[][] partLayoutA = new byte[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
    static byte[][] partOffsetsA = new byte[][]{{12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}};
    /**
     * Kinds B, C and D share kind A's arrays, so a change to any of these tables changes all four
     * kinds.
     */
    static byte[][] partRectsB = partRectsA;
    static byte[][] partLayoutB = partLayoutA;
    static byte[][] partOffsetsB = partOffsetsA;
    static byte[][] partRectsC = partRectsA;
    static byte[][] partLayoutC = partLayoutA;
    static byte[][] partOffsetsC = partOffsetsA;
    static byte[][] partRectsD = partRectsA;
    static byte[][] partLayoutD = partLayoutA;
    static byte[][] partOffsetsD = partOffsetsA;

    static {
        // Every kind from 4 up gets its own array holding the same anchors and ring width.
        for (int kind = 0; kind < anchors.length; ++kind) {
            anchors[kind] = new short[]{16, 16, 24};
        }
    }
}
