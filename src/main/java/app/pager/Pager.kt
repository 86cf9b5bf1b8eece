/*
 * Lays animated pages on top of each other and tracks their sizes per key. PageStateHolder carries
 * the transition, the alignment and each page's last measured size, keyed by layoutId.
 * PageDragState fills that map while measuring. PageOffsetModifier reads the map to animate the
 * container toward the size of the page the transition targets.
 */
package app.pager

import androidx.compose.animation.*
import androidx.compose.animation.core.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.*
import androidx.compose.ui.unit.*

typealias PageContent = @Composable (key: Any?) -> Unit

class PageStateHolder(val pagerState: Transition<Any?>, var alignment: Alignment) {
    val sizes = mutableMapOf<Any?, IntSize>()
}

class PageProgress(val enabled: Boolean)

class PageInfo(val enter: EnterTransition, val exit: ExitTransition, val progress: PageProgress?)

class PageDragState(private val pageHolder: PageStateHolder) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val placeables = measurables.map { page ->
            page.measure(constraints).also { pageHolder.sizes[page.layoutId] = IntSize(it.width, it.height) }
        }
        // Width and height are separate maxima, so a 100×40 page and a 60×80 page give 100×80;
        // with no pages the result is 0×0.
        val size = IntSize(placeables.maxOfOrNull { it.width } ?: 0, placeables.maxOfOrNull { it.height } ?: 0)
        return layout(size.width, size.height) {
            placeables.forEach { it.place(pageHolder.alignment.align(IntSize(it.width, it.height), size, layoutDirection)) }
        }
    }
}

@OptIn(InternalAnimationApi::class)
class PageOffsetModifier(
    private val pageHolder: PageStateHolder,
    private val sizeAnimation: Transition<Any?>.DeferredAnimation<IntSize, AnimationVector2D>,
    private val animatedProgress: State<PageProgress?>,
) : LayoutModifier {
    override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
        val placeable = measurable.measure(constraints)
        val measured = IntSize(placeable.width, placeable.height)
        // Without progress the size jumps to the target; otherwise it springs there. A key not yet
        // measured uses this child's own size.
        val size = sizeAnimation.animate({ if (animatedProgress.value == null) snap() else spring() }) {
            pageHolder.sizes[it] ?: measured
        }.value
        return layout(size.width, size.height) { placeable.place(pageHolder.alignment.align(measured, size, layoutDirection)) }
    }
}
