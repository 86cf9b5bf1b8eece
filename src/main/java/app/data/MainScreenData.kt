/*
 * Holds what the main activity's screens share: the activity, the fetched remote config and the
 * navigation data. NavigationComposable stores the NavigationData it receives in both
 * navController and mainScreenHost. As a result, checkOnboardingState stays true only while no
 * host has been set. It then shows the page for the last entry of the route list, with fades
 * between pages.
 */
package app.data

import android.app.Activity
import android.content.Intent
import android.os.*
import androidx.compose.animation.*
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.*
import app.main.screen.*
import app.main.screen.R
import app.pager.*

class RemoteConfig(val onboarding: Onboarding?)

class Onboarding(val alwaysShow: Boolean?, val showOnAppUpdate: Boolean?, val appVersionCode: Int?, val version: Int?)

class MainScreenData(val activity: Activity) {
    val context get() = activity
    var remoteConfig: RemoteConfig? = null
    var navController: NavigationData? = null
    var mainScreenHost: NavigationData? = null

    // Queues the start of MainActivity on the main thread after duration milliseconds and returns
    // postDelayed's Boolean.
    fun launchMainActivity(duration: Long) =
        Handler(Looper.getMainLooper()).postDelayed({ context.startActivity(Intent(context, MainActivity::class.java)) }, duration)

    fun checkOnboardingState() = mainScreenHost == null

    fun finish() = activity.finish()

    @Composable fun NavigationComposable(navigationData: NavigationData) {
        navController = navigationData
        mainScreenHost = navigationData
        // The routes list must not be empty, since last() throws on an empty list.
        PageSelector(
            updateTransition<Any?>(navigationData.routes.last()), Modifier,
            { PageInfo(fadeIn(), fadeOut(), PageProgress(enabled = true)) }, Alignment.Center, { it }
        ) { route ->
            when (route) {
                "mainScreen" -> LottieView(this)
                "onboardingScreen" -> ResourceIcon(this, R.drawable.onboarding_icon, Modifier.fillMaxSize())
            }
        }
        if (navigationData.showProgress) ProgressOverlay(this)
    }
}
