/*
 * Draws the first path of the download icon into a Region clipped to the 24 by 24 viewport. It
 * then checks that the column at x = 12 is filled from y = 3 to 10, where the arrow's stem runs.
 */
package com.example.myapp.ui.components

import android.graphics.Region
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.graphics.vector.toPath
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppIconsTest {
    @Test
    fun downloadArrowHasAFilledStem() {
        val path = (AppIcons.download.root[0] as VectorPath).pathData.toPath().asAndroidPath()
        val filled = Region().apply { setPath(path, Region(0, 0, 24, 24)) }
        assertTrue((3..10).all { y -> filled.contains(12, y) })
    }
}
