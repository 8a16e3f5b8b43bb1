// Stand-in for the device's media store (Robolectric has no MediaStore provider): the `media`
// authority backed by SQLite. It takes audio rows by insert, answers audio queries with the caller's
// projection, selection and sort order, and a song's genre query with that song's genres. It serves
// no album art, so the app falls back to its default picture.
package host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore

/**
 * Serves only external audio rows and a song's genres, unlike the device's full media store.
 */
class MediaStoreProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, " +
                "album_id INTEGER, duration INTEGER, _data TEXT, is_music INTEGER)"
        )
        db.execSQL("CREATE TABLE audio_genres (_id INTEGER PRIMARY KEY, name TEXT, audio_id INTEGER)")
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        require(MATCHER.match(uri) == AUDIO) { "Unknown URI $uri" }
        return ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, values))
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor = when (MATCHER.match(uri)) {
        AUDIO -> db.query("audio", projection, selection, selectionArgs, null, null, sortOrder)
        AUDIO_GENRES -> db.query(
            "audio_genres", projection, "audio_id = ?", arrayOf(uri.pathSegments[3]), null, null, sortOrder
        )
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    /**
     * Always null here, where the device's media store names each URI's MIME type.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * Updates and deletes always throw, whereas the device's store applies them.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        throw UnsupportedOperationException()

    companion object {
        private const val AUDIO = 1
        private const val AUDIO_GENRES = 2
        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(MediaStore.AUTHORITY, "external/audio/media", AUDIO)
            addURI(MediaStore.AUTHORITY, "external/audio/media/#/genres", AUDIO_GENRES)
        }
    }
}
