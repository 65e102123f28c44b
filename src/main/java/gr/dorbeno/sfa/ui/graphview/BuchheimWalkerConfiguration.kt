/*
 * Holds the fixed spacing and orientation settings that BuchheimWalkerLayoutManager reads when it
 * places nodes; the constructor is private, so instances come only from Builder, which starts from
 * the DEFAULT_ constants.
 */
package gr.dorbeno.sfa.ui.graphview

/**
 * Tree layout settings, in pixels: the gap between siblings, between neighbouring subtrees and
 * between levels, and the direction the tree grows in ([ORIENTATION_TOP_BOTTOM] and the others).
 */
class BuchheimWalkerConfiguration private constructor(
    val siblingSeparation: Int,
    val levelSeparation: Int,
    val subtreeSeparation: Int,
    val orientation: Int
) {

    /**
     * Each setter changes one value and returns this builder, so calls chain; values left unset
     * keep their defaults, e.g. Builder().setLevelSeparation(50).build() gives sibling 100, level
     * 50, subtree 100 and top-to-bottom.
     */
    class Builder {
        private var siblingSeparation = DEFAULT_SIBLING_SEPARATION
        private var levelSeparation = DEFAULT_LEVEL_SEPARATION
        private var subtreeSeparation = DEFAULT_SUBTREE_SEPARATION
        private var orientation = DEFAULT_ORIENTATION

        fun setSiblingSeparation(siblingSeparation: Int) = apply { this.siblingSeparation = siblingSeparation }

        fun setLevelSeparation(levelSeparation: Int) = apply { this.levelSeparation = levelSeparation }

        fun setSubtreeSeparation(subtreeSeparation: Int) = apply { this.subtreeSeparation = subtreeSeparation }

        fun setOrientation(orientation: Int) = apply { this.orientation = orientation }

        fun build() = BuchheimWalkerConfiguration(siblingSeparation, levelSeparation, subtreeSeparation, orientation)
    }

    companion object {
        /**
         * The layout manager treats only 3 and 4 as horizontal; 2 grows bottom-up, and 1 or any
         * unknown value grows top-down.
         */
        const val ORIENTATION_TOP_BOTTOM = 1
        const val ORIENTATION_BOTTOM_TOP = 2
        const val ORIENTATION_LEFT_RIGHT = 3
        const val ORIENTATION_RIGHT_LEFT = 4

        const val DEFAULT_SIBLING_SEPARATION = 100
        const val DEFAULT_LEVEL_SEPARATION = 100
        const val DEFAULT_SUBTREE_SEPARATION = 100
        const val DEFAULT_ORIENTATION = ORIENTATION_TOP_BOTTOM
    }
}
