/*
 * Hosts the main activity and the steps of its start-up flow. MainActivity builds one
 * MainScreenData, composes MainScreenContent from it and hands the same object to
 * launchInLifecycle. The effect functions then act on that object: they store a fetched remote
 * config, move on to the main screen after a delay, or open the start screen once loading counts
 * as complete. NavigationData keeps routes in a snapshot list, so appending a route with navigate
 * recomposes whatever reads the last route.
 */
package app.main.screen

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Transition
import androidx.compose.runtime.*
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.FragmentActivity
import app.data.*
import app.pager.*
import com.airbnb.lottie.*
import com.airbnb.lottie.compose.*
import kotlinx.coroutines.delay

class MainActivity : FragmentActivity() {
    lateinit var data: MainScreenData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        data = MainScreenData(this)
        setContentView(ComposeView(this).apply { setContent { MainScreenContent(data) } })
        launchInLifecycle(data)
    }
}

class NavigationData(val showProgress: Boolean, val routes: SnapshotStateList<String>) {
    fun navigate(route: String) = routes.add(route)
}

/**
 * remember keeps the list across recompositions, so the elements are used only on the first
 * composition.
 */
@Composable fun <T> rememberMutableStateListOf(vararg elements: T) = remember { mutableStateListOf(*elements) }

object ActivityNavigation {
    fun prepare(context: Context) = (context as? Activity)?.currentFocus?.clearFocus()
}

suspend fun iconEffect(mainScreenData: MainScreenData) {
    delay(1500)
    navigateToMainScreen(mainScreenData, 0)
}

fun lifecycleEffect(mainScreenData: MainScreenData) {
    mainScreenData.remoteConfig = RemoteConfigServer.fetch()
}

/**
 * showTracker makes this run once: only the first complete call flips it and opens the start
 * screen, and later calls do nothing.
 */
fun progressEffect(complete: Boolean, mainScreenData: MainScreenData, showTracker: MutableState<Boolean>) {
    if (complete && !showTracker.value) {
        showTracker.value = true
        openStartScreen(mainScreenData)
    }
}

suspend fun progressUpdateEffect(mainScreenData: MainScreenData, loadingProgress: State<Float>, showTracker: MutableState<Boolean>) {
    delay(3000)
    // After three seconds the load counts as complete, whatever loadingProgress holds.
    progressEffect(true, mainScreenData, showTracker)
}

/**
 * Shows the frame at a fixed progress, so the frame changes only when the caller recomposes with a
 * new value. A null render mode falls back to AUTOMATIC and a null alignment to Center.
 */
@Composable fun LottieProgress(
    lottieAnimation: LottieComposition?, progress: Float, modifier: Modifier, outlineMasksAndMattes: Boolean,
    applyOpacityToLayers: Boolean, enableMergePaths: Boolean, renderMode: RenderMode?, maintainOriginalImageBounds: Boolean,
    dynamicProperties: LottieDynamicProperties?, alignment: Alignment?, clipToCompositionBounds: Boolean,
    clipTextToBoundingBox: Boolean, fontMap: Map<String, Typeface>?
) = LottieAnimation(
    lottieAnimation, { progress }, modifier, outlineMasksAndMattes, applyOpacityToLayers, true, enableMergePaths,
    renderMode ?: RenderMode.AUTOMATIC, maintainOriginalImageBounds, dynamicProperties, alignment ?: Alignment.Center,
    ContentScale.Fit, clipToCompositionBounds, clipTextToBoundingBox, fontMap
)

@Composable fun progressPage(
    pagerState: Transition<Any?>, key: Any?, pageInfo: (PageStateHolder) -> PageInfo, pageHolder: PageStateHolder,
    prevKeys: SnapshotStateList<Any?>, pageContent: PageContent
) {
    val info = pageInfo(pageHolder)
    // The page is visible only while the transition targets this key; a null key gets the layoutId
    // Unit.
    pagerState.AnimatedVisibility({ it == key }, Modifier.layoutId(key ?: Unit), info.enter, info.exit) {
        // Runs once the exit animation has ended and AnimatedVisibility drops the content. It
        // removes the key from prevKeys and from the size map, so neither keeps a departed page.
        DisposableEffect(Unit) {
            onDispose {
                prevKeys.remove(key)
                pageHolder.sizes.remove(key)
            }
        }
        pageContent(key)
    }
}
