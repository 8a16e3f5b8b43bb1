// The host's part of running the app under Robolectric, shared by the start and the tests: the
// device's media store (MediaStoreProvider) filled with songs, the decoder's durations for the
// player, the user's permissions, the app's background tasks run as they start, and MusicService
// created and bound as the system does.
package host

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import com.solvirio.audioeffect.equalizerbassbooster.screens.main.MainActivity
import com.solvirio.audioeffect.equalizerbassbooster.services.MusicService
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.util.DataSource

class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var activity: MainActivity
    lateinit var service: MusicService

    init {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // The app's background tasks (the song scan) run as they are started, so that each start and
        // test settles in a known order; their results still reach the main thread by its looper.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // Each player's duration is read from the store's duration column, for the row whose path
        // matches its source, rather than from the audio file as a real MediaPlayer does.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            app.contentResolver.query(AUDIO, arrayOf(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION), null, null, null)!!
                .use { cursor ->
                    generateSequence { if (cursor.moveToNext()) cursor else null }
                        .firstOrNull { DataSource.toDataSource(it.getString(0)) == source }
                        ?.let { ShadowMediaPlayer.MediaInfo(it.getInt(1), 0) }
                }
        }
    }

    fun addSong(title: String, artist: String, album: String, duration: Int, path: String, isMusic: Boolean = true) {
        val values = ContentValues()
        values.put(MediaStore.Audio.Media.TITLE, title)
        values.put(MediaStore.Audio.Media.ARTIST, artist)
        values.put(MediaStore.Audio.Media.ALBUM, album)
        values.put(MediaStore.Audio.Media.ALBUM_ID, album.hashCode().toLong())
        values.put(MediaStore.Audio.Media.DURATION, duration)
        values.put(MediaStore.Audio.Media.DATA, path)
        values.put(MediaStore.Audio.Media.IS_MUSIC, if (isMusic) 1 else 0)
        app.contentResolver.insert(AUDIO, values)
    }

    /** Each line: title, artist, album, duration in ms, file path, and whether it is music (true or false), tab-separated. */
    fun addSongs(file: File) {
        for (line in file.readLines().filter { it.isNotBlank() }) {
            val (title, artist, album, duration, path, isMusic) = line.split('\t')
            addSong(title, artist, album, duration.trim().toInt(), path, isMusic.trim().toBoolean())
        }
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun grantStorage() = grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Launches MainActivity, whose bind reaches a MusicService created as the system would, and waits until it settles. */
    fun start(): MainActivity {
        service = Robolectric.buildService(MusicService::class.java).create().get()
        val intent = Intent(app, MusicService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java), service.onBind(intent))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /** Runs what the main thread has due. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private operator fun <T> List<T>.component6() = this[5]

    companion object {
        val AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    }
}
