// Stand-in for the device's equalizer effect (Robolectric's own reports no presets and a level
// range of 0..0): a level range of -1500..1500 mB over 5 bands, and ten presets whose use sets
// their band levels.
package host

import android.media.audiofx.Equalizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowEqualizer

@Implements(Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {

    @RealObject
    private lateinit var equalizer: Equalizer

    /**
     * The level range and preset count are fixed here, while a real Equalizer reports those of the
     * device's effect engine.
     */
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        val key = parameter.duplicate().order(ByteOrder.nativeOrder())
        val value = when (key.getInt(0)) {
            Equalizer.PARAM_LEVEL_RANGE -> shorts(MIN_LEVEL, MAX_LEVEL)
            Equalizer.PARAM_GET_NUM_OF_PRESETS -> shorts(PRESETS.size.toShort())
            Equalizer.PARAM_GET_PRESET_NAME -> PRESETS[key.getInt(4)].first.toByteArray(Charsets.ISO_8859_1) + 0
            else -> return super.getDefaultParameter(parameter)
        }
        return Optional.of(ByteBuffer.wrap(value))
    }

    /**
     * Sets the five band levels one by one, where a real Equalizer hands the preset to its engine.
     */
    @Implementation
    protected fun usePreset(preset: Short) {
        PRESETS[preset.toInt()].second.forEachIndexed { band, level ->
            equalizer.setBandLevel(band.toShort(), level.toShort())
        }
    }

    private fun shorts(vararg values: Short): ByteArray {
        val buffer = ByteBuffer.allocate(2 * values.size).order(ByteOrder.nativeOrder())
        values.forEach { buffer.putShort(it) }
        return buffer.array()
    }

    companion object {
        const val MIN_LEVEL: Short = -1500
        const val MAX_LEVEL: Short = 1500

        /** Each preset's name and its level in mB for the five bands. */
        val PRESETS = listOf(
            "Normal" to intArrayOf(300, 0, 0, 0, 300),
            "Classical" to intArrayOf(500, 300, -200, 400, 400),
            "Dance" to intArrayOf(600, 0, 200, 400, 100),
            "Flat" to intArrayOf(0, 0, 0, 0, 0),
            "Folk" to intArrayOf(300, 0, 0, 200, -100),
            "Heavy Metal" to intArrayOf(400, 100, 900, 300, 0),
            "Hip Hop" to intArrayOf(500, 300, 0, 100, 300),
            "Jazz" to intArrayOf(400, 200, -200, 200, 500),
            "Pop" to intArrayOf(-100, 200, 500, 100, -200),
            "Rock" to intArrayOf(500, 300, -100, 300, 500),
        )
    }
}
