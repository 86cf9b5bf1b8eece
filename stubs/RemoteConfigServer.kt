// Stand-in for the remote config server: serves the JSON file that the system property
// remoteConfig names (default stubs/remote-config.json); no file, no config.
package app.data

import java.io.File
import org.json.JSONObject

object RemoteConfigServer {
    fun fetch(): RemoteConfig? {
        val file = File(System.getProperty("remoteConfig") ?: "stubs/remote-config.json")
        if (!file.exists()) return null
        val onboarding = JSONObject(file.readText()).optJSONObject("onboarding") ?: return RemoteConfig(null)
        return onboarding.run { RemoteConfig(Onboarding(opt("alwaysShow") as? Boolean, opt("showOnAppUpdate") as? Boolean, opt("appVersionCode") as? Int, opt("version") as? Int)) }
    }
}
