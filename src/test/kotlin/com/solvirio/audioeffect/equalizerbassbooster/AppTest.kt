/*
 * Base for the app's Robolectric tests. start seeds four media entries into the host, optionally
 * grants storage and starts the app. The helpers then find views, click, touch and advance the
 * main looper, so every action has run before a test asserts.
 */
package com.solvirio.audioeffect.equalizerbassbooster

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.solvirio.audioeffect.equalizerbassbooster.services.MusicService
import host.Host
import java.time.Duration
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** Runs the app through the host with three songs and one ringtone; what a user sees and touches. */
abstract class AppTest {
    val host = Host()
    val service: MusicService get() = host.service

    fun start(grantStorage: Boolean = true) {
        // A device in a zone with a half-hour offset: lengths shown as mm:ss must not move with it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        // 185000, 242000 and 61000 ms read as 03:05, 04:02 and 01:01. The entry added with isMusic
        // = false is the one the song list leaves out.
        host.addSong("Morning Light", "Ana Reyes", "Daybreak", 185000, "/music/morning.mp3")
        host.addSong("After Hours", "The Night Owls", "Late", 242000, "/music/after.mp3")
        host.addSong("Chime", "System", "Tones", 3000, "/ringtones/chime.ogg", isMusic = false)
        host.addSong("Blue Harbour", "Kai Moreno", "Coastline", 61000, "/music/blue.mp3")
        // start(false) leaves storage ungranted, so a test can watch the request.
        if (grantStorage) host.grantStorage()
        host.start()
    }

    /**
     * The !! turns an id missing from the current screen into an immediate NullPointerException.
     */
    fun <T : View> view(id: Int): T = host.activity.findViewById(id)!!

    fun click(id: Int) = click(view<View>(id))

    fun click(view: View) {
        view.performClick()
        // Runs queued main-thread work, so the click's effects are in place for the next check.
        host.idle()
    }

    /** Lets the main thread run for ms, as a device's clock would: frames, player and timers. */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun row(position: Int, listId: Int = R.id.rv_song): View {
        // Lets the list lay out and bind first; before that, the holder lookup gives null.
        idleFor(20)
        return view<RecyclerView>(listId).findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun play(position: Int) = click(row(position))

    fun destination() = Navigation.findNavController(host.activity, R.id.nav_main_fragment).currentDestination!!.id

    fun openEqualizer() {
        start()
        play(0)
        click(R.id.img_equalizer)
        assertEquals(R.id.equalizerFragment, destination())
    }

    /** The notification as the system shows it: its RemoteViews applied. */
    fun notification(): View {
        val manager = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Applying the content view into a throwaway FrameLayout yields real views whose text,
        // images and click handlers can be read.
        return shadowOf(manager).getNotification(222).contentView.apply(host.app, FrameLayout(host.app))
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Compares icons by the R.drawable id they were loaded from.
     */
    fun image(view: View, id: Int) = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId

    /** A touch gesture on the view: down at the first point, moves through the rest, up at the last. */
    fun touch(view: View, vararg points: Pair<Float, Float>) {
        val time = SystemClock.uptimeMillis()
        // Three points give DOWN p0, MOVE p1, MOVE p2, UP p2; one point gives DOWN and UP on the
        // same spot. At least one point is needed.
        val actions = listOf(MotionEvent.ACTION_DOWN) +
            List(points.size - 1) { MotionEvent.ACTION_MOVE } + MotionEvent.ACTION_UP
        actions.forEachIndexed { i, action ->
            val (x, y) = points[minOf(i, points.size - 1)]
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, x, y, 0))
        }
        host.idle()
    }

    /** The service's own player or effect, as the device holds it. */
    fun <T : Any> effect(name: String): T =
        @Suppress("UNCHECKED_CAST") (MusicService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service) as T)
}
