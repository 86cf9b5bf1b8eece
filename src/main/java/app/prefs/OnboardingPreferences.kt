/*
 * Reads the onboarding preferences and the installed version code to decide whether onboarding is
 * due; nothing here writes them.
 */
package app.prefs

import android.content.Context

class OnboardingPreferences(private val context: Context) {
    val preferences = context.getSharedPreferences("onboarding", Context.MODE_PRIVATE)

    fun versionCode() = context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    /** Whether the config's version (null: 1) or appVersionCode is above the stored one. */
    fun shouldShow(appVersionCode: Int?, version: Int?) =
        (version ?: 1) > preferences.getInt("version", 0) || (appVersionCode ?: 0) > preferences.getInt("versionCode", 0)
}
