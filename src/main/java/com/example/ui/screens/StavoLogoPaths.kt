/*
 * Holds the logo geometry as SVG path data parsed into Compose Paths, each built on first access
 * through lazy and reused afterwards. The icon shapes lie inside a 0–1000 square, and the wordmark
 * letters span x 553–1409 and y 78–408 in the same units. Callers must scale or translate the
 * paths themselves.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.vector.PathParser

/** Vector paths of the brand mark and its wordmark letters. */
object StavoLogoPaths {
    /**
     * Rounded square inset 35 units from each edge, with corner arcs of radius 225.
     */
    val iconBase: Path by lazy {
        PathParser().parsePathString(
            "M260,35 L740,35 A225,225 0 0,1 965,260 L965,740 " +
                "A225,225 0 0,1 740,965 L260,965 A225,225 0 0,1 35,740 " +
                "L35,260 A225,225 0 0,1 260,35 Z",
        ).toPath()
    }

    /**
     * facet0 and facet1 mirror each other about x = 500 (466↔534, 82↔918), and facet2 and facet3
     * mirror each other in the same way.
     */
    val facet0: Path by lazy {
        PathParser().parsePathString(
            "M 466 68 L 265 68 A 183 183 0 0 0 82 251 L 82 284 L 174 336 L 462 137 Z",
        ).toPath()
    }

    val facet1: Path by lazy {
        PathParser().parsePathString(
            "M 534 68 L 735 68 A 183 183 0 0 1 918 251 L 918 284 L 826 336 L 538 137 Z",
        ).toPath()
    }

    val facet2: Path by lazy {
        PathParser().parsePathString(
            "M 82 362 L 82 720 A 183 183 0 0 0 167 875 L 279 738 L 159 404 Z",
        ).toPath()
    }

    val facet3: Path by lazy {
        PathParser().parsePathString(
            "M 918 362 L 918 720 A 183 183 0 0 1 833 875 L 721 738 L 841 404 Z",
        ).toPath()
    }

    val facet4: Path by lazy {
        PathParser().parsePathString(
            "M 324 777 L 676 777 L 767 899 L 233 899 Z",
        ).toPath()
    }

    /**
     * Triangle with three rounded corners of radius 28, vertically centred on y 483 (339.8 to
     * 626.2).
     */
    val play: Path by lazy {
        PathParser().parsePathString(
            "M 386 363.5 A 28 28 0 0 1 427.7 339.8 L 627.6 459.0 A 28 28 0 0 1 627.6 507.0 " +
                "L 427.7 626.2 A 28 28 0 0 1 386 602.5 Z",
        ).toPath()
    }

    /**
     * A single closed contour, so the default fill rule is enough.
     */
    val letterS: Path by lazy {
        PathParser().parsePathString(
            "M 553 78 L 695 78 L 695 169 L 646 169 L 646 131 L 602 131 L 602 198 " +
                "L 695 255 L 695 408 L 553 408 L 553 305 L 602 305 L 602 355 L 646 355 " +
                "L 646 286 L 553 229 Z",
        ).toPath()
    }

    val letterT: Path by lazy {
        PathParser().parsePathString(
            "M 718 78 L 875 78 L 875 133 L 822 133 L 822 408 L 771 408 L 771 133 " +
                "L 718 133 Z",
        ).toPath()
    }

    /**
     * EvenOdd turns the second subpath into a hole. The inner contour runs in the same direction
     * as the outer one, so the default NonZero rule would fill it solid.
     */
    val letterA: Path by lazy {
        PathParser().parsePathString(
            "M 900 78 L 1044 78 L 1044 408 L 995 408 L 995 250 L 949 302 L 949 408 " +
                "L 900 408 Z M 949 131 L 995 131 L 995 180 L 949 232 Z",
        ).toPath().apply { fillType = PathFillType.EvenOdd }
    }

    val letterV: Path by lazy {
        PathParser().parsePathString(
            "M 1068 78 L 1120 78 L 1155 286 L 1190 78 L 1242 78 L 1184 408 L 1126 408 Z",
        ).toPath()
    }

    /**
     * Same technique as letterA: EvenOdd cuts out the 1314–1360 × 131–355 counter.
     */
    val letterO: Path by lazy {
        PathParser().parsePathString(
            "M 1265 78 L 1409 78 L 1409 408 L 1265 408 Z " +
                "M 1314 131 L 1360 131 L 1360 355 L 1314 355 Z",
        ).toPath().apply { fillType = PathFillType.EvenOdd }
    }
}
