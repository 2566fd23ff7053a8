/*
 * Collects draw requests for a 128 by 160 screen into a fixed ring of 400 slots and later draws
 * them one slot at a time. It also loads images on demand and offers a few integer math helpers.
 * Each queue method writes its values into the parallel queue arrays at queueHead; advanceQueue
 * then appends that slot to drawOrder and moves the head on, wrapping to 0 after slot 399.
 * drawQueued reads one slot back, subtracts Screen.cameraX and Screen.cameraY to turn world
 * coordinates into screen coordinates, and dispatches on the slot's op code to an image, text or
 * shape call. Images come from three stores that drawRegionOf picks by id range: cachedImages
 * loaded from single PNG files, pageImages filled in bulk from one packed resource by
 * loadImageSet, and effectImages. All state is static, so every caller shares one queue and one
 * set of image stores.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer
{
    /**
     * Size of the draw ring: every queue array and drawOrder hold this many slots. advanceQueue
     * wraps queueHead back to 0 when it reaches this value, so the 401st accepted request reuses
     * slot 0.
     */
    public static final int SPRITE_CAPACITY = 400;
    /**
     * Resource names indexed by image id. getImageById turns an id into the path
     * /images/<name>.png through loadImage, and the static block sizes cachedImages and
     * effectImages to this array's length.
     */
    public static final String[] IMAGE_NAMES;
    public static final short SPRITE_0 = 0;
    public static final short SPRITE_1 = 1;
    public static final short SPRITE_2 = 2;
    public static final short SPRITE_3 = 3;
    public static final short SPRITE_4 = 4;
    public static final short SPRITE_5 = 5;
    public static final short SPRITE_6 = 6;
    public static final short SPRITE_7 = 7;
    public static final short SPRITE_8 = 8;
    public static final short SPRITE_9 = 9;
    public static final short SPRITE_10 = 10;
    public static final short SPRITE_11 = 11;
    public static final short SPRITE_12 = 12;
    public static final short SPRITE_13 = 13;
    public static final short SPRITE_14 = 14;
    public static final short SPRITE_15 = 15;
    public static final short SPRITE_16 = 16;
    public static final short SPRITE_17 = 17;
    public static final short SPRITE_18 = 18;
    public static final short SPRITE_19 = 19;
    public static final short SPRITE_20 = 20;
    public static final short SPRITE_21 = 21;
    public static final short SPRITE_22 = 22;
    public static final short SPRITE_23 = 23;
    public static final short SPRITE_24 = 24;
    public static final short SPRITE_25 = 25;
    public static final short SPRITE_26 = 26;
    public static final short SPRITE_27 = 27;
    public static final short SPRITE_28 = 28;
    public static final short SPRITE_29 = 29;
    public static final short SPRITE_30 = 30;
    public static final short SPRITE_31 = 31;
    public static final short SPRITE_32 = 32;
    public static final short SPRITE_33 = 33;
    public static final short SPRITE_34 = 34;
    public static final short SPRITE_35 = 35;
    public static final short SPRITE_36 = 36;
    public static final short SPRITE_37 = 37;
    public static final short SPRITE_38 = 38;
    public static final short SPRITE_39 = 39;
    public static final short SPRITE_40 = 40;
    public static final short SPRITE_41 = 41;
    public static final short SPRITE_42 = 42;
    public static final short SPRITE_43 = 43;
    public static final short SPRITE_44 = 44;
    public static final short SPRITE_45 = 45;
    public static final short SPRITE_46 = 46;
    public static final short SPRITE_47 = 47;
    public static final short SPRITE_48 = 48;
    public static final short SPRITE_49 = 49;
    public static final short SPRITE_50 = 50;
    public static final byte SPRITE_51 = 51;
    public static final short SPRITE_52 = 52;
    public static final short SPRITE_53 = 53;
    public static final short SPRITE_54 = 54;
    public static final short SPRITE_55 = 55;
    public static final short SPRITE_56 = 56;
    public static final short SPRITE_57 = 57;
    public static final short SPRITE_58 = 58;
    public static final short SPRITE_59 = 59;
    public static final short SPRITE_60 = 60;
    public static final short SPRITE_61 = 61;
    public static final short SPRITE_62 = 62;
    public static final short SPRITE_63 = 63;
    public static final short SPRITE_64 = 64;
    public static final short SPRITE_65 = 65;
    public static final short SPRITE_66 = 66;
    public static final short SPRITE_67 = 67;
    public static final short SPRITE_68 = 68;
    public static final short SPRITE_69 = 69;
    public static final short SPRITE_70 = 70;
    public static final short SPRITE_71 = 71;
    public static final short SPRITE_72 = 72;
    public static final byte SPRITE_73 = 73;
    public static final short SPRITE_74 = 74;
    public static final short SPRITE_75 = 75;
    public static final short SPRITE_76 = 76;
    public static final short SPRITE_77 = 77;
    public static final short SPRITE_78 = 78;
    public static final short SPRITE_79 = 79;
    public static final short SPRITE_80 = 80;
    public static final short SPRITE_81 = 81;
    public static final short SPRITE_82 = 82;
    public static final short SPRITE_83 = 83;
    public static final short SPRITE_84 = 84;
    public static final short SPRITE_85 = 85;
    public static final short SPRITE_86 = 86;
    public static final short SPRITE_87 = 87;
    public static final short SPRITE_88 = 88;
    public static final short SPRITE_89 = 89;
    public static final short SPRITE_90 = 90;
    public static final short SPRITE_91 = 91;
    public static final short SPRITE_92 = 92;
    public static final short SPRITE_93 = 93;
    public static final short SPRITE_94 = 94;
    public static final short SPRITE_95 = 95;
    public static final short SPRITE_96 = 96;
    public static final short SPRITE_97 = 97;
    public static final short SPRITE_98 = 98;
    public static final short SPRITE_99 = 99;
    public static final short SPRITE_100 = 100;
    public static final short SPRITE_101 = 101;
    public static final short SPRITE_102 = 102;
    public static final short SPRITE_103 = 103;
    public static final byte SPRITE_104 = 104;
    public static final short SPRITE_105 = 105;
    public static final short SPRITE_106 = 106;
    public static final short SPRITE_107 = 107;
    public static final short SPRITE_108 = 108;
    public static final short SPRITE_109 = 109;
    public static final short SPRITE_110 = 110;
    public static final short SPRITE_111 = 111;
    public static final short SPRITE_112 = 112;
    public static final short SPRITE_113 = 113;
    public static final short SPRITE_114 = 114;
    public static final short SPRITE_115 = 115;
    public static final short SPRITE_116 = 116;
    public static final short SPRITE_117 = 117;
    public static final short SPRITE_118 = 118;
    public static final short SPRITE_119 = 119;
    public static final short SPRITE_120 = 120;
    public static final short SPRITE_121 = 121;
    public static final short SPRITE_122 = 122;
    public static final short SPRITE_123 = 123;
    public static final short SPRITE_124 = 124;
    public static final short SPRITE_125 = 125;
    public static final short SPRITE_126 = 126;
    public static final short SPRITE_127 = 127;
    public static final short SPRITE_128 = 128;
    public static final short SPRITE_129 = 129;
    public static final short SPRITE_130 = 130;
    public static final short SPRITE_131 = 131;
    public static final short SPRITE_132 = 132;
    public static final short SPRITE_133 = 133;
    public static final short SPRITE_134 = 134;
    public static final short SPRITE_135 = 135;
    public static final short SPRITE_136 = 136;
    public static final short SPRITE_137 = 137;
    public static final short SPRITE_138 = 138;
    public static final short SPRITE_139 = 139;
    public static final short SPRITE_140 = 140;
    public static final short SPRITE_141 = 141;
    public static final short SPRITE_142 = 142;
    public static final short SPRITE_143 = 143;
    public static final short SPRITE_144 = 144;
    public static final short SPRITE_145 = 145;
    public static final short SPRITE_146 = 146;
    public static final short SPRITE_147 = 147;
    public static final short SPRITE_148 = 148;
    public static final short SPRITE_149 = 149;
    public static final short SPRITE_150 = 150;
    public static final short SPRITE_151 = 151;
    public static final short SPRITE_152 = 152;
    public static final short SPRITE_153 = 153;
    public static final short SPRITE_154 = 154;
    public static final short SPRITE_155 = 155;
    public static final short SPRITE_156 = 156;
    public static final short SPRITE_157 = 157;
    public static final short SPRITE_158 = 158;
    public static final short SPRITE_159 = 159;
    public static final short SPRITE_160 = 160;
    public static final short SPRITE_161 = 161;
    public static final short SPRITE_162 = 162;
    public static final short SPRITE_163 = 163;
    public static final short SPRITE_164 = 164;
    public static final short SPRITE_165 = 165;
    public static final short SPRITE_166 = 166;
    public static final short SPRITE_167 = 167;
    public static final short SPRITE_168 = 168;
    public static final short SPRITE_169 = 169;
    public static final short SPRITE_170 = 170;
    public static final short SPRITE_171 = 171;
    public static final short SPRITE_172 = 172;
    public static final short SPRITE_173 = 173;
    public static final short SPRITE_174 = 174;
    public static final short SPRITE_175 = 175;
    public static final short SPRITE_176 = 176;
    public static final short SPRITE_177 = 177;
    public static final short SPRITE_178 = 178;
    public static final short SPRITE_179 = 179;
    public static final short SPRITE_180 = 180;
    public static final short SPRITE_181 = 181;
    public static final short SPRITE_182 = 182;
    public static final short SPRITE_183 = 183;
    public static final short SPRITE_184 = 184;
    public static final short SPRITE_185 = 185;
    public static final short SPRITE_186 = 186;
    public static final short SPRITE_187 = 187;
    public static final short SPRITE_188 = 188;
    public static final short SPRITE_189 = 189;
    public static final short SPRITE_190 = 190;
    public static final short SPRITE_191 = 191;
    public static final short SPRITE_192 = 192;
    public static final short SPRITE_193 = 193;
    public static final short SPRITE_194 = 194;
    public static final short SPRITE_195 = 195;
    public static final short SPRITE_196 = 196;
    public static final short SPRITE_197 = 197;
    public static final short SPRITE_198 = 198;
    public static final short SPRITE_199 = 199;
    public static final int ITEM_SIZE_SMALL = 20;
    public static final int ITEM_HEIGHT = 36;
    public static final int PIVOT_33 = 33;
    /**
     * Images loaded one per IMAGE_NAMES entry. A null entry means not loaded yet or released, and
     * getImageById loads it again on the next request for that id.
     */
    private static Image[] cachedImages;
    /**
     * Images for ids of 1000 and above. drawRegionOf reads entry id % 1000, so id 1003 uses entry
     * 3.
     */
    private static Image[] effectImages;
    /**
     * Two pages of images filled by loadImageSet. getPageImage splits an id into page id / 400 and
     * entry id % 400, and releasePagesExcept drops whole pages at once.
     */
    private static Image[][] pageImages;
    /**
     * Mode values stored in queueTransform for image requests. drawRegionOf maps 1, 2 and 3 to the
     * Sprite transform codes that Graphics.drawRegion takes, and treats any other value as no
     * transform.
     */
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte MODE_3 = 3;
    public static final byte ALIGN_0 = 0;
    public static final byte ALIGN_1 = 1;
    public static final byte ALIGN_2 = 2;
    public static final byte ALIGN_3 = 3;
    public static final byte ALIGN_4 = 4;
    public static final byte ALIGN_5 = 5;
    public static final byte ALIGN_6 = 6;
    /**
     * Entries per page in pageImages; getPageImage divides the id by this value and takes the
     * remainder.
     */
    public static final int PAGE_SIZE = 400;
    /**
     * Slot the next queue call writes into. It runs from 0 to 399 and wraps, so it is only a write
     * position, not a count of requests.
     */
    static int queueHead;
    /**
     * Slot indices in the order they were queued: entry n holds the slot written by the n-th
     * accepted request since queueCount was last zero. This lets a caller walk or reorder requests
     * without moving the slot data.
     */
    public static int[] drawOrder;
    /**
     * Number of entries written to drawOrder. advanceQueue uses it as the next drawOrder index and
     * then increments it; nothing in this class lowers it.
     */
    public static short queueCount;
    /**
     * Source rectangle of an image region for op 5, and for op 6 text the clip rectangle in world
     * coordinates.
     */
    static short[] queueSrcX;
    static short[] queueSrcY;
    static short[] queueSrcW;
    static short[] queueSrcH;
    /**
     * World position of each request; drawQueued subtracts the camera position to get screen
     * coordinates. Values are stored as short, so each must fit in -32768..32767.
     */
    static short[] queueX;
    static short[] queueY;
    /**
     * Size of shape requests. For ops 0, 1 and 2, any anchor other than 20 makes drawQueued move y
     * up by the height, so y is read as the bottom edge.
     */
    static short[] queueWidth;
    static short[] queueHeight;
    /**
     * Corner arc sizes for op 0 rounded rectangles, and start angle and arc angle in degrees for
     * op 2 arcs.
     */
    static short[] queueArcW;
    static short[] queueArcH;
    /**
     * Depth given by the caller and kept per slot for code that reads the queue from outside;
     * drawQueued does not read it.
     */
    static short[] queueDepth;
    static short[] queueImageId;
    static int[] queueAnchor;
    /**
     * Mode 0..3 for image requests, later passed to drawRegionOf as its mode argument.
     */
    static byte[] queueTransform;
    /**
     * Chooses fill or outline for ops 0, 1 and 2.
     */
    static boolean[] queueFilled;
    static int[] queueColor;
    /**
     * Text for ops 4 and 6. drawQueued sets the entry to null after drawing, so the slot stops
     * holding the string.
     */
    static String[] queueText;
    /**
     * Op code per slot that selects the branch taken in drawQueued.
     */
    static byte[] queueOp;
    /**
     * Op codes: drawQueued handles 0 rounded rectangle, 1 rectangle, 2 arc, 4 text clipped to the
     * screen, 5 image region and 6 text with its own clip. Any other op draws nothing.
     */
    public static final byte OP_15 = 15;
    public static final byte OP_14 = 14;
    public static final byte OP_13 = 13;
    public static final byte OP_12 = 12;
    public static final byte OP_11 = 11;
    public static final byte OP_10 = 10;
    public static final byte OP_9 = 9;
    public static final byte OP_8 = 8;
    public static final byte OP_7 = 7;
    public static final byte OP_6 = 6;
    public static final byte OP_5 = 5;
    public static final byte OP_4 = 4;
    public static final byte OP_3 = 3;
    public static final byte OP_2 = 2;
    public static final byte OP_1 = 1;
    public static final byte OP_0 = 0;
    // sine of 0..90 degrees in 10 degree steps, scaled by 1000
    public static final int[] SINE_TABLE;
    
    /**
     * Queues every part of a multi-part sprite from one image, each at a fixed offset from x, y
     * with anchor 36 (lcdui BOTTOM | LEFT). parts[partIndex] holds five shorts per part, and the
     * first of the five picks a source rectangle in sources, which must hold at least x, y, width
     * and height. Mirroring the sprite changes both which x offset is used and each part's mode.
     */
    public static void drawSpriteParts(final short imageId, final short[][] parts, final short[][] sources, final int x,
            final int y, final int partIndex, final boolean flip, final int depth) {
        final short[] part = parts[partIndex];
        // each part is 5 shorts: source index, x, flipped x, y, transform
        for (int k = 0; k < part.length; k += 5) {
            // Slot 1 is the x offset, slot 3 the x offset used when flipped, slot 2 the y offset
            // and slot 4 the mode. XOR with 1 swaps modes 0 and 1 and modes 2 and 3, so a part
            // that is already mirrored is drawn unmirrored when the whole sprite flips. Example:
            // flip with a part mode of 2 queues mode 3.
            queueImageFromShorts(imageId, x + part[k + (flip ? 3 : 1)], y + part[k + 2],
                    sources[part[k]], 36, (byte)(flip ? (part[k + 4] ^ 0x1) : part[k + 4]), depth);
        }
    }
    
    /**
     * Returns true when GameScene.randomInt(100) gives a value no larger than percent.
     */
    public static boolean rollChance(final int percent) {
        if (GameScene.randomInt(100) <= percent) {
            return true;
        }
        return false;
    }
    

    /**
     * Finds an image in pageImages by id: for id 415, the page is 1 and the entry is 15. The
     * second argument is ignored. The page must already be filled by loadImageSet, or the lookup
     * fails on a null page array.
     */
    public static Image getPageImage(final int id, final int unused) {
        final int page = id / PAGE_SIZE;
        final int index = id % PAGE_SIZE;
        return pageImages[page][index];
    }
    
    /**
     * Creates a blank mutable image of the given size through lcdui Image.createImage.
     */
    public static Image createImage(final int width, final int height) {
        return Image.createImage(width, height);
    }
    
    /**
     * Loads /images/<name>.png. On any failure it prints the name and the stack trace and returns
     * null, so the caller gets null instead of an exception.
     */
    public static Image loadImage(final String name) {
        try {
            return Image.createImage(new StringBuffer().append("/images/").append(name).append(".png").toString());
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("imgName:").append(name).toString());
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Drops the cached image for an id; getImageById loads it again from its file the next time
     * that id is asked for.
     */
    public static void releaseImage(final int id) {
        cachedImages[id] = null;
    }
    
    /**
     * Releases every cached image whose id is not in keep, checking each cachedImages slot against
     * every keep entry. An empty keep array releases all of them, and ids in keep outside the
     * array's range have no effect.
     */
    public static void releaseImagesExcept(final int[] keep) {
        for (int i = 0; i < cachedImages.length; ++i) {
            boolean release = true;
            for (int k = 0; k < keep.length; ++k) {
                if (keep[k] == i) {
                    release = false;
                    break;
                }
            }
            if (release) {
                releaseImage(i);
            }
        }
    }
    
    /**
     * Same pass as releaseImagesExcept, but over the pages of pageImages. A released page stays
     * null until loadImageSet fills it again.
     */
    public static void releasePagesExcept(final int[] keep) {
        for (int i = 0; i < SpriteRenderer.pageImages.length; ++i) {
            boolean release = true;
            for (int k = 0; k < keep.length; ++k) {
                if (keep[k] == i) {
                    release = false;
                    break;
                }
            }
            if (release) {
                SpriteRenderer.pageImages[i] = null;
            }
        }
    }
    
    /**
     * Queues a text request with no visibility test, so it is always added. drawQueued draws text
     * only for op 4 and op 6. Op 6 also reads a clip rectangle, which queueTextEx writes and this
     * method does not.
     */
    public static void queueText(final byte op, final String text, final int x, final int y, final int anchor,
            final int color, final int depth) {
        SpriteRenderer.queueText[SpriteRenderer.queueHead] = text;
        SpriteRenderer.queueOp[SpriteRenderer.queueHead] = op;
        SpriteRenderer.queueX[SpriteRenderer.queueHead] = (short)x;
        SpriteRenderer.queueY[SpriteRenderer.queueHead] = (short)y;
        SpriteRenderer.queueAnchor[SpriteRenderer.queueHead] = anchor;
        SpriteRenderer.queueColor[SpriteRenderer.queueHead] = color;
        SpriteRenderer.queueDepth[SpriteRenderer.queueHead] = (short)depth;
        advanceQueue();
    }
    
    /**
     * Like queueText, but also stores a clip rectangle in world coordinates in the source fields.
     * For op 6, drawQueued shifts that rectangle by the camera, clips the string to it, then
     * restores the full screen clip.
     */
    public static void queueTextEx(final byte op, final String text, final int x, final int y, final int clipX,
            final int clipY, final int clipW, final int clipH, final int anchor, final int color, final int depth) {
        SpriteRenderer.queueText[SpriteRenderer.queueHead] = text;
        SpriteRenderer.queueOp[SpriteRenderer.queueHead] = op;
        SpriteRenderer.queueX[SpriteRenderer.queueHead] = (short)x;
        SpriteRenderer.queueY[SpriteRenderer.queueHead] = (short)y;
        SpriteRenderer.queueAnchor[SpriteRenderer.queueHead] = anchor;
        SpriteRenderer.queueColor[SpriteRenderer.queueHead] = color;
        SpriteRenderer.queueDepth[SpriteRenderer.queueHead] = (short)depth;
        SpriteRenderer.queueSrcX[SpriteRenderer.queueHead] = (short)clipX;
        SpriteRenderer.queueSrcY[SpriteRenderer.queueHead] = (short)clipY;
        SpriteRenderer.queueSrcW[SpriteRenderer.queueHead] = (short)clipW;
        SpriteRenderer.queueSrcH[SpriteRenderer.queueHead] = (short)clipH;
        advanceQueue();
    }
    
    // queues the text twice offset in outlineColor as an outline, then once in textColor on top
    public static void queueOutlinedText(final byte op, final String text, final int x, final int y, final int anchor,
            final int outlineColor, final int textColor, final int depth) {
        // The two outline copies sit at x + 1, y and at x + 1, y - 1, so the outline shows on the
        // right and top. All three copies take consecutive slots and share one depth, and the
        // textColor copy is queued last.
        SpriteRenderer.queueText[SpriteRenderer.queueHead] = text;
        SpriteRenderer.queueOp[SpriteRenderer.queueHead] = op;
        SpriteRenderer.queueX[SpriteRenderer.queueHead] = (short)(x + 1);
        SpriteRenderer.queueY[SpriteRenderer.queueHead] = (short)y;
        SpriteRenderer.queueAnchor[SpriteRenderer.queueHead] = anchor;
        SpriteRenderer.queueColor[SpriteRenderer.queueHead] = outlineColor;
        SpriteRenderer.queueDepth[SpriteRenderer.queueHead] = (short)depth;
        advanceQueue();
        SpriteRenderer.queueText[SpriteRenderer.queueHead] = text;
        SpriteRenderer.queueOp[SpriteRenderer.queueHead] = op;
        SpriteRenderer.queueX[SpriteRenderer.queueHead] = (short)(x + 1);
        SpriteRenderer.queueY[SpriteRenderer.queueHead] = (short)(y - 1);
        SpriteRenderer.queueAnchor[SpriteRenderer.queueHead] = anchor;
        SpriteRenderer.queueColor[SpriteRenderer.queueHead] = outlineColor;
        SpriteRenderer.queueDepth[SpriteRenderer.queueHead] = (short)depth;
        advanceQueue();
        // Text copy at the requested position, queued after both outline copies.
        SpriteRenderer.queueText[SpriteRenderer.queueHead] = text;
        SpriteRenderer.queueOp[SpriteRenderer.queueHead] = op;
        SpriteRenderer.queueX[SpriteRenderer.queueHead] = (short)x;
        SpriteRenderer.queueY[SpriteRenderer.queueHead] = (short)y;
        SpriteRenderer.queueAnchor[SpriteRenderer.queueHead] = anchor;
        SpriteRenderer.queueColor[SpriteRenderer.queueHead] = textColor;
        SpriteRenderer.queueDepth[SpriteRenderer.queueHead] = (short)depth;
        advanceQueue();
    }
    
    /**
     * Queues a rectangle, outlined or filled, when checkVisibility passes for its anchor;
     * drawQueued draws op 1 with fillRect or drawRect. The arc fields are not written here.
     */
    public static void queueBox(final byte op, final int x, final int y, final int w, final int h,
            final boolean filled, final int anchor, final int color, final int depth) {
        // A request that fails the visibility test is dropped without using a slot, so queueCount
        // counts only accepted requests.
        if (checkVisibility(x, y, w, h, anchor)) {
            SpriteRenderer.queueOp[SpriteRenderer.queueHead] = op;
            SpriteRenderer.queueX[SpriteRenderer.queueHead] = (short)x;
            SpriteRenderer.queueY[SpriteRenderer.queueHead] = (short)y;
            SpriteRenderer.queueWidth[SpriteRenderer.queueHead] = (short)w;
            SpriteRenderer.queueHeight[SpriteRenderer.queueHead] = (short)h;
            SpriteRenderer.queueAnchor[SpriteRenderer.queueHead] = anchor;
            SpriteRenderer.queueColor[SpriteRenderer.queueHead] = color;
            SpriteRenderer.queueFilled[SpriteRenderer.queueHead] = filled;
            SpriteRenderer.queueDepth[SpriteRenderer.queueHead] = (short)depth;
            advanceQueue();
        }
    }
    
    /**
     * Queues a shape with position, size, anchor and colour only, after the same visibility test
     * as queueBox.
     */
    public static void queueShape(final byte op, final int x, final int y, final int w, final int h,
            final int anchor, final int color, final int depth) {
        if (checkVisibility(x, y, w, h, anchor)) {
            SpriteRenderer.queueOp[SpriteRenderer.queueHead] = op;
            SpriteRenderer.queueX[SpriteRenderer.queueHead] = (short)x;
            SpriteRenderer.queueY[SpriteRenderer.queueHead] = (short)y;
            SpriteRenderer.queueWidth[SpriteRenderer.queueHead] = (short)w;
            SpriteRenderer.queueHeight[SpriteRenderer.queueHead] = (short)h;
            SpriteRenderer.queueAnchor[SpriteRenderer.queueHead] = anchor;
            SpriteRenderer.queueColor[SpriteRenderer.queueHead] = color;
            SpriteRenderer.queueDepth[SpriteRenderer.queueHead] = (short)depth;
            advanceQueue();
        }
    }
    
    /**
     * Queues a request carrying both arc values and the filled flag. For op 0, arcW and arcH are
     * the corner arc sizes of the rounded rectangle; for op 2 they are the start angle and arc
     * angle in degrees passed to fillArc or drawArc.
     */
    public static void queueRect(final byte op, final int x, final int y, final int w, final int h, final int arcW,
            final int arcH, final boolean filled, final int anchor, final int color, final int depth) {
        if (checkVisibility(x, y, w, h, anchor)) {
            SpriteRenderer.queueOp[SpriteRenderer.queueHead] = op;
            SpriteRenderer.queueX[SpriteRenderer.queueHead] = (short)x;
            SpriteRenderer.queueY[SpriteRenderer.queueHead] = (short)y;
            SpriteRenderer.queueWidth[SpriteRenderer.queueHead] = (short)w;
            SpriteRenderer.queueHeight[SpriteRenderer.queueHead] = (short)h;
            SpriteRenderer.queueArcW[SpriteRenderer.queueHead] = (short)arcW;
            SpriteRenderer.queueArcH[SpriteRenderer.queueHead] = (short)arcH;
            SpriteRenderer.queueFilled[SpriteRenderer.queueHead] = filled;
            SpriteRenderer.queueAnchor[SpriteRenderer.queueHead] = anchor;
            SpriteRenderer.queueColor[SpriteRenderer.queueHead] = color;
            SpriteRenderer.queueDepth[SpriteRenderer.queueHead] = (short)depth;
            advanceQueue();
        }
    }
    
    /**
     * Queues a whole image with op 5, using 0, 0 and the image's full size as the source
     * rectangle. getImageById runs before the visibility test, so even a dropped request loads its
     * image into the cache.
     */
    public static void queueImage(final int imageId, final int x, final int y, final int anchor,
            final byte transform, final int depth) {
        if (checkVisibility(x, y, getImageById(imageId).getWidth(), getImageById(imageId)
                .getHeight(), anchor)) {
            SpriteRenderer.queueImageId[SpriteRenderer.queueHead] = (short)imageId;
            SpriteRenderer.queueX[SpriteRenderer.queueHead] = (short)x;
            SpriteRenderer.queueY[SpriteRenderer.queueHead] = (short)y;
            SpriteRenderer.queueSrcX[SpriteRenderer.queueHead] = 0;
            SpriteRenderer.queueSrcY[SpriteRenderer.queueHead] = 0;
            SpriteRenderer.queueSrcW[SpriteRenderer.queueHead] = (short)getImageById(imageId)
                    .getWidth();
            SpriteRenderer.queueSrcH[SpriteRenderer.queueHead] = (short)getImageById(imageId)
                    .getHeight();
            SpriteRenderer.queueAnchor[SpriteRenderer.queueHead] = anchor;
            SpriteRenderer.queueTransform[SpriteRenderer.queueHead] = transform;
            SpriteRenderer.queueDepth[SpriteRenderer.queueHead] = (short)depth;
            SpriteRenderer.queueOp[SpriteRenderer.queueHead] = 5;
            advanceQueue();
        }
    }
    
    /**
     * Queues an image request with the caller's op and source x only, with no visibility test. The
     * id is a byte, so ids above 127 can't be passed.
     */
    public static void queueImageById(final byte op, final byte imageId, final int x, final int y, final int srcX,
            final int anchor, final byte transform, final int depth) {
        SpriteRenderer.queueImageId[SpriteRenderer.queueHead] = imageId;
        SpriteRenderer.queueX[SpriteRenderer.queueHead] = (short)x;
        SpriteRenderer.queueY[SpriteRenderer.queueHead] = (short)y;
        SpriteRenderer.queueSrcX[SpriteRenderer.queueHead] = (short)srcX;
        SpriteRenderer.queueAnchor[SpriteRenderer.queueHead] = anchor;
        SpriteRenderer.queueTransform[SpriteRenderer.queueHead] = transform;
        SpriteRenderer.queueDepth[SpriteRenderer.queueHead] = (short)depth;
        SpriteRenderer.queueOp[SpriteRenderer.queueHead] = op;
        advanceQueue();
    }
    
    /**
     * Queues a region of an image with op 5, culled by the region's width and height rather than
     * by the whole image's size.
     */
    public static void queueImageRegion(final int imageId, final int x, final int y, final int srcX,
            final int srcY, final int srcW, final int srcH, final int anchor, final byte transform, final int depth) {
        if (checkVisibility(x, y, srcW, srcH, anchor)) {
            SpriteRenderer.queueImageId[SpriteRenderer.queueHead] = (short)imageId;
            SpriteRenderer.queueX[SpriteRenderer.queueHead] = (short)x;
            SpriteRenderer.queueY[SpriteRenderer.queueHead] = (short)y;
            SpriteRenderer.queueSrcX[SpriteRenderer.queueHead] = (short)srcX;
            SpriteRenderer.queueSrcY[SpriteRenderer.queueHead] = (short)srcY;
            SpriteRenderer.queueSrcW[SpriteRenderer.queueHead] = (short)srcW;
            SpriteRenderer.queueSrcH[SpriteRenderer.queueHead] = (short)srcH;
            SpriteRenderer.queueAnchor[SpriteRenderer.queueHead] = anchor;
            SpriteRenderer.queueTransform[SpriteRenderer.queueHead] = transform;
            SpriteRenderer.queueDepth[SpriteRenderer.queueHead] = (short)depth;
            SpriteRenderer.queueOp[SpriteRenderer.queueHead] = 5;
            advanceQueue();
        }
    }
    
    /**
     * Shortcut for queueImageFromBytes with anchor 36 (lcdui BOTTOM | LEFT) and mode 0;
     * queueNumber uses it for each digit.
     */
    public static void queueImageSimple(final int imageId, final int x, final int y, final byte[] src, final int depth) {
        queueImageFromBytes(imageId, x, y, src, 36, (byte)0, depth);
    }
    
    /**
     * Queues an image region whose x, y, width and height come from src[0..3]. As bytes, each
     * field lies in -128..127, so a region wider or taller than 127 pixels can't be described this
     * way.
     */
    public static void queueImageFromBytes(final int imageId, final int x, final int y, final byte[] src,
            final int anchor, final byte transform, final int depth) {
        if (checkVisibility(x, y, src[2], src[3], anchor)) {
            SpriteRenderer.queueImageId[SpriteRenderer.queueHead] = (short)imageId;
            SpriteRenderer.queueX[SpriteRenderer.queueHead] = (short)x;
            SpriteRenderer.queueY[SpriteRenderer.queueHead] = (short)y;
            SpriteRenderer.queueSrcX[SpriteRenderer.queueHead] = src[0];
            SpriteRenderer.queueSrcY[SpriteRenderer.queueHead] = src[1];
            SpriteRenderer.queueSrcW[SpriteRenderer.queueHead] = src[2];
            SpriteRenderer.queueSrcH[SpriteRenderer.queueHead] = src[3];
            SpriteRenderer.queueAnchor[SpriteRenderer.queueHead] = anchor;
            SpriteRenderer.queueTransform[SpriteRenderer.queueHead] = transform;
            SpriteRenderer.queueDepth[SpriteRenderer.queueHead] = (short)depth;
            SpriteRenderer.queueOp[SpriteRenderer.queueHead] = 5;
            advanceQueue();
        }
    }
    
    /**
     * Same as queueImageFromBytes, but with short source values; drawSpriteParts uses it for each
     * part.
     */
    public static void queueImageFromShorts(final int imageId, final int x, final int y, final short[] src,
            final int anchor, final byte transform, final int depth) {
        if (checkVisibility(x, y, src[2], src[3], anchor)) {
            SpriteRenderer.queueImageId[SpriteRenderer.queueHead] = (short)imageId;
            SpriteRenderer.queueX[SpriteRenderer.queueHead] = (short)x;
            SpriteRenderer.queueY[SpriteRenderer.queueHead] = (short)y;
            SpriteRenderer.queueSrcX[SpriteRenderer.queueHead] = src[0];
            SpriteRenderer.queueSrcY[SpriteRenderer.queueHead] = src[1];
            SpriteRenderer.queueSrcW[SpriteRenderer.queueHead] = src[2];
            SpriteRenderer.queueSrcH[SpriteRenderer.queueHead] = src[3];
            SpriteRenderer.queueAnchor[SpriteRenderer.queueHead] = anchor;
            SpriteRenderer.queueTransform[SpriteRenderer.queueHead] = transform;
            SpriteRenderer.queueDepth[SpriteRenderer.queueHead] = (short)depth;
            SpriteRenderer.queueOp[SpriteRenderer.queueHead] = 5;
            advanceQueue();
        }
    }
    
    /**
     * Same again with int source values, each cast to short when stored.
     */
    public static void queueImageFromInts(final int imageId, final int x, final int y, final int[] src,
            final int anchor, final byte transform, final int depth) {
        if (checkVisibility(x, y, src[2], src[3], anchor)) {
            SpriteRenderer.queueImageId[SpriteRenderer.queueHead] = (short)imageId;
            SpriteRenderer.queueX[SpriteRenderer.queueHead] = (short)x;
            SpriteRenderer.queueY[SpriteRenderer.queueHead] = (short)y;
            SpriteRenderer.queueSrcX[SpriteRenderer.queueHead] = (short)src[0];
            SpriteRenderer.queueSrcY[SpriteRenderer.queueHead] = (short)src[1];
            SpriteRenderer.queueSrcW[SpriteRenderer.queueHead] = (short)src[2];
            SpriteRenderer.queueSrcH[SpriteRenderer.queueHead] = (short)src[3];
            SpriteRenderer.queueAnchor[SpriteRenderer.queueHead] = anchor;
            SpriteRenderer.queueTransform[SpriteRenderer.queueHead] = transform;
            SpriteRenderer.queueDepth[SpriteRenderer.queueHead] = (short)depth;
            SpriteRenderer.queueOp[SpriteRenderer.queueHead] = 5;
            advanceQueue();
        }
    }
    
    /**
     * Draws part of an image with a mode; drawQueued calls it for op 5. The source rectangle is
     * cut back to the image's right and bottom edges, so srcX 50 with srcW 20 on a 64-pixel-wide
     * image draws 14 columns.
     */
    public static void drawRegionOf(final Graphics graphics, final int imageId, final int x, final int y,
            final int srcX, final int srcY, int srcW, int srcH, final int anchor, final int mode) {
        // ids below 400 are single images, 400..999 page images, 1000 and up effect images
        final Image image = (imageId >= 400) ? ((imageId < 1000) ? getPageImage(imageId,
                0) : SpriteRenderer.effectImages[imageId % 1000]) : getImageById(imageId);
        // Mode 1 maps to transform 2, mode 2 to 1, mode 3 to 3, and any other mode to 0. In the
        // Sprite constants that Graphics.drawRegion takes, these are mirror, mirror plus 180
        // degree turn (an upside-down flip), 180 degree turn, and none.
        int transform = 0;
        switch (mode) {
            case 1: {
                transform = 2;
                break;
            }
            case 2: {
                transform = 1;
                break;
            }
            case 3: {
                transform = 3;
                break;
            }
        }
        // Regions with no area or with a negative origin are skipped here. The clamps below only
        // trim the right and bottom edges so that the region stays inside the image.
        if (srcW <= 0 || srcH <= 0 || srcX < 0 || srcY < 0) {
            return;
        }
        if (srcX + srcW > image.getWidth()) {
            srcW = image.getWidth() - srcX;
        }
        if (srcY + srcH > image.getHeight()) {
            srcH = image.getHeight() - srcY;
        }
        graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, x, y, anchor);
    }
    
    /**
     * Culls a request against the 128 by 160 screen using camera-relative coordinates. Anchors 33,
     * 17, 40 and 24 (lcdui BOTTOM|HCENTER, TOP|HCENTER, BOTTOM|RIGHT, TOP|RIGHT) always pass. Any
     * anchor not listed always fails, so a request with such an anchor is never queued.
     */
    public static final boolean checkVisibility(final int x, final int y, final int w, final int h,
            final int anchor) {
        switch (anchor) {
            case 33: {
                return true;
            }
            case 17: {
                return true;
            }
            case 40: {
                return true;
            }
            // 36 is BOTTOM | LEFT, so y is the bottom edge. Relative to the camera, x passes from
            // -w + 1 up to 127 and y from 1 up to 159 + h. Example with w 30: x = -29 passes
            // because -29 > -30.
            case 36: {
                if (x - Screen.cameraX > -w && x - Screen.cameraX < 128 && y - Screen.cameraY > 0 && y - Screen.cameraY < 160 + h) {
                    return true;
                }
                break;
            }
            // 20 is TOP | LEFT, so y is the top edge. Relative to the camera, x passes from -w + 1
            // up to 127 and y from -h + 1 up to 159.
            case 20: {
                if (x - Screen.cameraX > -w && x - Screen.cameraX < 128 && y - Screen.cameraY > -h && y - Screen.cameraY < 160) {
                    return true;
                }
                break;
            }
            case 24: {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Tests two rectangles for overlap, where each y is the bottom edge and so the top is y - h.
     * Example: (0, 20, 10, 10) and (5, 25, 10, 10) give tops 10 and 15, and all four tests hold,
     * so they overlap. The tests are strict, so rectangles that only touch along an edge don't
     * count as overlapping.
     */
    public static boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2,
            final int y2, final int w2, final int h2) {
        final int top1 = y1 - h1;
        final int top2 = y2 - h2;
        return x1 < x2 + w2 && x2 < x1 + w1 && top1 < top2 + h2 && top2 < top1 + h1;
    }
    
    /**
     * Resets the clip to the whole 128 by 160 screen before drawing, so a clip left by other
     * drawing doesn't cut the text.
     */
    public static void drawClippedText(final Graphics graphics, final String text, final int x, final int y,
            final int anchor, final int color) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }
    
    /**
     * Records the current slot in drawOrder at queueCount, then moves the head on. Example: with
     * queueHead 399, slot 399 is recorded and the head wraps to 0, so the next request overwrites
     * slot 0.
     */
    private static void advanceQueue() {
        SpriteRenderer.drawOrder[SpriteRenderer.queueCount++] = SpriteRenderer.queueHead;
        if (++SpriteRenderer.queueHead == SPRITE_CAPACITY) {
            SpriteRenderer.queueHead = 0;
        }
    }
    
    /**
     * Draws the request stored in slot index. Callers pass slot numbers, as found in drawOrder,
     * not queue positions; world coordinates become screen-relative here.
     */
    public static void drawQueued(final Graphics graphics, final int index) {
        final int screenX = SpriteRenderer.queueX[index] - Screen.cameraX;
        int screenY = SpriteRenderer.queueY[index] - Screen.cameraY;
        switch (SpriteRenderer.queueOp[index]) {
            case 5: {
                drawRegionOf(graphics, SpriteRenderer.queueImageId[index], screenX, screenY,
                        SpriteRenderer.queueSrcX[index], SpriteRenderer.queueSrcY[index], SpriteRenderer.queueSrcW[index],
                        SpriteRenderer.queueSrcH[index], SpriteRenderer.queueAnchor[index],
                        SpriteRenderer.queueTransform[index]);
                break;
            }
            // Anchor 33 (BOTTOM | HCENTER) moves the text down by half of GameScreen.fontHeight
            // before drawing.
            case 4: {
                drawClippedText(graphics, SpriteRenderer.queueText[index], screenX,
                        screenY + ((SpriteRenderer.queueAnchor[index] == 33) ? (GameScreen.fontHeight / 2) : 0),
                        SpriteRenderer.queueAnchor[index], SpriteRenderer.queueColor[index]);
                // Clearing the string after drawing lets the slot stop referencing it.
                SpriteRenderer.queueText[index] = null;
                break;
            }
            // Ops 0, 1 and 2 reset the clip, then treat y as the top edge for anchor 20 and as the
            // bottom edge for every other anchor, moving it up by the height. The horizontal part
            // of the anchor is not applied, so x is always the left edge.
            case 0: {
                graphics.setClip(0, 0, 128, 160);
                if (SpriteRenderer.queueAnchor[index] != 20) {
                    screenY -= SpriteRenderer.queueHeight[index];
                }
                graphics.setColor(SpriteRenderer.queueColor[index]);
                if (SpriteRenderer.queueFilled[index]) {
                    graphics.fillRoundRect(screenX, screenY, SpriteRenderer.queueWidth[index],
                            SpriteRenderer.queueHeight[index], SpriteRenderer.queueArcW[index],
                            SpriteRenderer.queueArcH[index]);
                    break;
                }
                graphics.drawRoundRect(screenX, screenY, SpriteRenderer.queueWidth[index],
                        SpriteRenderer.queueHeight[index], SpriteRenderer.queueArcW[index],
                        SpriteRenderer.queueArcH[index]);
                break;
            }
            case 1: {
                graphics.setClip(0, 0, 128, 160);
                if (SpriteRenderer.queueAnchor[index] != 20) {
                    screenY -= SpriteRenderer.queueHeight[index];
                }
                graphics.setColor(SpriteRenderer.queueColor[index]);
                if (SpriteRenderer.queueFilled[index]) {
                    graphics.fillRect(screenX, screenY, SpriteRenderer.queueWidth[index],
                            SpriteRenderer.queueHeight[index]);
                    break;
                }
                graphics.drawRect(screenX, screenY, SpriteRenderer.queueWidth[index],
                        SpriteRenderer.queueHeight[index]);
                break;
            }
            case 2: {
                graphics.setClip(0, 0, 128, 160);
                if (SpriteRenderer.queueAnchor[index] != 20) {
                    screenY -= SpriteRenderer.queueHeight[index];
                }
                graphics.setColor(SpriteRenderer.queueColor[index]);
                if (SpriteRenderer.queueFilled[index]) {
                    graphics.fillArc(screenX, screenY, SpriteRenderer.queueWidth[index],
                            SpriteRenderer.queueHeight[index], SpriteRenderer.queueArcW[index],
                            SpriteRenderer.queueArcH[index]);
                    break;
                }
                graphics.drawArc(screenX, screenY, SpriteRenderer.queueWidth[index],
                        SpriteRenderer.queueHeight[index], SpriteRenderer.queueArcW[index],
                        SpriteRenderer.queueArcH[index]);
                break;
            }
            // Op 6 clips to the rectangle stored by queueTextEx, shifted from world to screen like
            // the position. It then restores the full screen clip for the requests drawn after it.
            case 6: {
                graphics.setClip(SpriteRenderer.queueSrcX[index] - Screen.cameraX,
                        SpriteRenderer.queueSrcY[index] - Screen.cameraY, SpriteRenderer.queueSrcW[index],
                        SpriteRenderer.queueSrcH[index]);
                graphics.setColor(SpriteRenderer.queueColor[index]);
                graphics.drawString(SpriteRenderer.queueText[index], screenX, screenY,
                        SpriteRenderer.queueAnchor[index]);
                SpriteRenderer.queueText[index] = null;
                graphics.setClip(0, 0, 128, 160);
                break;
            }
        }
    }
    
    /**
     * Reads a byte as 0..255: -1 becomes 255, and 5 stays 5.
     */
    public static int toUnsigned(final byte value) {
        int result = value;
        if (value < 0) {
            result += 256;
        }
        return result;
    }
    
    /**
     * Tests one bit: value 6 with bit 1 gives (6 >> 1) & 1 = 1, so true. The shift is signed, so
     * for a negative value every bit from 15 up reads as set.
     */
    public static boolean testBit(final short value, final byte bit) {
        return (value >> bit & 0x1) == 0x1;
    }
    
    // package layout: marker 'A', name count, length-prefixed names, start/end offset pairs, image data
    public static void loadImageSet(final String[] names, final int page) {
        // Opens the package from the classpath root through the class of a String literal. The
        // header is a 16-bit marker and a 16-bit name count, then each name as a one-byte length
        // followed by that many UTF-8 bytes.
        final DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/imgMapPackage.dat"));
        String[] table = null;
        short count = 0;
        try {
            final char magic = (char)readShort(stream);
            // A wrong marker returns before pageImages is touched, so the page keeps whatever it
            // held.
            if (magic != 'A') {
                System.out.println("map file format error");
                return;
            }
            count = readShort(stream);
            table = new String[count];
            for (int i = 0; i < table.length; ++i) {
                final byte[] utf8 = new byte[stream.read()];
                stream.readFully(utf8);
                table[i] = new String(utf8, "UTF-8");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // The page is replaced by a fresh array the size of names; entry i will hold the image for
        // names[i].
        SpriteRenderer.pageImages[page] = null;
        SpriteRenderer.pageImages[page] = new Image[names.length];
        // nameIdx keeps each requested name's position in the package table in request order, and
        // sortedIdx holds the same positions sorted. This lets the data be read in file order
        // while each image still goes back to its request position. If a name occurs more than
        // once in the table, the last match is kept.
        final int[] sortedIdx = new int[names.length];
        final int[] nameIdx = new int[names.length];
        for (int i = 0; i < names.length; ++i) {
            for (int k = 0; k < table.length; ++k) {
                if (names[i].equals(table[k])) {
                    nameIdx[i] = k;
                    sortedIdx[i] = k;
                }
            }
        }
        // sort so the stream only has to be read forward
        for (int i = 0; i < sortedIdx.length; ++i) {
            for (int k = i + 1; k < sortedIdx.length; ++k) {
                if (sortedIdx[i] > sortedIdx[k]) {
                    final int temp = sortedIdx[i];
                    sortedIdx[i] = sortedIdx[k];
                    sortedIdx[k] = temp;
                }
            }
        }
        try {
            // The offset table holds a start int and an end int for each package entry, count
            // pairs in all, read big-endian by readInt. Offsets are measured from the byte right
            // after this table, which is why pos starts at 0 here.
            final int[] offsets = new int[count << 1];
            for (int i = 0; i < offsets.length; ++i) {
                offsets[i] = readInt(stream);
            }
            int pos = 0;
            for (int i = 0; i < sortedIdx.length; ++i) {
                // The length is end minus start, and skip is the gap between the end of the
                // previously read image and this one's start.
                final int start = offsets[sortedIdx[i] * 2];
                final int len = offsets[sortedIdx[i] * 2 + 1] - start;
                final int skip = start - pos;
                final byte[] data = new byte[len];
                // skip may stop short: read a byte, then skip the rest, until the image's start
                for (long left = skip; left > 0 && stream.read() != -1; --left) {
                    // Trace for skip 100: the loop condition reads one byte, skip(99) returns 99
                    // and leaves left at 1, and the decrement then ends the loop with exactly 100
                    // bytes passed. If skip moves fewer bytes, the loop reads and skips again.
                    left -= stream.skip(left - 1);
                }
                // readFully waits until len bytes have arrived and throws at end of stream; the
                // catch below reports that.
                stream.readFully(data, 0, len);
                // Places the decoded image at the first request position that asked for this
                // package entry.
                for (int k = 0; k < nameIdx.length; ++k) {
                    if (nameIdx[k] == sortedIdx[i]) {
                        SpriteRenderer.pageImages[page][k] = Image.createImage(data, 0, data.length);
                        break;
                    }
                }
                // pos now marks the end of this entry, the base for the next skip.
                pos = len + start;
            }
            stream.close();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    // integer square root by Newton's method, result scaled by 100
    public static final long sqrtLong(final long value) {
        // Works on value * 10000 so the root comes out 100 times larger; values above about 9.2e14
        // overflow that product. Zero and negative values return 0.
        if (value > 0L) {
            final long n = value * 10000L;
            long guess = n;
            long previous;
            do {
                previous = guess;
                // Each new guess is the sum of guess and n / guess shifted right once, which
                // halves it. The loop stops when a guess no longer shrinks and returns the one
                // before. Trace for value 2: n is 20000, the guesses fall 10000, 5001, 2502, 1254,
                // 634, 332, 196, 149, 141 and then stay at 141, so the result is 141 for a root of
                // 1.414.
                guess = (n / guess + guess >> 1);
            } while (guess < previous);
            return previous;
        }
        return 0L;
    }
    
    /**
     * Sine of an angle in degrees, scaled by 1000, read from the ten-entry table. For angle % 360
     * up to 180 the index comes from the distance to 90; otherwise it comes from the distance to
     * 270 and the sign is flipped. Examples: 30 gives 9 - 60 / 10 = 3, so 500; 200 gives 9 - 70 /
     * 10 = 2, so -342. Integer division rounds the distance down, so 35 returns the value for 40.
     * The index is in range only for angle % 360 from 0 to 359, so the angle must not be negative.
     */
    public int sineScaled(final int angle) {
        if (180 - angle % 360 >= 0) {
            return SpriteRenderer.SINE_TABLE[9 - Math.abs(90 - angle % 360) / 10];
        }
        return SpriteRenderer.SINE_TABLE[9 - Math.abs(270 - angle % 360) / 10] * -1;
    }
    
    /**
     * Cosine with the same table and scale, split by the quadrant of angle % 360. Examples: 60
     * gives index 9 - 6 = 3, so 500; 120 gives (120 - 90) / 10 = 3, so -500; 240 gives 9 - 60 / 10
     * = 3, so -500; 300 gives 30 / 10 = 3, so 500. Angles 90 and 270 give 0. As with sineScaled,
     * the angle must not be negative.
     */
    public int cosineScaled(final int angle) {
        if (90 - angle % 360 < 0 && angle % 360 - 270 < 0) {
            if (180 - angle % 360 >= 0) {
                return SpriteRenderer.SINE_TABLE[(angle % 360 - 90) / 10] * -1;
            }
            return SpriteRenderer.SINE_TABLE[9 - angle % 360 % 90 / 10] * -1;
        }
        else {
            if (90 - angle % 360 >= 0) {
                return SpriteRenderer.SINE_TABLE[9 - angle % 360 / 10];
            }
            return SpriteRenderer.SINE_TABLE[angle % 360 % 90 / 10];
        }
    }
    
    // draws the decimal digits of a number right to left, one frame per digit
    public static void queueNumber(final int number, final int x, final int y, final byte[][] digitFrames,
            final int imageId, final int gap, final int depth) {
        // The last digit is queued at x, and each more significant digit goes to the left of it by
        // that digit's frame width plus gap. Example for 42: the 2 is queued at x, then the 4 at x
        // minus the width of the 2 frame minus gap. Zero draws a single 0, since the recursion
        // stops when number / 10 is 0. digitFrames needs ten frames of x, y, width and height, and
        // number must not be negative, or number % 10 becomes a negative index.
        queueImageSimple(imageId, x, y, digitFrames[number % 10], depth);
        if (number / 10 > 0) {
            queueNumber(number / 10, x - digitFrames[number % 10][2] - gap, y, digitFrames, imageId, gap, depth);
        }
    }
    
    public static final int readInt(final InputStream in) throws Exception {
        // Reads four bytes as a big-endian int, first byte highest; the bytes 0, 0, 1, 2 give 258.
        return in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();
    }
    
    public static final short readShort(final InputStream in) throws Exception {
        // Reads two bytes as a big-endian short; the bytes 0 and 65 give 65, the value
        // loadImageSet compares with 'A'.
        return (short)(in.read() << 8 | in.read());
    }
    
    public static Image getImageById(final int id) {
        // Returns the cached image for an id, loading it through loadImage on first use. If
        // loading fails the slot stays null, so the next call tries to load it again.
        Image image = SpriteRenderer.cachedImages[id];
        if (image == null) {
            SpriteRenderer.cachedImages[id] = loadImage(SpriteRenderer.IMAGE_NAMES[id]);
            image = SpriteRenderer.cachedImages[id];
        }
        return image;
    }
    
    static {
        // Position in this array is the image id, so adding or reordering names changes which
        // image every existing id loads.
        IMAGE_NAMES = new String[] {"acticon", "areaName", "arrow", "bbg1", "bbg2", "bbg3", "bbg4", "bbg5", "bg", "bgcloud", "bgfire", "bgfire2", "bglight", "bmenu", "bomb", "bottom", "boxFlash", "buff", "cg0", "cg1", "cg2", "cg3", "cg4", "corner", "cp", "deck", "eff0", "eff1", "eff10", "eff11", "eff12", "eff13", "eff14", "eff15", "eff16", "eff17", "eff18", "eff19", "eff2", "eff20", "eff21", "eff22", "eff23", "eff24", "eff25", "eff26", "eff27", "eff28", "eff29", "eff3", "eff30", "eff4", "eff5", "eff6", "eff7", "eff8", "eff9", "equipIcon", "f0", "f1", "f10", "f11", "f12", "f13", "f14", "f15", "f16", "f17", "f18", "f19", "f2", "f20", "f21", "f22", "f23", "f24", "f25", "f26", "f27", "f28", "f29", "f3", "f30", "f31", "f32", "f33", "f34", "f35", "f36", "f37", "f38", "f39", "f4", "f5", "f6", "f7", "f8", "f9", "face0", "face1", "face2", "face3", "face4", "flashNum", "frame", "halo", "head", "headFrame", "hitnum", "hpnum", "icon0", "icon1", "icon2", "icon3", "icon4", "icon5", "icon6", "icon7", "lava", "magicEff", "map", "mapCloud", "menu", "menuback", "menuFrame", "menuIcon", "menuword", "miss", "monternet", "mpnum", "n0", "n1", "n10", "n11", "n12", "n13", "n14", "n15", "n16", "n17", "n18", "n19", "n2", "n20", "n21", "n22", "n23", "n24", "n25", "n26", "n27", "n28", "n29", "n3", "n30", "n31", "n32", "n33", "n34", "n35", "n36", "n37", "n38", "n39", "n4", "n40", "n41", "n42", "n43", "n45", "n5", "n6", "n7", "n8", "n9", "num1", "open1", "open2", "open3", "round", "smoke", "st0", "st1", "st2", "st3", "star", "stone", "time", "titleFrame", "tree", "ui0", "valuenum", "x", "yesOrNo", "guide", "char", "titleFrame1", "quan", "xiyou", "zhaoyun"};
        // Every store and queue array is created once here. The queue arrays all have
        // SPRITE_CAPACITY slots, so one head index addresses the same slot in each of them.
        SpriteRenderer.cachedImages = new Image[SpriteRenderer.IMAGE_NAMES.length];
        SpriteRenderer.effectImages = new Image[SpriteRenderer.IMAGE_NAMES.length];
        // Only pages 0 and 1 exist, and both stay null until loadImageSet fills them.
        SpriteRenderer.pageImages = new Image[2][];
        SpriteRenderer.queueHead = 0;
        SpriteRenderer.drawOrder = new int[SPRITE_CAPACITY];
        SpriteRenderer.queueCount = 0;
        SpriteRenderer.queueSrcX = new short[SPRITE_CAPACITY];
        SpriteRenderer.queueSrcY = new short[SPRITE_CAPACITY];
        SpriteRenderer.queueSrcW = new short[SPRITE_CAPACITY];
        SpriteRenderer.queueSrcH = new short[SPRITE_CAPACITY];
        SpriteRenderer.queueX = new short[SPRITE_CAPACITY];
        SpriteRenderer.queueY = new short[SPRITE_CAPACITY];
        SpriteRenderer.queueWidth = new short[SPRITE_CAPACITY];
        SpriteRenderer.queueHeight = new short[SPRITE_CAPACITY];
        SpriteRenderer.queueArcW = new short[SPRITE_CAPACITY];
        SpriteRenderer.queueArcH = new short[SPRITE_CAPACITY];
        SpriteRenderer.queueDepth = new short[SPRITE_CAPACITY];
        SpriteRenderer.queueImageId = new short[SPRITE_CAPACITY];
        SpriteRenderer.queueAnchor = new int[SPRITE_CAPACITY];
        SpriteRenderer.queueTransform = new byte[SPRITE_CAPACITY];
        SpriteRenderer.queueFilled = new boolean[SPRITE_CAPACITY];
        SpriteRenderer.queueColor = new int[SPRITE_CAPACITY];
        SpriteRenderer.queueText = new String[SPRITE_CAPACITY];
        SpriteRenderer.queueOp = new byte[SPRITE_CAPACITY];
        // Values are rounded to whole numbers, so index 1 is 174 for 0.1736.
        SINE_TABLE = new int[] { 0, 174, 342, 500, 643, 766, 866, 940, 985, 1000 };
    }
}
