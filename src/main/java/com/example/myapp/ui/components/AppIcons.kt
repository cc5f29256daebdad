/*
 * Builds a fixed set of flat, filled vector icons as lazily created ImageVector properties on a
 * singleton. Each property passes a PathBuilder lambda to icon or iconEvenOdd when it is first
 * read, and the lazy delegate caches that result for later reads. Both helpers emit one
 * black-filled path on a 24 by 24 viewport shown at 24 dp, so every coordinate here is in that 0
 * to 24 grid. iconEvenOdd also switches to even-odd filling, so nested subpaths punch holes
 * instead of merging. addCircle appends a closed circle subpath to the builder it is given, so
 * circles can be mixed with line and curve commands in the same path.
 */
package com.example.myapp.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.Dp

/** Material Symbols 风格的扁平填充图标集合。 */
object AppIcons {

    // ── 播放控制 ─────────────────────────────

    val playArrow: ImageVector by lazy {
        icon("PlayArrow") {
            // A single triangle whose flat side runs along x = 8 from y 5 to 19, with its tip at
            // (19, 12), halfway down that side.
            moveTo(8f, 5f); lineTo(19f, 12f); lineTo(8f, 19f); close()
        }
    }

    val pause: ImageVector by lazy {
        icon("Pause") {
            // Two bars, each 4 units wide (x 6 to 10 and 14 to 18), with a 4-unit gap between
            // them.
            moveTo(6f, 19f); lineTo(10f, 19f); lineTo(10f, 5f); lineTo(6f, 5f); close()
            moveTo(14f, 19f); lineTo(18f, 19f); lineTo(18f, 5f); lineTo(14f, 5f); close()
        }
    }

    val skipNext: ImageVector by lazy {
        icon("SkipNext") {
            // The triangle's tip at x = 14.5 leaves a 1.5-unit gap before the bar at x 16 to 18;
            // skipPrevious mirrors this layout around x = 12.
            moveTo(6f, 18f); lineTo(14.5f, 12f); lineTo(6f, 6f); close()
            moveTo(16f, 6f); lineTo(18f, 6f); lineTo(18f, 18f); lineTo(16f, 18f); close()
        }
    }

    val skipPrevious: ImageVector by lazy {
        icon("SkipPrevious") {
            moveTo(6f, 6f); lineTo(8f, 6f); lineTo(8f, 18f); lineTo(6f, 18f); close()
            moveTo(18f, 6f); lineTo(9.5f, 12f); lineTo(18f, 18f); close()
        }
    }

    // ── 头部/通用 ─────────────────────────────

    val close: ImageVector by lazy {
        icon("Close") {
            // A single twelve-point outline of an X; the 1.41 offsets along each axis give each
            // diagonal arm a width of about 2 units.
            moveTo(19f, 6.41f); lineTo(17.59f, 5f); lineTo(12f, 10.59f); lineTo(6.41f, 5f); lineTo(5f, 6.41f)
            lineTo(10.59f, 12f); lineTo(5f, 17.59f); lineTo(6.41f, 19f); lineTo(12f, 13.41f)
            lineTo(17.59f, 19f); lineTo(19f, 17.59f); lineTo(13.41f, 12f); close()
        }
    }

    val arrowBack: ImageVector by lazy {
        icon("ArrowBack") {
            // The shaft spans y 11 to 13 and meets the arrowhead, whose tip sits at (4, 12).
            moveTo(20f, 11f); lineTo(7.83f, 11f); lineTo(13.42f, 5.41f); lineTo(12f, 4f); lineTo(4f, 12f)
            lineTo(12f, 20f); lineTo(13.41f, 18.59f); lineTo(7.83f, 13f); lineTo(20f, 13f); close()
        }
    }

    val moreVert: ImageVector by lazy {
        icon("MoreVert") {
            // Three dots of radius 2, centred 7 units apart on x = 12.
            addCircle(this, 12f, 5f, 2f); addCircle(this, 12f, 12f, 2f); addCircle(this, 12f, 19f, 2f)
        }
    }

    val lyrics: ImageVector by lazy {
        icon("Lyrics") {
            // 音符：符头 + 符干 + 符尾
            addCircle(this, 10f, 17f, 2.7f)
            // The stem's left edge at 12.1 overlaps the notehead, which reaches x = 12.7. Both
            // subpaths wind the same way, so the default fill keeps the overlap solid.
            moveTo(12.1f, 17f); lineTo(12.1f, 5.4f); lineTo(14.6f, 5.4f); lineTo(14.6f, 17f); close()
            // The flag starts at the top of the stem and slopes down toward x = 19.6.
            moveTo(14.6f, 5.4f); lineTo(19.6f, 7.2f); lineTo(19.6f, 10.4f); lineTo(14.6f, 9.3f); close()
        }
    }

