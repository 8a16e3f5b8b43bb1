/*
 * Drives the equalizer screen as a user does: band sliders, the preset popup, the on/off switch,
 * the bass and volume knobs, the player sheet and a rebuilt fragment. Each test reaches the screen
 * through openEqualizer. It then checks that one action lands everywhere it should: the views, the
 * service's Equalizer and BassBoost, the saved AppPreferences and the notification.
 */
package com.solvirio.audioeffect.equalizerbassbooster

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.solvirio.audioeffect.equalizerbassbooster.utils.AppPreferences
import com.solvirio.audioeffect.equalizerbassbooster.widgets.croller.Croller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EqualizerScreenTest : AppTest() {

    /**
     * A getter, so each use looks seek_bar_1..5 up again; after the fragment's view is rebuilt, it
     * finds the new bars.
     */
    private val bands get() = (1..5).map { view<SeekBar>(host.app.resources.getIdentifier("seek_bar_$it", "id", host.app.packageName)) }

    private fun drag(bar: SeekBar, fraction: Float) {
        val y = bar.height / 2f
        // Presses near the left edge, passes the middle and lifts at the given share of the width,
        // all on the vertical centre.
        touch(bar, 1f to y, bar.width / 2f to y, bar.width * fraction to y)
    }

    @Test
    fun bandSliderMovedByUserSetsLevelAndSavesCustomPreset() {
        openEqualizer()
        drag(bands[0], 0.9f)
        val progress = bands[0].progress
        assertTrue(progress > 60)
        // Level = -1500 + 3000 × progress / 100 in Int arithmetic; progress 90 gives 1200.
        assertEquals((-1500 + 3000 * progress / 100).toShort(), effect<Equalizer>("equalizer").getBandLevel(0))
        assertEquals("Custom", text(host.activity.window.decorView, R.id.tv_preset_name))
        // Only the first band moved; the other four keep the values the screen opened with, saved
        // in this bracketed form.
        assertEquals("[$progress,50,50,50,60]", AppPreferences.customPreset)

        click(R.id.switch_equalizer)
        // With the equalizer off, the drag leaves the second bar at 50.
        drag(bands[1], 0.9f)
        assertEquals(50, bands[1].progress)
    }

    @Test
    fun presetPopupListsPresetsAndSetsTheChosenOne() {
        openEqualizer()
        click(R.id.view_preset)
        val popup = shadowOf(host.app).latestPopupWindow
        assertTrue(popup.isShowing)
        val presets = popup.contentView.findViewById<RecyclerView>(R.id.rv_preset)
        // Custom at position 0, plus ten more.
        assertEquals(11, presets.adapter!!.itemCount)
        idleFor(20)
        assertEquals("Custom", text(presets.findViewHolderForAdapterPosition(0)!!.itemView, R.id.tv_preset_name))
        // Position 3 is Dance.
        click(presets.findViewHolderForAdapterPosition(3)!!.itemView)

        // Dance's levels, now set on the bars.
        assertEquals(listOf(70, 50, 56, 63, 53), bands.map { it.progress })
        assertEquals("Dance", text(host.activity.window.decorView, R.id.tv_preset_name))
        assertEquals("Dance", AppPreferences.presetName)
        assertEquals("Dance", text(notification(), R.id.tv_equalizer))
        assertFalse(popup.isShowing)

        click(R.id.switch_equalizer)
        click(R.id.view_preset)
        // With the switch off, opening the popup gives only a toast.
        assertEquals(host.app.getString(R.string.please_enable_equalizer_to_change_preset), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun switchTurnsTheEffectOffAndOnAndRecoloursLabels() {
        openEqualizer()
        val label = view<TextView>(R.id.tv_band_1)
        click(R.id.switch_equalizer)
        // Off reaches the effect, the saved setting and the band labels' colour.
        assertFalse(effect<Equalizer>("equalizer").enabled)
        assertFalse(AppPreferences.isEqualizerEnable)
        assertEquals(host.app.getColor(R.color.colorGray), label.currentTextColor)
        // Playback keeps going while the effect is off.
        assertTrue(service.isPlaying)
        click(R.id.switch_equalizer)
        assertTrue(effect<Equalizer>("equalizer").enabled)
        assertTrue(AppPreferences.isEqualizerEnable)
        assertEquals(host.app.getColor(R.color.colorBlueStart), label.currentTextColor)
    }

    @Test
    fun switchWithoutAudioSessionShowsToastAndSpringsBack() {
        // Every MediaPlayer created from here on reports session 0, so there is no session for the
        // effects.
        ShadowMediaPlayer.setCreateListener { player, _ -> player.audioSessionId = 0 }
        openEqualizer()
        val toggle = view<ToggleButton>(R.id.switch_equalizer)
        // Both clicks run with no session; the expected result is the toast, an unchecked toggle
        // and the saved setting left on.
        click(toggle)
        click(toggle)
        assertEquals(host.app.getString(R.string.please_play_a_song_to_enable_equalizer), ShadowToast.getTextOfLatestToast())
        assertFalse(toggle.isChecked)
        assertTrue(AppPreferences.isEqualizerEnable)
    }

    @Test
    fun bassKnobSavesLevelSetsStrengthAndNotification() {
        openEqualizer()
        val knob = view<Croller>(R.id.croller_bass_booster)
        // One point gives DOWN and UP at top centre, which is 135 of the 270 swept degrees and
        // half the range. It is saved as 6, applied as strength 500 and shown as 50%.
        touch(knob, knob.width / 2f to 0f)
        assertEquals(6, AppPreferences.bassBoostLevel)
        assertEquals(500.toShort(), effect<BassBoost>("bassBooster").roundedStrength)
        assertEquals("50%", text(notification(), R.id.tv_bass_booster))
    }

    @Test
    fun volumeKnobSetsVolumeByTouchAndFollowsVolumeBroadcast() {
        openEqualizer()
        val audio = host.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val knob = view<Croller>(R.id.croller_volume)
        // The knob's range is the music stream's, so one step is one volume step.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), knob.max)
        // Down at the bottom-left corner is at the start angle, progress 0. The move to the right
        // edge's middle is 225 degrees in, five sixths of the range.
        touch(knob, 0f to knob.height.toFloat(), knob.width.toFloat() to knob.height / 2f)
        assertEquals(Math.round(knob.max * 5 / 6f), knob.progress)
        assertEquals(knob.progress, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        // The knob follows volume changes made elsewhere through this broadcast.
        host.app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        host.idle()
        assertEquals(2, knob.progress)
    }

    @Test
    fun playerSheetFollowsAndControlsPlayback() {
        openEqualizer()
        assertEquals("After Hours", text(host.activity.window.decorView, R.id.tv_song_name))
        // 242000 ms as mm:ss.
        assertEquals("04:02", view<TextView>(R.id.tv_total_time).text.toString())
        val position = view<SeekBar>(R.id.seek_bar_song)
        assertEquals(242000, position.max)
        // The screen's own thread starts the polling; it reports every 500 ms of playing time.
        var waits = 0
        // The sleep gives the screen's thread real time; idleFor then advances the main looper. At
        // most 200 rounds.
        while (position.progress == 0 && waits++ < 200) {
            Thread.sleep(10)
            idleFor(500)
        }
        val shown = position.progress
        assertTrue(shown in 1..service.currentSongTime)
        // e.g. 1500 ms shows as 00:01.
        assertEquals("%02d:%02d".format(shown / 60000, shown / 1000 % 60), view<TextView>(R.id.tv_current_time).text.toString())

        // Dragging to mid-width of a 242000 ms bar seeks well past 60000.
        touch(position, 1f to position.height / 2f, position.width / 2f to position.height / 2f)
        assertTrue(service.currentSongTime > 60000)

        click(R.id.img_play_pause)
        assertFalse(service.isPlaying)
        assertEquals(R.drawable.ic_play, image(host.activity.window.decorView, R.id.img_play_pause))
        // Next after After Hours in title order.
        click(R.id.img_next)
        assertEquals("Blue Harbour", view<TextView>(R.id.tv_song_name).text.toString())
        click(R.id.img_prev)
        // Two steps back from Blue Harbour pass the first song and wrap to the last.
        click(R.id.img_prev)
        assertEquals("Morning Light", service.currentSong!!.title)
        // Row 1 of this screen's song list, through the default list id.
        click(row(1))
        assertEquals("Blue Harbour", service.currentSong!!.title)
        assertTrue(service.isPlaying)

        val sheet = BottomSheetBehavior.from(view<View>(R.id.bottom_sheet))
        sheet.state = BottomSheetBehavior.STATE_EXPANDED
        // Lets the sheet settle before the dimming view is checked; tapping that view collapses
        // the sheet.
        idleFor(1000)
        assertEquals(View.VISIBLE, view<View>(R.id.view_blur).visibility)
        click(R.id.view_blur)
        idleFor(1000)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)

        click(R.id.img_back)
        assertEquals(R.id.music_fragment, destination())
    }

    @Test
    fun screenRebuiltInPlaceUsesItsNewBarsAndListensOnlyWithAView() {
        openEqualizer()
        val screens = host.activity.supportFragmentManager.findFragmentById(R.id.nav_main_fragment)!!.childFragmentManager
        val screen = screens.primaryNavigationFragment!!
        // Detaching destroys the view but keeps the fragment; the broadcast and the pause then
        // arrive with no view to update.
        screens.beginTransaction().detach(screen).commitNow()
        host.app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        service.pauseMusic()
        host.idle()

        // Reattaching builds a new view; the icon and preset checks prove that updates reach it.
        screens.beginTransaction().attach(screen).commitNow()
        host.idle()
        service.playMusic()
        assertEquals(R.drawable.ic_pause, image(host.activity.window.decorView, R.id.img_play_pause))
        click(R.id.view_preset)
        idleFor(20)
        val presets = shadowOf(host.app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.rv_preset)
        click(presets.findViewHolderForAdapterPosition(3)!!.itemView)
        assertEquals(listOf(70, 50, 56, 63, 53), bands.map { it.progress })
    }
}
