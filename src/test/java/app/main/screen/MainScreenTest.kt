/*
 * Robolectric tests of the start-up flow and the page selector. Activities started through launch
 * run with the choreographer paused. idleUntil then advances the main looper 16 ms at a time and
 * lays out every view by hand, until a condition holds or ten real seconds pass. The tests drive
 * MainScreenData and its route list directly. They check the last route, the stored preferences,
 * started activities and which pages stay composed.
 */
package app.main.screen

import android.app.Activity
import android.os.*
import android.text.format.DateUtils
import android.view.*
import androidx.activity.ComponentActivity
import androidx.compose.animation.*
import androidx.compose.animation.core.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.platform.*
import androidx.fragment.app.FragmentActivity
import app.data.*
import app.pager.*
import com.airbnb.lottie.LottieAnimationView
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /** Frames come as the clock moves, each laid out, as Robolectric draws nothing. */
    private fun <T : Activity> launch(type: Class<T>): T {
        ShadowChoreographer.setPaused(true)
        return buildActivity(type).setup().get()
    }

    /** Compose's dispatcher outlives the test: leave no frame pending. */
    @After fun close() = idle(1000)

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun View.layOut() {
        if (this is ViewRootForTest) measureAndLayoutForTest()
        // Recurses through the whole tree, since the Compose view sits somewhere below the decor
        // view.
        if (this is ViewGroup) for (index in 0 until childCount) getChildAt(index).layOut()
    }

    private fun Activity.idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // check throws once ten wall-clock seconds pass, so a condition that never holds fails
            // the test instead of hanging.
            check(System.currentTimeMillis() < end)
            Thread.sleep(2)
            idle(16)
            window.decorView.layOut()
        }
    }

    @Test fun startsAtTheOnboardingItStoresThenAtTheMainScreen() {
        val activity = launch(MainActivity::class.java)
        activity.idleUntil { activity.findViewById<View>(R.id.lottie) != null }
        val lottie = activity.findViewById<LottieAnimationView>(R.id.lottie)
        val routes = activity.data.navController!!.routes
        activity.idleUntil { routes.size > 1 }
        println("route: ${routes.last()}")
        assertNotNull(lottie.composition)
        assertEquals("onboardingScreen", routes.last())
        val stored = listOf("version", "versionCode", "lastShowTimeStamp").map { activity.getSharedPreferences("onboarding", 0).getInt(it, 0) }
        // The third value is whole days since the epoch. For example, a clock at 19000 ×
        // 86,400,000 ms gives 19000.
        assertEquals(listOf(1, 1, (System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS).toInt()), stored)
        activity.idleUntil { routes.size > 2 }
        assertEquals("mainScreen", routes.last())
    }

    @Test fun onboardingShowsWhenAlwaysOrNew() {
        val data = MainScreenData(buildActivity(FragmentActivity::class.java).get())
        data.navController = NavigationData(false, mutableStateListOf())
        data.mainScreenHost = data.navController
        // Each case replaces the config and calls openStartScreen on one shared route list, so the
        // assertion reads the route that call appended.
        listOf(
            Onboarding(false, false, null, null) to "onboardingScreen",
            Onboarding(false, true, 1, 1) to "mainScreen",
            Onboarding(true, false, 1, 1) to "onboardingScreen",
            Onboarding(false, false, null, 2) to "mainScreen",
            Onboarding(false, true, 2, 2) to "onboardingScreen",
            null to "mainScreen"
        ).forEach { (onboarding, route) ->
            data.remoteConfig = RemoteConfig(onboarding)
            openStartScreen(data)
            assertEquals(route, data.navController!!.routes.last())
        }
    }

    @Test fun withoutAHostTheActivityFinishesOrStartsAnother() {
        val activity = buildActivity(FragmentActivity::class.java).get()
        val data = MainScreenData(activity)
        navigateToMainScreen(data, 500)
        // Idling 499 ms, then 1 ms, shows the start is posted with exactly the 500 ms delay.
        idle(499)
        assertNull(shadowOf(activity).nextStartedActivity)
        idle(1)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        openStartScreen(data)
        assertTrue(activity.isFinishing)
    }

    @Test fun nothingIsFetchedOutsideALifecycle() {
        val data = MainScreenData(buildActivity(Activity::class.java).get())
        // A plain Activity is no LifecycleOwner, and remoteConfig is expected to stay null.
        launchInLifecycle(data)
        assertNull(data.remoteConfig)
    }

    @Test fun pageSelectorComposesBothPagesOnlyWhileTheyChange() {
        val activity = launch(ComponentActivity::class.java)
        val state = mutableStateOf<Any?>("a")
        val composed = mutableSetOf<Any?>()
        var entries = 0
        var holder: PageStateHolder? = null
        activity.setContentView(ComposeView(activity).apply {
            setContent {
                val info = PageInfo(fadeIn(tween(1000)), fadeOut(tween(1000)), PageProgress(true))
                // key rebuilds the transition when state becomes c, so c starts without a fade
                // from b.
                PageSelector(key(state.value == "c") { updateTransition(state.value) }, Modifier, { holder = it; info }, Alignment.Center, { it }) { key ->
                    DisposableEffect(key) {
                        composed += key
                        entries++
                        onDispose { composed -= key }
                    }
                }
            }
        })
        fun runFor(millis: Long) = (SystemClock.uptimeMillis() + millis).let { activity.idleUntil { SystemClock.uptimeMillis() >= it } }
        activity.idleUntil { composed == setOf("a") }
        state.value = "b"
        // The fades last 1000 ms: at 500 ms both pages are composed, and by 1200 ms only b is.
        runFor(500)
        assertEquals(setOf("a", "b"), composed)
        runFor(700)
        assertEquals(setOf("b"), composed)
        state.value = "a"
        runFor(300)
        state.value = "b"
        runFor(1200)
        // Switching to a then back to b within 300 ms catches b still fading out. So only a
        // re-enters, giving entries for a, b and that one re-entry.
        assertEquals("b, changed back to, stays as it was", 3, entries)
        state.value = "c"
        runFor(100)
        // The fresh transition disposed of b, so only c's size remains in the map.
        assertEquals(setOf("c"), holder!!.sizes.keys)
    }
}