    val playlist: ImageVector by lazy {
        icon("Playlist") {
            // Three 10 by 2 bars spaced 5 units apart, followed by a play triangle on the right.
            moveTo(3f, 6f); lineTo(13f, 6f); lineTo(13f, 8f); lineTo(3f, 8f); close()
            moveTo(3f, 11f); lineTo(13f, 11f); lineTo(13f, 13f); lineTo(3f, 13f); close()
            moveTo(3f, 16f); lineTo(13f, 16f); lineTo(13f, 18f); lineTo(3f, 18f); close()
            moveTo(16f, 7f); lineTo(21f, 11f); lineTo(16f, 15f); close()
        }
    }

    val repeat: ImageVector by lazy {
        icon("Repeat") {
            // Each half is an L-shaped band 2 units thick that ends in an arrowhead. The second
            // half is the first rotated 180 degrees about (12, 12); for example, (7, 7) maps to
            // (17, 17).
            moveTo(7f, 7f); lineTo(17f, 7f); lineTo(17f, 10f); lineTo(21f, 6f); lineTo(17f, 2f)
            lineTo(17f, 5f); lineTo(5f, 5f); lineTo(5f, 11f); lineTo(7f, 11f); close()
            moveTo(17f, 17f); lineTo(7f, 17f); lineTo(7f, 14f); lineTo(3f, 18f); lineTo(7f, 22f)
            lineTo(7f, 19f); lineTo(19f, 19f); lineTo(19f, 13f); lineTo(17f, 13f); close()
        }
    }

    val repeatOne: ImageVector by lazy {
        icon("RepeatOne") {
            // Material repeat_one：外轮廓 + 内部 1
            moveTo(7f, 7f); lineTo(17f, 7f); lineTo(17f, 10f); lineTo(21f, 6f); lineTo(17f, 2f)
            // Same outline as repeat. The bar and the triangle that follow add the digit inside
            // the gap between the two bands.
            lineTo(17f, 5f); lineTo(5f, 5f); lineTo(5f, 11f); lineTo(7f, 11f); close()
            moveTo(17f, 17f); lineTo(7f, 17f); lineTo(7f, 14f); lineTo(3f, 18f); lineTo(7f, 22f)
            lineTo(7f, 19f); lineTo(19f, 19f); lineTo(19f, 13f); lineTo(17f, 13f); close()
            // "1"
            moveTo(11.4f, 15f); lineTo(13.4f, 15f); lineTo(13.4f, 8.6f); lineTo(11.4f, 8.6f); close()
            // A triangle from (10.2, 10.4) to the top of the bar that forms the digit's slanted
            // serif.
            moveTo(10.2f, 10.4f); lineTo(13.4f, 8.6f); lineTo(11.4f, 8.6f); close()
        }
    }

    val shuffle: ImageVector by lazy {
        icon("Shuffle") {
            // The first subpath repeats its start point before close, which adds only a
            // zero-length edge.
            moveTo(10.59f, 9.17f); lineTo(5.41f, 4f); lineTo(4f, 5.41f); lineTo(9.17f, 10.58f); lineTo(10.59f, 9.17f); close()
            moveTo(14.5f, 4f); lineTo(16.54f, 6.04f); lineTo(4f, 18.59f); lineTo(5.41f, 20f); lineTo(17.96f, 7.46f); lineTo(20f, 9.5f); lineTo(20f, 4f); lineTo(14.5f, 4f); close()
            moveTo(14.83f, 13.41f); lineTo(13.42f, 14.82f); lineTo(16.55f, 17.95f); lineTo(14.5f, 20f); lineTo(20f, 20f); lineTo(20f, 14.5f); lineTo(17.96f, 16.54f); lineTo(14.83f, 13.41f); close()
        }
    }

    val album: ImageVector by lazy {
        // Under even-odd fill, the radius-4 circle cuts a hole in the radius-10 disc, leaving a
        // ring 6 units wide. With the default fill, both circles wind the same way and the disc
        // would stay solid.
        iconEvenOdd("Album") {
            addCircle(this, 12f, 12f, 10f)
            addCircle(this, 12f, 12f, 4f)
        }
    }

