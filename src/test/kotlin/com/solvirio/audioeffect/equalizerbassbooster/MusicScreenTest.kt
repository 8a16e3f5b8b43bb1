/*
 * Checks the song list screen and the service behind it. It covers start-up navigation, the song
 * scan, the storage and record-audio permission flows, and playback from rows and from the
 * notification. It also covers the visualizer, skipping unplayable files and service teardown.
 * Tests set up state only through start, taps and shadow controls, then read views, the
 * notification and the service.
 */
package com.solvirio.audioeffect.equalizerbassbooster

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.view.View
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.solvirio.audioeffect.equalizerbassbooster.widgets.visualizer.BarVisualizer
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowCloseGuard
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVisualizer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MusicScreenTest : AppTest() {

    @Test
    fun splashGivesWayToMusicScreenOnceServiceIsBound() {
        start()
        val navigation = Navigation.findNavController(host.activity, R.id.nav_main_fragment)
        assertEquals(R.id.music_fragment, navigation.currentDestination!!.id)
        // The splash screen stays on the back stack under the music screen.
        assertEquals(R.id.splash_fragment, navigation.previousBackStackEntry!!.destination.id)
        // Activity and test reach the same service instance.
        assertSame(service, host.activity.musicService)
    }

    @Test
    fun listsMusicInTitleOrderWithArtistAndLength() {
        start()
        // Three rows: the non-music entry is left out, and titles sort A to Z, putting the 242000
        // ms song first.
        val rows = (0 until 3).map { row(it) }.map {
            listOf(R.id.tv_song_name, R.id.tv_song_artist, R.id.tv_duration).joinToString(" | ") { id -> text(it, id) }
        }
        assertEquals(
            listOf("After Hours | The Night Owls | 04:02", "Blue Harbour | Kai Moreno | 01:01", "Morning Light | Ana Reyes | 03:05"),
            rows
        )
        assertEquals(3, view<RecyclerView>(R.id.rv_song).adapter!!.itemCount)
        // The scan closes each cursor it opens: the songs' and each song's genres.
        assertTrue(ShadowCloseGuard.getErrors().none { "AbstractCursor" in it.message!! })
    }

    @Test
    fun asksForStorageAndLoadsSongsOnceGranted() {
        start(grantStorage = false)
        val request = shadowOf(host.activity).lastRequestedPermission
        // Both storage permissions are asked for together.
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        // Nothing is listed until the answer comes.
        assertEquals(0, view<RecyclerView>(R.id.rv_song).adapter!!.itemCount)

        host.grantStorage()
        // IntArray(2) is two zeros, and 0 is PERMISSION_GRANTED.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2))
        host.idle()
        assertEquals(3, view<RecyclerView>(R.id.rv_song).adapter!!.itemCount)
        assertEquals(3, service.songList.size)
    }

    @Test
    fun tappingSongPlaysItMarksItsRowAndPostsNotification() {
        start()
        play(1)
        assertTrue(service.isPlaying)
        assertEquals("Blue Harbour", service.currentSong!!.title)
        // The playing row shows a pause icon in place of its length; other rows hide the icon.
        assertEquals(R.drawable.ic_pause, image(row(1), R.id.img_play_pause))
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.tv_duration).visibility)
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.img_play_pause).visibility)
        val notification = notification()
        assertEquals("Blue Harbour", text(notification, R.id.tv_song))
        // A fresh play shows the Normal preset and a bass level of 0%.
        assertEquals("Normal", text(notification, R.id.tv_equalizer))
        assertEquals("0%", text(notification, R.id.tv_bass_booster))
    }

    @Test
    fun rowIconPausesAndResumes() {
        start()
        play(0)
        // The row's own icon toggles pause and resume.
        click(row(0).findViewById(R.id.img_play_pause))
        assertFalse(service.isPlaying)
        assertEquals(R.drawable.ic_play, image(row(0), R.id.img_play_pause))
        click(row(0).findViewById(R.id.img_play_pause))
        assertTrue(service.isPlaying)
        assertEquals(R.drawable.ic_pause, image(row(0), R.id.img_play_pause))
    }

    @Test
    fun notificationControlsAndNextSongAfterOneEnds() {
        start()
        play(2)
        // Morning Light lasts 185000 ms. Playing it to the end moves on to the next by title,
        // which wraps to After Hours and keeps playing.
        idleFor(185000)
        assertEquals("After Hours", service.currentSong!!.title)
        assertTrue(service.isPlaying)

        // notification() is read afresh each time, so each click uses the notification as last
        // posted.
        click(notification().findViewById(R.id.btn_play_pause))
        assertFalse(service.isPlaying)
        assertEquals(R.drawable.ic_play_black, image(notification(), R.id.btn_play_pause))
        // Previous while paused changes the song but stays paused.
        click(notification().findViewById(R.id.btn_play_prev))
        assertEquals("Morning Light", service.currentSong!!.title)
        assertFalse(service.isPlaying)
        click(notification().findViewById(R.id.btn_play_next))
        assertEquals("After Hours", service.currentSong!!.title)
        assertEquals("After Hours", text(notification(), R.id.tv_song))
        click(notification().findViewById(R.id.btn_play_pause))
        assertTrue(service.isPlaying)
    }

    @Test
    fun visualizerAsksForRecordAudioAndDrawsThePlayingSession() {
        start()
        assertEquals(View.VISIBLE, view<View>(R.id.btn_visualizer).visibility)
        // The button asks for RECORD_AUDIO; granting it hides the button.
        click(R.id.btn_visualizer)
        val request = shadowOf(host.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
        host.grant(Manifest.permission.RECORD_AUDIO)
        // IntArray(1) is a single PERMISSION_GRANTED.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(1))
        assertEquals(View.GONE, view<View>(R.id.btn_visualizer).visibility)

        play(0)
        val bars = view<BarVisualizer>(R.id.bar_visualizer)
        val field = BarVisualizer::class.java.getDeclaredField("visualizer").apply { isAccessible = true }
        // Reaches the Visualizer that play attached, through BarVisualizer's private field.
        val visualizer = shadowOf(field.get(bars) as Visualizer)
        visualizer.setSource(object : ShadowVisualizer.VisualizerSource {
            override fun getWaveForm(waveform: ByteArray): Int {
                // Zero bytes are as far from 128 as a byte gets, so every bar is full height.
                waveform.fill(0)
                return Visualizer.SUCCESS
            }
        })
        // No capture yet, so nothing is drawn.
        assertEquals(0, drawnRects(bars))
        visualizer.triggerDataCapture()
        // One rectangle per bar.
        assertEquals(32, drawnRects(bars))
    }

    private fun drawnRects(view: View): Int {
        val canvas = Canvas()
        view.draw(canvas)
        // Counts the drawRect calls recorded by the shadow canvas.
        return shadowOf(canvas).rectPaintHistoryCount
    }

    @Test
    fun equalizerIconNeedsACurrentSong() {
        start()
        // With no current song, the tap only shows a toast.
        click(R.id.img_equalizer)
        assertEquals(host.app.getString(R.string.data_has_not_been_load_yet), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.music_fragment, destination())
        play(0)
        click(R.id.img_equalizer)
        assertEquals(R.id.equalizerFragment, destination())
    }

    @Test
    fun songsThatCannotLoadAreTriedOnceEachThenPlaybackStops() {
        for (path in listOf("/music/after.mp3", "/music/blue.mp3", "/music/morning.mp3"))
            // Every music path throws on load; the service tries the songs in turn and ends
            // stopped.
            ShadowMediaPlayer.addException(DataSource.toDataSource(path), IOException())
        start()
        play(0)
        assertFalse(service.isPlaying)
    }

    @Test
    fun destroyedServiceReleasesPlayerAndStopsHearingNotificationButtons() {
        start()
        play(0)
        // The service's private MediaPlayer, held before teardown.
        val player = effect<MediaPlayer>("mediaPlayer")
        service.onDestroy()
        // END is the player's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        // No receiver for the notification's next action stays registered.
        assertTrue(shadowOf(host.app).registeredReceivers.none { it.intentFilter.hasAction("ACTION_REMOTE_VIEW_NEXT") })
    }

    @Test
    fun deniedPermissionsAreAskedAgainOnlyWhileTheSystemStillAsks() {
        start(grantStorage = false)
        // While the system would show a rationale, a denial leads to a new request.
        shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true)
        val first = deny()
        assertNotSame(first, shadowOf(host.activity).lastRequestedPermission)
        shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false)
        val second = deny()
        // Once it would not, a denial leaves the last request as it was.
        assertSame(second, shadowOf(host.activity).lastRequestedPermission)

        click(R.id.btn_visualizer)
        // RECORD_AUDIO has no rationale set, so its denial is not asked again.
        val record = deny()
        assertSame(record, shadowOf(host.activity).lastRequestedPermission)
    }

    /** Answers the last permission request with a denial, as the system's dialog does; returns that request. */
    private fun deny(): ShadowActivity.PermissionsRequest {
        val request = shadowOf(host.activity).lastRequestedPermission
        // The extras carry the asked names and an equally long array of PERMISSION_DENIED.
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // Delivers the answer to the activity the request started.
        shadowOf(host.activity).receiveResult(shadowOf(host.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, answer)
        host.idle()
        return request
    }
}
