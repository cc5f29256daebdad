/*
 * Lists audio entries from the MediaStore external collection that are flagged as music, sorted by
 * title ignoring case, and keeps only those in the requested folder. scan builds the column list,
 * walks the cursor row by row and hands each row's folder test to matchesFolder. matchesFolder
 * prefers the row's relative path and otherwise falls back to searching the file path. A failure
 * anywhere in the query is logged rather than thrown, and the tracks gathered up to that point are
 * returned, so the result may be partial or empty.
 */
package com.example.myapp.data

import android.content.Context
import android.database.Cursor
import android.os.Build
import android.provider.MediaStore
import com.example.myapp.model.Track
import com.example.myapp.util.AppLog

/**
 * 本地音乐仓库：通过 [MediaStore]（[MediaStore.Audio.Media.EXTERNAL_CONTENT_URI]）扫描被识别为音乐的条目。
 *
 * - [DEFAULT_FOLDER] 为默认扫描的目录名。
 * - 留空字符串 `""`：全局列出 MediaStore 里所有被识别为音乐的条目。
 *
 * 兼容：没有 `RELATIVE_PATH` 时退化为按文件路径包含 `/目录名/` 过滤。
 */
object TrackRepository {
    /**
     * 仅列出该「文件夹」下的音乐；留空为全局。
     */
    const val DEFAULT_FOLDER: String = "Music"

    fun scan(
        context: Context,
        /** 相对 MediaStore [MediaColumns.RELATIVE_PATH]，如 Music、DCIM/Camera；空=全局。 */
        folderName: String = DEFAULT_FOLDER
    ): List<Track> {
        val list = mutableListOf<Track>()
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val cols = buildList {
            add(MediaStore.Audio.Media._ID)
            add(MediaStore.Audio.Media.TITLE)
            add(MediaStore.Audio.Media.ARTIST)
            add(MediaStore.Audio.Media.ALBUM)
            add(MediaStore.Audio.Media.DURATION)
            add(MediaStore.Audio.Media.DATA)
            // RELATIVE_PATH is only requested from Android Q on; on older devices the column is
            // absent, and matching then relies on the file path alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                add(MediaStore.Audio.Media.RELATIVE_PATH)
            }
        }.toTypedArray()
        val sortOrder = "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE ASC"
        // Only rows whose IS_MUSIC value is non-zero are returned; other audio entries are
        // excluded before any folder filtering.
        val selection = MediaStore.Audio.Media.IS_MUSIC + " != 0"
        try {
            context.contentResolver.query(
                collection,
                cols,
                selection,
                null,
                sortOrder
            )
                ?.use { c: Cursor ->
                    val idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                    val titleCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                    val artistCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                    val albumCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
                    val durationCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                    val dataCol = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                    // This uses getColumnIndex rather than the throwing variant because the column
                    // may not be in the projection; it then yields -1 and rel stays null.
                    val relPathCol = c.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH)
                    while (c.moveToNext()) {
                        // Rows with no file path are skipped, since the path is needed both for
                        // the fallback folder match and for the Track itself.
                        val path = c.getString(dataCol) ?: continue
                        val rel = if (relPathCol >= 0) c.getString(relPathCol) else null
                        if (!matchesFolder(folderName, rel, path)) continue
                        // Missing title, artist or album become empty strings, and a negative
                        // duration is clamped to 0.
                        list += Track(
                            c.getLong(idCol),
                            c.getString(titleCol) ?: "",
                            c.getString(artistCol) ?: "",
                            c.getString(albumCol) ?: "",
                            path,
                            c.getLong(durationCol).coerceAtLeast(0)
                        )
                    }
                }
        } catch (e: Throwable) {
            // Catching Throwable also covers permission and cursor errors; rows added before the
            // failure stay in the list.
            AppLog.e("TrackRepository", "扫描本地音乐失败", e)
        }
        AppLog.i(
            "TrackRepository",
            "扫描完成，共 ${list.size} 首（文件夹：${folderName.ifBlank { "" }}）"
        )
        return list
    }

    private fun matchesFolder(
        folderName: String,
        relPath: String?,
        path: String
    ): Boolean {
        // Surrounding spaces and slashes are removed, so " /Music/ " becomes "Music"; a blank name
        // matches every row.
        val want = folderName.trim().trim('/')
        if (want.isEmpty()) return true
        if (!relPath.isNullOrBlank()) {
            val t = relPath.trim().trim('/')
            // With want "Music": "Music/" matches, "Music/Pop/" matches through the prefix, and
            // "MusicOld/" does not, because the prefix check includes the slash.
            return t == want || t.startsWith("$want/")
        }
        // Fallback example: "/storage/emulated/0/Music/a.mp3" contains "/Music/"; the match is
        // case-sensitive and succeeds at any depth of the path.
        return path.contains("/$want/")
    }
}
