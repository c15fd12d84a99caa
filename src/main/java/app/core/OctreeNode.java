package app.core;

/** 
 * An octree quantizer node.
 */
final class OctreeNode {

    /**
     * Constructs the tree's <code>root</code> node.
     */
    OctreeNode(ColorOctree tree) {
        this.tree = tree;
        // The root is its own parent; toString uses this to identify it.
        this.parent = this;
        this.children = new OctreeNode[this.tree.useAlpha? 16 : 8];
        this.branchIndex = 0;
        this.level = 0;
        // Maximum priority keeps the root above any pruning bar that reduce reaches.
        this.priority = Integer.MAX_VALUE;
        this.centerR = this.centerG = this.centerB = this.centerA = 128;
    }

    /**
     * Constructs a child node on a given branch.
     *
     * @param  parent node that spawns this node
     * @param  branch index of the new node
     * @param  number of levels between this and the root
     */
    OctreeNode(OctreeNode parent, int branch, int levels) {
        this.tree = parent.tree;
        this.parent = parent;
        this.children = new OctreeNode[this.tree.useAlpha? 16 : 8];
        this.branchIndex = branch;
        this.level = levels;
        // leafCount counts every created node, not only leaves.
        this.tree.leafCount++;
        // Nodes at the current depth each count as one palette color.
        if (this.level == this.tree.depth) {
            this.tree.paletteSize++;
        }
        this.parent.childCount++;
        this.parent.children[branch] = this;
        // Half the cell width: level 1 gives 64, so children sit at 128 ± 64.
        int half = (1 << 8 - this.level) >> 1;
        this.centerR = parent.centerR + ((( branch & 1) > 0)? half : -half);
        this.centerG = parent.centerG + ((( branch & 2) > 0)? half : -half);
        this.centerB = parent.centerB + ((( branch & 4) > 0)? half : -half);
        this.centerA = parent.centerA + ((( branch & 8) > 0)? half : -half);
    }

    /**
     * Removes this quantization node from the tree, folding its
     * pixel count and color sums into the parent node.
     */
    private void detach() {
        // The pixels are folded into the parent so no colour data is lost on removal.
        this.parent.childCount--;
        this.parent.pixelCount += this.pixelCount;
        this.parent.sumR += this.sumR;
        this.parent.sumG += this.sumG;
        this.parent.sumB += this.sumB;
        this.parent.sumA += this.sumA;
        this.parent.children[this.branchIndex] = null;
        this.tree.leafCount--;
        this.tree = null;
        this.parent = null;
    }

    /**
     * Removes all nodes at the tree's current depth.
     */
    final void prune() {
        // Children are handled first so the leaves are detached before their parents are checked.
        if (this.childCount != 0) {
            for (int i = 0; i < this.children.length; i++) {
                if (this.children[i] != null) {
                    this.children[i].prune();
                }
            }
        }
        if (this.level == this.tree.depth) {
            this.detach();
        }
    }

    /**
     * 1) Removes nodes at or below a given priority.
     * 2) Finds minimum node priority in the tree at or below this node.
     *
     * @param  priority upper limit on discardables (i.e., discard priorities <code>&lt;= priority</code>)
     * @param  current low node priority among the remaining nodes
     * @return  lowest remaining node priority
     */
    final long pruneAndMin(long level, long nextLevel) {
        // Works bottom-up, so children fold into a node before it is tested itself.
        if (this.childCount != 0) {
            for (int i = 0; i < this.children.length; i++) {
                if (this.children[i] != null) {
                    nextLevel = this.children[i].pruneAndMin(level, nextLevel);
                }
            }
        }
        if (this.priority <= level) {
            this.detach();
        } else {
            // Only surviving nodes that hold pixels count as palette colors.
            if (this.pixelCount != 0) {
                this.tree.paletteSize++;
            }
            if (this.priority < nextLevel) {
                nextLevel = this.priority;
            }
        }
        return nextLevel;
    }

