/*
 * Row ids follow the sorted path order of the WAV files, and album ids follow the order in which
 * album folders first appear; openFile maps an album id back through that same list. A file
 * directly under root gets an empty album name, and an album folder directly under root gets an
 * empty artist.
 */
package com.example.myapp.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile

/**
 * Stand-in for the host's MediaStore (authority `media`), as Robolectric's own one stores an
 * inserted file under a new name with no album art. It lists the audio files under [root]
 * (`Music/<artist>/<album>/<title>.wav`) as MediaStore.Audio.Media rows in an in-memory SQLite
 * table, so projection, selection and sort order are honoured as written, and opens an album
 * folder's cover.png / cover.jpg for an album art uri.
 */
class MediaStoreStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val albumDirs = mutableListOf<File>()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (${Media._ID} INTEGER PRIMARY KEY, ${Media.TITLE} TEXT, ${Media.ARTIST} TEXT, " +
                "${Media.ALBUM} TEXT, ${Media.DURATION} INTEGER, ${Media.DATA} TEXT, ${Media.RELATIVE_PATH} TEXT, " +
                "${Media.IS_MUSIC} INTEGER, ${Media.ALBUM_ID} INTEGER)"
        )
        audioFiles(root).forEachIndexed { i, f ->
            val album = f.parentFile!!
            if (album !in albumDirs) albumDirs += album
            db.insert("audio", null, ContentValues().apply {
                put(Media._ID, i + 1L)
                put(Media.TITLE, f.nameWithoutExtension)
                put(Media.ARTIST, album.parentFile?.takeIf { it != root }?.name ?: "")
                put(Media.ALBUM, album.takeIf { it != root }?.name ?: "")
                put(Media.DURATION, wavDurationMs(f))
                put(Media.DATA, f.absolutePath)
                put(Media.RELATIVE_PATH, album.relativeTo(root).path + "/")
                put(Media.IS_MUSIC, 1)
                put(Media.ALBUM_ID, albumDirs.indexOf(album) + 1L)
            })
        }
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        if (uri.pathSegments.take(3) == listOf("external", "audio", "media")) {
            db.query("audio", projection, selection, selectionArgs, null, null, sortOrder)
        } else null

    /** `content://media/external/audio/albumart/<album id>` → the album folder's cover image. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val dir = uri.lastPathSegment?.toIntOrNull()?.takeIf { uri.pathSegments.take(3) == listOf("external", "audio", "albumart") }
            ?.let { albumDirs.getOrNull(it - 1) }
        val cover = dir?.let { d -> listOf("cover.png", "cover.jpg").map { File(d, it) }.firstOrNull { it.isFile } }
            ?: throw FileNotFoundException("无封面：$uri")
        return ParcelFileDescriptor.open(cover, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /** The storage folder that stands for external storage. */
        var root: File = File(".")

        fun audioFiles(root: File): List<File> =
            root.walk().filter { it.isFile && it.extension.lowercase() == "wav" }.sortedBy { it.path }.toList()

        /** Duration from the WAV header: the data chunk's size over the byte rate. */
        fun wavDurationMs(file: File): Long = RandomAccessFile(file, "r").use { f ->
            val b = ByteArray(8)
            fun le(n: Int) = (0 until n).fold(0L) { acc, i -> acc or ((b[i].toLong() and 0xFF) shl (8 * i)) }
            f.seek(28); f.readFully(b, 0, 4)
            val byteRate = le(4)
            var pos = 12L
            while (pos + 8 <= f.length()) {
                f.seek(pos); f.readFully(b)
                val size = le(8) ushr 32
                if (String(b, 0, 4, Charsets.US_ASCII) == "data") return size * 1000 / byteRate
                pos += 8 + size + (size and 1)
            }
            0L
        }
    }
}
