package app.core;

import app.compat.ProgressListener;
import javax.microedition.lcdui.Image;

/**
 * Builds a quantized color tree from the pixels in an image.
 */
final class ColorOctree {

    /**
     * Constructs a tree builder.
     *
     * @param  image supplies the pixels to quantize to a palette
     * @param  maximum number of colors in the palette
     * @param  maximum working size of the quantization tree (in nodes)
     * @param  if <code>true</code>, maps palette indexes using nearest-neighbor; otherwise maps nodes to the indexes they represent
     * @param  if <code>true</code>, the alpha channel takes part in quantization
     * @param  listener to receive progress as we quantize the image, or <code>null</code>
     */
    ColorOctree(Image im, int maxCols, int maxNodes, boolean nearestNeighbor, boolean alpha, ProgressListener lsnr) {
        this.image = im;
        this.reduceTarget = maxCols;
        this.leafLimit = maxNodes;
        this.nearestMode = nearestNeighbor;
        this.useAlpha = alpha;
        this.progressListener = lsnr;
        // The depth grows by one for each factor of 4 in maxCols; for example, 256 gives 5 and 16
        // gives 3.
        int i = maxCols;
        int j;
        for (j = 1; i != 0; j++) {
            i /= 4;
        }
        if (j > 1) {
            j--;
        }
        // The depth is clamped to 2..8, since levels are weighted only up to 8.
        if (j > 8) {
            j = 8;
        } else if (j < 2) {
            j = 2;
        }
        this.depth = j;
        this.root = new OctreeNode(this);
    }

    /**
     * Builds the quantization tree for the image.
     */
    final void accumulate() {
        int width = image.getWidth();
        int height = image.getHeight();
        int row[] = new int[width];
        if (progressListener != null) {
            progressListener.setProgress(0);
            progressListener.setMaximum(height);
        }
        for (int y = 0; y < height; y++) {
            image.getRGB(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int r = row[x] >> 16 & 0xff;
                int g = row[x] >> 8 & 0xff;
                int b = row[x] & 0xff;
                int a = row[x] >>> 24;
                // Keep the tree within its node limit by folding the deepest level
                if (leafCount > leafLimit) {
                    root.prune();
                    depth--;
                }
                OctreeNode node = root;
                if (useAlpha) {
                    for (int level = 1; level <= depth;) {
                        // Each channel above the node centre sets one bit, giving 16 branches with
                        // alpha and 8 without.
                        int branch = (r > node.centerR ? 1 : 0)
                                | ((g > node.centerG ? 1 : 0) << 1)
                                | ((b > node.centerB ? 1 : 0) << 2)
                                | ((a > node.centerA ? 1 : 0) << 3);
                        if (node.children[branch] == null) {
                            new OctreeNode(node, branch, level);
                        }
                        OctreeNode child = node.children[branch];
                        node = child;
                        // Each visit adds that level's weight, so shallow, often visited nodes are
                        // kept longest.
                        child.priority += ColorQuantizer.levelWeights[level++];
                    }
                } else {
                    for (int level = 1; level <= depth;) {
                        int branch = (r > node.centerR ? 1 : 0)
                                | ((g > node.centerG ? 1 : 0) << 1)
                                | ((b > node.centerB ? 1 : 0) << 2);
                        if (node.children[branch] == null) {
                            new OctreeNode(node, branch, level);
                        }
                        OctreeNode child = node.children[branch];
                        node = child;
                        child.priority += ColorQuantizer.levelWeights[level++];
                    }

                }
                // Sums land only on the final node; averages come later from these totals.
                node.pixelCount++;
                node.sumR += r;
                node.sumG += g;
                node.sumB += b;
                node.sumA += a;
            }
            if (progressListener != null) {
                progressListener.advance(1);
            }
        }
    }

    /**
     * Reduces the quantization tree until no more than
     * <code>reduceTarget</code> colors remain.
     */
    final void reduce() {
        // Each pass discards nodes at or below l and returns the lowest remaining priority as the
        // next bar, while recounting the palette size.
        for (long l = 1L; paletteSize > reduceTarget;) {
            paletteSize = 0;
            l = root.pruneAndMin(l, 0x7fffffffL);
        }
    }

    /**
     * Assigns a palette index to each color in the tree.
     */
    final void buildPalette() {
        // The size counted by reduce sizes the array; the counter is then reused as the fill
        // index.
        palette = new int[paletteSize];
        paletteSize = 0;
        root.computePaletteEntry();
    }

    /**
     * The image to quantize.
     */
    private Image image;

    /**
     * Quantization and tree-size settings.
     */
    private int reduceTarget;
    private int leafLimit;

    /**
     * Working parameters for tree accumulation.
     */
    int depth;
    boolean nearestMode;
    boolean useAlpha;

    /**
     * Our progress-listener, if it exists.
     */
    private ProgressListener progressListener;

    /**
     * The output of the quantization.
     */
    int paletteSize;
    int[] palette;

    /**
     * Node count and root of the tree.
     */
    int leafCount;
    OctreeNode root;
}
