/*
 * Maps each LyricSettings field to its own preferences key. load supplies the data class defaults
 * for missing keys and clamps the numeric fields. save writes the values as given through the
 * asynchronous apply.
 */
package com.example.myapp.util

import android.content.Context

/**
 * 基于 SharedPreferences 的调节项持久化。
 */
object LyricSettingsStore {
    private const val PREFS = "lyric_settings"

    fun load(context: Context): LyricSettings {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Example: a stored blurStrength of 5 reads as 3, and a verticalPadding of -10 reads as
        // -8. Booleans pass through unchanged.
        return LyricSettings(
            lyricSize = p.getFloat("lyricSize", 1.0f).coerceIn(0.8f, 1.3f),
            blurEnabled = p.getBoolean("blurEnabled", true),
            blurStrength = p.getInt("blurStrength", 1).coerceIn(1, 3),
            wordByWord = p.getBoolean("wordByWord", true),
            showTranslation = p.getBoolean("showTranslation", true),
            translationSize = p.getFloat("translationSize", 1.0f).coerceIn(0.8f, 1.3f),
            verticalPadding = p.getFloat("verticalPadding", 0f).coerceIn(-8f, 8f),
        )
    }

    fun save(context: Context, settings: LyricSettings) {
        // Key strings must match the ones in load exactly, or the saved values will read back as
        // defaults. Out-of-range values are stored as they are and only corrected on the next
        // load.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putFloat("lyricSize", settings.lyricSize)
            .putBoolean("blurEnabled", settings.blurEnabled)
            .putInt("blurStrength", settings.blurStrength)
            .putBoolean("wordByWord", settings.wordByWord)
            .putBoolean("showTranslation", settings.showTranslation)
            .putFloat("translationSize", settings.translationSize)
            .putFloat("verticalPadding", settings.verticalPadding)
            .apply()
    }
}
