public class AnimationData {
    static String[] labels;
    static short[][] keyTable;
    static int[][] offsets;
    static byte[][] frames;
    // sprite kind k is drawn from image "f" + k
    static short[] codeMap = new short[]{58, 59, 70, 81, 92, 93, 94, 95, 96, 97, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91};
    // kinds 4 and up: x anchor facing right, x anchor facing left, ground ring width
    static short[][] pointTable = new short[codeMap.length - 4][];
    // kinds 0 to 3: part rectangles {x, y, w, h}, the parts of each frame {part, x, y, mirrored x, transform} and the frame offsets {x right, x left, -, y}
    static byte[][] rectsA = new byte[][]{{0, 0, 24, 40}};
    static byte[][] seqA = new byte[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
    static byte[][] moveTable = new byte[][]{{12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}, {12, 12, 0, 0}};
    static byte[][] rectsB = rectsA;
    static byte[][] seqB = seqA;
    static byte[][] jumpTable = moveTable;
    static byte[][] rectsC = rectsA;
    static byte[][] seqC = seqA;
    static byte[][] soundTable = moveTable;
    static byte[][] rectsD = rectsA;
    static byte[][] seqD = seqA;
    static byte[][] effectTable = moveTable;

    static {
        for (int kind = 0; kind < pointTable.length; ++kind) {
            pointTable[kind] = new short[]{16, 16, 24};
        }
    }
}
