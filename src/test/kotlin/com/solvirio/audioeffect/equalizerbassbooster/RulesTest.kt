/*
 * Pins the numeric rules behind the screens by calling the service, Croller and PermissionUtil
 * directly. It covers the progress-to-level mapping for equalizer bands, preset levels and the
 * saved custom preset, bass strength against the equalizer switch, all-or-nothing permissions and
 * Croller's clamping.
 */
package com.solvirio.audioeffect.equalizerbassbooster

import android.Manifest
import android.content.pm.PackageManager
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import com.solvirio.audioeffect.equalizerbassbooster.screens.music.MusicFragment
import com.solvirio.audioeffect.equalizerbassbooster.utils.AppPreferences
import com.solvirio.audioeffect.equalizerbassbooster.utils.PermissionUtil
import com.solvirio.audioeffect.equalizerbassbooster.widgets.croller.Croller
import com.solvirio.audioeffect.equalizerbassbooster.widgets.croller.OnCrollerChangeListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {

    private fun playingWithEqualizer(): Equalizer {
        start()
        play(0)
        // The equalizer is created after a song plays, then read from the service's private field.
        service.createEqualizer()
        return effect("equalizer")
    }

    @Test
    fun progressMapsLinearlyOntoBandLevelsAndPresetLevelsMapBack() {
        val equalizer = playingWithEqualizer()
        service.updateEqualizer(0, 0)
        service.updateEqualizer(1, 25)
        service.updateEqualizer(2, 50)
        service.updateEqualizer(3, 100)
        // Progress 0, 25, 50 and 100 map to -1500, -750, 0 and 1500: 30 per step, centred on 50.
        assertEquals(listOf<Short>(-1500, -750, 0, 1500), (0..3).map { equalizer.getBandLevel(it.toShort()) })

        // Preset 1 is Normal; asking for it also saves its name.
        assertArrayEquals(intArrayOf(60, 50, 50, 50, 60), service.getLevelBandByPreset(1))
        assertEquals("Normal", AppPreferences.presetName)
    }

    @Test
    fun customPresetStartsAtFiftiesSavedAsJsonAndIsRestored() {
        val equalizer = playingWithEqualizer()
        // With nothing saved, preset 0 starts at 50 on every band and writes that, and the Custom
        // name, back.
        assertArrayEquals(intArrayOf(50, 50, 50, 50, 50), service.getLevelBandByPreset(0))
        assertEquals("[50,50,50,50,50]", AppPreferences.customPreset)
        assertEquals("Custom", AppPreferences.presetName)

        AppPreferences.customPreset = "[10,20,30,40,90]"
        assertArrayEquals(intArrayOf(10, 20, 30, 40, 90), service.getLevelBandByPreset(0))
        // Saved values are applied: 10 gives -1500 + 300 = -1200, and 90 gives 1200.
        assertEquals((-1200).toShort(), equalizer.getBandLevel(0))
        assertEquals(1200.toShort(), equalizer.getBandLevel(4))
    }

    @Test
    fun bassStrengthFollowsSavedLevelOnlyWhileEqualizerIsOn() {
        start()
        play(0)
        AppPreferences.bassBoostLevel = 12
        service.createBassBooster()
        val bass = effect<BassBoost>("bassBooster")
        // Level 12 gives strength 1000, just as level 6 gives 500 on the equalizer screen.
        assertEquals(1000.toShort(), bass.roundedStrength)
        AppPreferences.isEqualizerEnable = false
        service.createBassBooster()
        // With the equalizer switched off, the same call sets strength 0.
        assertEquals(0.toShort(), bass.roundedStrength)
    }

    @Test
    fun permissionsAreGrantedOnlyAllTogether() {
        host.grant(Manifest.permission.READ_EXTERNAL_STORAGE)
        // READ alone is not enough; the array also holds WRITE.
        assertEquals(PackageManager.PERMISSION_DENIED, PermissionUtil.checkPermission(host.app, MusicFragment.arrayPermissionRead))
        host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals(PackageManager.PERMISSION_GRANTED, PermissionUtil.checkPermission(host.app, MusicFragment.arrayPermissionRead))
    }

    @Test
    fun crollerClampsProgressToItsRangeAndReportsIt() {
        val reported = mutableListOf<Int>()
        val croller = Croller(host.app, null)
        // The listener is set after max, so only the two progress writes report.
        croller.max = 12
        croller.setOnCrollerChangeListener(object : OnCrollerChangeListener {
            override fun onProgressChanged(croller: Croller?, progress: Int) {
                reported.add(progress)
            }

            override fun onStartTrackingTouch(croller: Croller?) {}
            override fun onStopTrackingTouch(croller: Croller?) {}
        })
        croller.progress = 20
        croller.progress = -3
        // 20 clamps to 12 and -3 clamps to 0; each clamped value is what the listener gets.
        assertEquals(listOf(12, 0), reported)
        assertEquals(0, croller.progress)
    }
}
