/*
 * Saves FlowSettings' two floats under their own keys and reads them back with a default of 1 for
 * missing keys. load clamps blurRadius to 0.5–1.5 and flowSpeed to 0.5–2, so a stored speed of 3.0
 * comes back as 2.0. save writes the values unclamped.
 */
package com.example.myapp.util

import android.content.Context

/** SharedPreferences 持久化，缺省 → 默认值，读取时限制在合法范围内。 */
object FlowSettingsStore {
    private const val PREFS = "flow_settings"

    fun load(context: Context): FlowSettings {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return FlowSettings(
            blurRadius = p.getFloat("blurRadius", 1f).coerceIn(0.5f, 1.5f),
            flowSpeed = p.getFloat("flowSpeed", 1f).coerceIn(0.5f, 2f),
        )
    }

    fun save(context: Context, settings: FlowSettings) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat("blurRadius", settings.blurRadius)
            .putFloat("flowSpeed", settings.flowSpeed)
            .apply()
    }
}