    val person: ImageVector by lazy {
        icon("Person") {
            // The head is a radius-4 circle drawn by hand. Its control offset 2.21 equals 4 times
            // the factor used in addCircle, which gives 14.21 here.
            moveTo(12f, 12f); curveTo(14.21f, 12f, 16f, 10.21f, 16f, 8f); curveTo(16f, 5.79f, 14.21f, 4f, 12f, 4f)
            curveTo(9.79f, 4f, 8f, 5.79f, 8f, 8f); curveTo(8f, 10.21f, 9.79f, 12f, 12f, 12f); close()
            // The shoulders form a band whose outer arc peaks at y = 13.5 and inner arc at y =
            // 15.5, so the band is 2 units thick.
            moveTo(4f, 21f); curveTo(4f, 16.58f, 7.58f, 13.5f, 12f, 13.5f); curveTo(16.42f, 13.5f, 20f, 16.58f, 20f, 21f)
            lineTo(18f, 21f); curveTo(18f, 17.79f, 15.31f, 15.5f, 12f, 15.5f); curveTo(8.69f, 15.5f, 6f, 17.79f, 6f, 21f); close()
        }
    }

    val heart: ImageVector by lazy {
        icon("Heart") {
            moveTo(12f, 21.35f); lineTo(10.55f, 20.03f); curveTo(5.4f, 15.36f, 2f, 12.28f, 2f, 8.5f)
            curveTo(2f, 5.42f, 4.42f, 3f, 7.5f, 3f); curveTo(9.24f, 3f, 10.91f, 3.81f, 12f, 5.09f)
            curveTo(13.09f, 3.81f, 14.76f, 3f, 16.5f, 3f); curveTo(19.58f, 3f, 22f, 5.42f, 22f, 8.5f)
            curveTo(22f, 12.28f, 18.6f, 15.36f, 13.45f, 20.04f); lineTo(12f, 21.35f); close()
        }
    }

    val headset: ImageVector by lazy {
        icon("Headset") {
            // An outer arc of radius 9 and an inner arc of radius 7 form the band. The ear cups
            // span x 3 to 9 and 15 to 21.
            moveTo(12f, 1f); curveTo(7.03f, 1f, 3f, 5.03f, 3f, 10f); lineTo(3f, 17f)
            curveTo(3f, 18.66f, 4.34f, 20f, 6f, 20f); lineTo(9f, 20f); lineTo(9f, 12f); lineTo(5f, 12f)
            lineTo(5f, 10f); curveTo(5f, 6.13f, 8.13f, 3f, 12f, 3f); curveTo(15.87f, 3f, 19f, 6.13f, 19f, 10f)
            lineTo(19f, 12f); lineTo(15f, 12f); lineTo(15f, 20f); lineTo(18f, 20f)
            curveTo(19.66f, 20f, 21f, 18.66f, 21f, 17f); lineTo(21f, 10f); curveTo(21f, 5.03f, 16.97f, 1f, 12f, 1f); close()
        }
    }

    val volume: ImageVector by lazy {
        icon("Volume") {
            // The speaker body is followed by two separate arcs, each of which is its own closed
            // subpath.
            moveTo(3f, 9f); lineTo(3f, 15f); lineTo(7f, 15f); lineTo(11f, 19f); lineTo(11f, 5f); lineTo(7f, 9f); close()
            moveTo(16.5f, 12f); curveTo(16.5f, 10.23f, 15.48f, 8.71f, 14f, 7.97f); lineTo(14f, 16.02f)
            curveTo(15.48f, 15.29f, 16.5f, 13.77f, 16.5f, 12f); close()
            moveTo(14f, 3.23f); lineTo(14f, 5.29f); curveTo(16.89f, 6.15f, 19f, 8.83f, 19f, 12f)
            curveTo(19f, 15.17f, 16.89f, 17.85f, 14f, 18.71f); lineTo(14f, 20.77f); curveTo(18.01f, 19.86f, 21f, 16.28f, 21f, 12f)
            curveTo(21f, 7.72f, 18.01f, 4.14f, 14f, 3.23f); close()
        }
    }

