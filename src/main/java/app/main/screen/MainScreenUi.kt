/*
 * Composes the main screen: a transition-driven page selector, a scaffold hosting navigation,
 * Lottie-based progress views and an icon that each start side effects, plus helpers that route
 * between onboarding and the main screen. PageSelector keeps a list of page keys and one
 * composable per key, so the outgoing and incoming pages both stay composed during a transition
 * and collapse back to a single page once it settles. The progress composables start effects from
 * the loaded composition's state, and openStartScreen picks the start route from the remote config
 * and saved onboarding preferences.
 */
package app.main.screen

import android.text.format.DateUtils
import android.view.LayoutInflater
import androidx.annotation.DrawableRes
import androidx.collection.MutableScatterMap
import androidx.compose.animation.core.InternalAnimationApi
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.createDeferredAnimation
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.data.MainScreenData
import app.lottie.animatedLoadingProgress
import app.pager.PageContent
import app.pager.PageDragState
import app.pager.PageInfo
import app.pager.PageOffsetModifier
import app.pager.PageStateHolder
import app.prefs.OnboardingPreferences
import app.ui.MainScaffold
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import kotlinx.coroutines.launch

@JvmField var isEnabled = true

/**
 * Lists the keys to compose in the order they were added; each list entry holds the raw state
 * object, and keyOf decides when two states count as the same page.
 */
@OptIn(InternalAnimationApi::class)
@Composable fun PageSelector(pagerState: Transition<Any?>, modifier: Modifier, pageInfo: (PageStateHolder) -> PageInfo, alignment: Alignment, keyOf: (Any?) -> Any?, pageContent: PageContent) {
    val prevKeys = remember(pagerState) { mutableStateListOf<Any?>(pagerState.currentState) }
    val pageHolder = remember(pagerState) { PageStateHolder(pagerState, alignment) }
    val pageMeasureComponent = remember(pagerState) { MutableScatterMap<Any?, @Composable () -> Unit>() }
    // A current state missing from the list means the transition jumped somewhere unexpected, so
    // the list restarts from that state alone.
    if (!prevKeys.contains(pagerState.currentState)) {
        prevKeys.clear()
        prevKeys.add(pagerState.currentState)
    }
    // When the transition is idle, only the settled page is kept, and the holder takes the latest
    // alignment.
    if (pagerState.currentState == pagerState.targetState) {
        if (prevKeys.size != 1 || prevKeys[0] != pagerState.currentState) {
            prevKeys.clear()
            prevKeys.add(pagerState.currentState)
        }
        if (pageMeasureComponent.size != 1 || pageMeasureComponent.contains(pagerState.currentState)) {
            pageMeasureComponent.clear()
        }
        pageHolder.alignment = alignment
    }
    // While moving to a new target, a key already in the list with the same keyOf value is
    // replaced in place, so its composition slot is kept; otherwise the target is appended. For
    // example, keys [A] moving to B gives [A, B].
    if (pagerState.currentState != pagerState.targetState && !prevKeys.contains(pagerState.targetState)) {
        val keyIndex = prevKeys.indexOfFirst { keyOf(it) == keyOf(pagerState.targetState) }
        if (keyIndex == -1) prevKeys.add(pagerState.targetState)
        else prevKeys[keyIndex] = pagerState.targetState
    }
    // The per-key composables are rebuilt for every listed key whenever the current or the target
    // state has no entry, keeping the map in step with the key list.
    if (!pageMeasureComponent.contains(pagerState.targetState) || !pageMeasureComponent.contains(pagerState.currentState)) {
        pageMeasureComponent.clear()
        prevKeys.forEach { key ->
            pageMeasureComponent.set(
                key,
               { progressPage(pagerState = pagerState, key = key, pageInfo = pageInfo, pageHolder = pageHolder, prevKeys = prevKeys, pageContent = pageContent) }
            )
        }
    }
    // Page info is recomputed only when the holder or the transition segment changes, not on every
    // recomposition.
    val pageProgressState = remember(pageHolder, pagerState.segment) { pageInfo(pageHolder) }
    val useTracker = remember(pageHolder) { mutableStateOf(false) }
    val animatedProgress = rememberUpdatedState(pageProgressState.progress)
    // The offset tracker is on only while a transition runs and the page info supplies a progress
    // value; once the states match it switches off.
    if (pageHolder.pagerState.currentState == pageHolder.pagerState.targetState) {
        useTracker.value = false
    } else if (animatedProgress.value != null) useTracker.value = true
    // The deferred size animation lets PageOffsetModifier animate the container size during the
    // transition; fillMaxSize is skipped only when progress reports enabled as false.
    val parentModifier = if (useTracker.value) {
        val sizeAnimation = pageHolder.pagerState.createDeferredAnimation(IntSize.VectorConverter)
        (remember(sizeAnimation) {
            Modifier
                .let { if (animatedProgress.value?.enabled != false) it.fillMaxSize() else it }
                .then(PageOffsetModifier(pageHolder, sizeAnimation, animatedProgress))
        })
    } else Modifier
    // PageDragState serves as the measure policy that places the composed pages.
    val dragState = remember(pageHolder) { PageDragState(pageHolder) }
    Layout(
        modifier = modifier
            .then(parentModifier),
        content = {
            prevKeys.forEach { pageKey ->
                key(keyOf(pageKey)) {
                    // Wrapping each page in key(keyOf(...)) keeps its state attached to the page
                    // even when its position in the list changes.
                    pageMeasureComponent[pageKey]?.invoke()
                }
            }
        },
        measurePolicy = dragState
    )
}

