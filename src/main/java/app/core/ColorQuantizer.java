package app.core;

import app.compat.ProgressListener;
import javax.microedition.lcdui.Image;

/**
 * Use to convert an image to an indexed image with a custom palette.
 */
public final class ColorQuantizer {

    /**
     * A table of squares for computing color distances, and a table
     * of weight factors by level (used by the octree quantizer).
     */
    static int squareTable[] = new int[511];
    static int levelWeights[];

    static {
        for (int i = -255; i <= 255; i++) {
            // Indexed by difference plus 255, so a difference of -255..255 maps to 0..510.
            squareTable[i + 255] = i * i;
        }
        levelWeights = new int[9];
        for (int j = 0; j < 9; j++) {
            // Shift binds looser than minus: level 0 weighs 32768 and level 8 weighs 128.
            levelWeights[j] = 1 << 15 - j;
        }
    }

    /**
     * Constructs a quantizer instance.
     *
     * @param  image supplies the pixels to quantize to a palette
     * @param  maximum number of colors in the palette
     * @param  maximum working size of the quantization tree (in nodes)
     * @param  if <code>true</code>, maps palette indexes using nearest-neighbor; otherwise maps nodes to the indexes they represent
     * @param  if <code>true</code>, the alpha channel takes part in quantization
     * @param  listener to receive progress as we quantize the image, or <code>null</code>
     */
    public ColorQuantizer(Image im, int maxCols, int maxNodes, boolean nearestNeighbor, boolean alpha, ProgressListener lsnr) {
        // The order matters: the tree is filled, then reduced, then given palette indexes.
        this.builder = new ColorOctree(im, maxCols, maxNodes, nearestNeighbor, alpha, lsnr);
        this.builder.accumulate();
        this.builder.reduce();
        this.builder.buildPalette();
    }

    /** 
     * Constructs a quantizer instance from an array of colors.  The
     * quantizer always uses nearest-neighbor mapping without alpha.
     *
     * @param  array of colors
     */
    public ColorQuantizer(int[] argb, boolean nearestNeighbor, boolean alpha, ProgressListener lsnr) {
        // The image is one row of the given colors; the call passes nearest-neighbor on, alpha
        // off, no listener, and twice as many nodes as colors.
        this(Image.createRGBImage(argb, argb.length, 1, true), argb.length, argb.length << 1, true, /*alpha*/false, null);
    }

    /**
     * Returns the palette produced by this quantizer.  The palette is owned
     * by the quantizer, and the caller must not change it.
     *
     * @return  an ARGB array
     */
    public final int[] getPalette() {
        return this.builder.palette;
    }

    /**
     * Computes the palette index for an ARGB (32-bit) pixel value.  In
     * nearest-neighbor mode, the nearest available index (under Euclidian
     * distance) is searched for.
     *
     * @param  ARGB (32-bit) value whose index we want to find
     * @return  palette index
     */
    public final int nearestIndex(int argb) {
        ColorOctree tree = this.builder;
        int r = argb >> 16 & 0xff;
        int g = argb >> 8 & 0xff;
        int b = argb & 0xff;
        int a = argb >>> 24;

        OctreeNode node = tree.root;
        if (tree.useAlpha) {
            do {
                int branch = (r > node.centerR ? 1 : 0)
                        | ((g > node.centerG ? 1 : 0) << 1)
                        | ((b > node.centerB ? 1 : 0) << 2)
                        | ((a > node.centerA ? 1 : 0) << 3);
                // Descends along the pixel's branches until no child exists.
                if (node.children[branch] == null) {
                    break;
                }
                node = node.children[branch];
            } while (true);
        } else {

            do {
                int branch = (r > node.centerR ? 1 : 0)
                        | ((g > node.centerG ? 1 : 0) << 1)
                        | ((b > node.centerB ? 1 : 0) << 2);
                if (node.children[branch] == null) {
                    break;
                }
                node = node.children[branch];
            } while (true);
        }
        // Without nearest mode, the node reached must hold pixels to have a valid index.
        if (!tree.nearestMode) {
            return node.paletteIndex;
        } else {
            MatchResult nearest = new MatchResult();
            nearest.distance = Integer.MAX_VALUE;
            // Starts from the parent so sibling colors are also candidates.
            node.parent.findNearest(r, g, b, a, nearest);
            return nearest.index;
        }
    }

    /**
     * The builder holding the palette we make available.
     */
    private ColorOctree builder;
}
