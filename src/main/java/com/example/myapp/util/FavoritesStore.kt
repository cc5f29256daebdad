/*
 * Stores favorite track ids as one comma-separated string under a single preferences key. load
 * splits and parses it, skipping any piece that is not a Long. save overwrites the whole string.
 * Both catch Throwable and log it, and load falls back to an empty set.
 */
package com.example.myapp.util

import android.content.Context

/** 用 SharedPreferences 持久化“收藏的歌曲 id 集合”。失败一律降级成空集合。 */
object FavoritesStore {
    private const val PREFS = "favorites"
    private const val KEY = "track_ids"

    fun load(context: Context): Set<Long> = try {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "").orEmpty()
            .split(',')
            .mapNotNull { it.trim().toLongOrNull() }
            .toSet()
    } catch (e: Throwable) {
        AppLog.e("FavoritesStore", "读取收藏失败", e)
        emptySet()
    }

    fun save(context: Context, ids: Set<Long>) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, ids.joinToString(",")).apply()
        } catch (e: Throwable) {
            AppLog.e("FavoritesStore", "保存收藏失败", e)
        }
    }
}