    /**
     * Pushes the average color of this node (and of its descendants)
     * onto the tree's palette, and records its palette index.
     */
    final void computePaletteEntry() {
        if (this.childCount != 0) {
            for (int i = 0; i < this.children.length; i++) {
                if (this.children[i] != null) {
                    this.children[i].computePaletteEntry();
                }
            }
        }
        if (this.pixelCount != 0) {
            // Rounded average: a sum of 5 over 2 pixels gives (5 + 1) / 2 = 3.
            int r = ((this.sumR + (this.pixelCount >> 1)) / this.pixelCount);
            int g = ((this.sumG + (this.pixelCount >> 1)) / this.pixelCount);
            int b = ((this.sumB + (this.pixelCount >> 1)) / this.pixelCount);
            int a = ((this.sumA + (this.pixelCount >> 1)) / this.pixelCount);
            this.tree.palette[this.tree.paletteSize] =
                    ((a & 0xff) << 24 |
                    (r & 0xff) << 16 |
                    (g & 0xff) << 8 |
                    (b & 0xff));
            // The index is taken in post-order, matching the order used to size the palette.
            this.paletteIndex = this.tree.paletteSize++;
        }
    }

    /**
     * Searches this node and its descendants for the palette color
     * nearest to a given color.  This uses the squared Euclidian
     * distance between color vectors.
     *
     * @param  red component of the source color
     * @param  green component of the source color
     * @param  blue component of the source color
     * @param  alpha component of the source color
     * @param  nearest match found so far
     */
    final void findNearest(int searchR, int searchG, int searchB, int searchA, MatchResult nearest) {
        if (this.childCount != 0) {
            for (int i = 0; i < this.children.length; i++) {
                if (this.children[i] != null) {
                    this.children[i].findNearest(searchR, searchG, searchB, searchA, nearest);
                }
            }
        }
        // Only nodes with pixels have a palette entry to compare against.
        if (this.pixelCount != 0) {
            int dist;
            int rgb = this.tree.palette[this.paletteIndex];
            if (this.tree.useAlpha) {
                // Alpha takes part in the distance only when the tree is built with alpha.
                dist = ColorQuantizer.squareTable[((rgb >> 16 & 0xff) - searchR) + 255]
                        + ColorQuantizer.squareTable[((rgb >> 8 & 0xff) - searchG) + 255]
                        + ColorQuantizer.squareTable[((rgb & 0xff) - searchB) + 255]
                        + ColorQuantizer.squareTable[((rgb >>> 24) - searchA) + 255];
            } else {
                dist = ColorQuantizer.squareTable[((rgb >> 16 & 0xff) - searchR) + 255]
                        + ColorQuantizer.squareTable[((rgb >> 8 & 0xff) - searchG) + 255]
                        + ColorQuantizer.squareTable[((rgb & 0xff) - searchB) + 255];
            }
            // A strict comparison keeps the first color found on ties.
            if (dist < nearest.distance) {
                nearest.distance = dist;
                nearest.index = this.paletteIndex;
            }
        }
    }

    /**
     * Puts this node in string form, for debugging purposes only.
     *
     * @return  string representation of this node
     */
    public final String toString() {
        StringBuffer buff = new StringBuffer();
        if (this.parent == this)
            buff.append("root");
        else {
            buff.append("node");
        }
        buff.append(' ');
        buff.append(level);
        buff.append(" [");
        buff.append(centerR);
        buff.append(',');
        buff.append(centerG);
        buff.append(',');
        buff.append(centerB);
        buff.append(']');
        return new String(buff);
    }

    /**
     * The tree this node belongs to.
     */
    private ColorOctree tree;

    /**
     * This node's parent and its depth from the root of its tree.
     */
    OctreeNode parent;
    private int level;

    /**
     * This node's array (and count) of child nodes.
     */
    OctreeNode[] children;
    private int childCount;

    /**
     * Branch index of this node on its parent.
     */
    private int branchIndex;

    /**
     * This node's central ARGB color.
     */
    int centerR;
    int centerG;
    int centerB;
    int centerA;

    /**
     * Priority of this node for use in pruning nodes; nodes with
     * the lowest priority are removed first.
     */
    long priority;

    /**
     * A node's digested color data.  Each count represents
     * a pixel that propagated to this node as the tree is built.
     */
    int pixelCount;
    int sumR;
    int sumG;
    int sumB;
    int sumA;

    /**
     * A node's color index in the tree's palette.
     */
    int paletteIndex;
}