    val settings: ImageVector by lazy {
        icon("Settings") {
            // 三条滑杆 + 滑块
            moveTo(3f, 6f); lineTo(21f, 6f); lineTo(21f, 8f); lineTo(3f, 8f); close()
            moveTo(3f, 11f); lineTo(21f, 11f); lineTo(21f, 13f); lineTo(3f, 13f); close()
            moveTo(3f, 16f); lineTo(21f, 16f); lineTo(21f, 18f); lineTo(3f, 18f); close()
            // Each knob is 4 wide and 6 tall and straddles one track; the first knob spans y 4 to
            // 10 over the track at y 6 to 8. Knobs and tracks wind the same way, so their overlaps
            // stay filled.
            moveTo(8f, 4f); lineTo(12f, 4f); lineTo(12f, 10f); lineTo(8f, 10f); close()
            moveTo(13f, 9f); lineTo(17f, 9f); lineTo(17f, 15f); lineTo(13f, 15f); close()
            moveTo(6f, 14f); lineTo(10f, 14f); lineTo(10f, 20f); lineTo(6f, 20f); close()
        }
    }

    val document: ImageVector by lazy {
        iconEvenOdd("Document") {
            // Under even-odd fill, the corner triangle that overlaps the page becomes a hole, so
            // the fold shows as a cutout.
            moveTo(6f, 2f); lineTo(14f, 2f); lineTo(20f, 8f); lineTo(20f, 22f); lineTo(6f, 22f); close()
            moveTo(14f, 2f); lineTo(14f, 8f); lineTo(20f, 8f); close()
            // 文本条
            moveTo(8f, 12f); lineTo(16f, 12f); lineTo(16f, 13.4f); lineTo(8f, 13.4f); close()
            // These 1.4-unit bars lie inside the page, so they also become holes rather than
            // filled shapes.
            moveTo(8f, 16f); lineTo(16f, 16f); lineTo(16f, 17.4f); lineTo(8f, 17.4f); close()
        }
    }

    val flow: ImageVector by lazy {
        iconEvenOdd("Flow") {
            // 同心圆 + 中心实点
            addCircle(this, 12f, 12f, 10f)
            // With three nested circles under even-odd fill, the area from radius 5 to 10 is
            // filled, the area from 2.5 to 5 is empty, and the area inside 2.5 is filled again.
            addCircle(this, 12f, 12f, 5f)
            addCircle(this, 12f, 12f, 2.5f)
        }
    }

    val download: ImageVector by lazy {
        icon("Download") {
            // 箭头向下 + 托盘
            moveTo(11f, 2f); lineTo(11f, 12f); lineTo(6.8f, 7.8f); lineTo(5.4f, 9.2f); lineTo(12f, 15.8f)
            lineTo(18.6f, 9.2f); lineTo(17.2f, 7.8f); lineTo(13f, 12f); lineTo(13f, 2f); close()
            // A 14 by 3 tray at the bottom, drawn as a separate subpath.
            moveTo(5f, 18f); lineTo(5f, 21f); lineTo(19f, 21f); lineTo(19f, 18f); lineTo(5f, 18f); close()
        }
    }

    // ── 构建辅助 ─────────────────────────────

    private fun icon(name: String, block: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, Dp(SIZE), Dp(SIZE), SIZE, SIZE).addPath(
            pathData = PathBuilder().apply(block).nodes,
            fill = SolidColor(Color.Black),
        ).build()

    /**
     * Same as icon except for PathFillType.EvenOdd, so overlapping subpaths alternate between
     * filled and empty.
     */
    private fun iconEvenOdd(name: String, block: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, Dp(SIZE), Dp(SIZE), SIZE, SIZE).addPath(
            pathData = PathBuilder().apply(block).nodes,
            fill = SolidColor(Color.Black),
            pathFillType = PathFillType.EvenOdd,
        ).build()

    /**
     * Takes the builder as an argument rather than as a receiver, which is why callers pass this.
     */
    private fun addCircle(pb: PathBuilder, cx: Float, cy: Float, r: Float) {
        // 4 段贝塞尔近似整圆
        val k = 0.5522848f
        // The subpath starts at the rightmost point and passes through the bottom, left and top
        // points, one cubic per quarter.
        pb.moveTo(cx + r, cy)
        // Control points sit r times k along each tangent; for r = 2 that is about 1.10 units.
        pb.curveTo(cx + r, cy + r * k, cx + r * k, cy + r, cx, cy + r)
        pb.curveTo(cx - r * k, cy + r, cx - r, cy + r * k, cx - r, cy)
        pb.curveTo(cx - r, cy - r * k, cx - r * k, cy - r, cx, cy - r)
        pb.curveTo(cx + r * k, cy - r, cx + r, cy - r * k, cx + r, cy)
        // Closing here makes the next moveTo start a new subpath, so the circle never joins the
        // surrounding shapes.
        pb.close()
    }

    /**
     * SIZE serves as both the dp size and the viewport size, and every path coordinate above
     * assumes a 0 to 24 grid.
     */
    private const val SIZE = 24f
}