/**
 * Starts navigation at the "mainScreen" route inside the scaffold.
 */
@Composable fun MainScreenContent(mainScreenData: MainScreenData) = MainScaffold {
    mainScreenData.NavigationComposable(navigationData = NavigationData(true, rememberMutableStateListOf("mainScreen")))
}

/**
 * Loads the same raw animation twice: the first supplies the composition to draw, the second only
 * its completion flag.
 */
@Composable fun ProgressOverlay(mainScreenData: MainScreenData) {
    val loadingComposition = rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.placeholder_progress))
    val isComplete = rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.placeholder_progress)).isComplete
    val showTracker = remember { mutableStateOf(false) }
    val loadingProgress = animatedLoadingProgress(loadingComposition.value)
    // Runs again each time the completion flag changes.
    LaunchedEffect(isComplete) {
        progressEffect(isComplete, mainScreenData, showTracker)
    }
    // Until the composition completes or the tracker is shown, a new effect starts on every
    // progress change.
    if (!showTracker.value && !isComplete) LaunchedEffect(loadingProgress.value) {
        progressUpdateEffect(mainScreenData, loadingProgress, showTracker)
    }
    LottieProgress(
        lottieAnimation = loadingComposition.value,
        progress = loadingProgress.value,
        Modifier.fillMaxSize(), false, false, false, null, false, null, null, false, false, null
    )
}

/**
 * The inflated view is handed to AndroidView only through factory, which runs once, so only the
 * first inflation is shown.
 */
@Composable fun LottieView( mainScreenData: MainScreenData) {

    val showTracker = remember { mutableStateOf( false) }
    val lottieAnimation = LayoutInflater.from( mainScreenData.context).inflate(R.layout.lottie_view, null, false)
    val isComplete = rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.placeholder_progress)).isComplete
    val lottie = lottieAnimation.findViewById<LottieAnimationView>(R.id.lottie)
    val logoProgressState = remember { mutableStateOf(0f) }

    AndroidView(
        factory = {
            lottie.cancelAnimation()
            lottieAnimation
        },
        modifier = Modifier.fillMaxSize(),
        update = {
            showTracker.value = isComplete && logoProgressState.value == 1f
        }
    )
}

@Composable fun ResourceIcon(mainScreenData: MainScreenData, @DrawableRes id: Int, modifier: Modifier) {
    // Keying on a constant runs the effect once, when the icon enters composition.
    LaunchedEffect(true) { iconEffect( mainScreenData ) }
    Image(
        painter = painterResource(id = id),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop
    )
}

/**
 * Launches only when the context is a LifecycleOwner, so the coroutine is tied to that lifecycle;
 * otherwise nothing starts. The catch only covers exceptions thrown while launching, not ones from
 * inside the coroutine, and the function returns Unit either way.
 */
fun launchInLifecycle(mainScreenData: MainScreenData) = try { ( mainScreenData.context as? LifecycleOwner)?.lifecycleScope?.launch {

    lifecycleEffect( mainScreenData )
}
    Unit
} catch ( exception: Exception ) { }

fun navigateToMainScreen( mainScreenData: MainScreenData, duration: Long ) {
    ActivityNavigation.prepare(mainScreenData.context)
    // The cast throws ClassCastException when the activity is not a FragmentActivity, stopping
    // navigation before any route change.
    mainScreenData.activity as FragmentActivity
    // With no host present the main activity is started with the given duration; otherwise the
    // controller, when present, switches to the route.
    if (mainScreenData.mainScreenHost == null) mainScreenData.launchMainActivity(duration)
    else mainScreenData.navController?.navigate("mainScreen")
}

fun openStartScreen( mainScreenData: MainScreenData) {
    val onboardingPreferences = OnboardingPreferences(mainScreenData.context)
    val config = mainScreenData.remoteConfig
    // Onboarding shows only when the config has an onboarding section and it is set to always
    // show, no "version" has been saved yet, or app-update showing is on and shouldShow agrees.
    val showOnboarding = if (config?.onboarding != null) {
        config?.onboarding?.alwaysShow == true ||
            !onboardingPreferences.preferences.contains("version") ||
            (config?.onboarding?.showOnAppUpdate == true &&
                onboardingPreferences.shouldShow(config?.onboarding?.appVersionCode, config?.onboarding?.version))
    } else false
    // Saves what was shown so later launches can compare versions and the last show day.
    if (showOnboarding) {
        onboardingPreferences.preferences.edit()
            .putBoolean("showOnAppUpdate", config?.onboarding?.showOnAppUpdate ?: false)
            .putInt("versionCode", onboardingPreferences.versionCode())
            .putInt("version", config?.onboarding?.version ?: 1)
            // stored as whole days since the epoch
            .putInt("lastShowTimeStamp", (System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS).toInt())
            .apply()
    }
    val route = when {
        showOnboarding -> "onboardingScreen"
        // When checkOnboardingState returns true the screen finishes and no route is navigated.
        mainScreenData.checkOnboardingState() -> return mainScreenData.finish()
        else -> "mainScreen"
    }
    // The !! throws NullPointerException when no nav controller is set.
    mainScreenData.navController!!.navigate(route)
}
