// Stand-in for the device's bass boost effect (Robolectric's reports strength as unsupported and has
// no strength before one is set): it supports strength, starting at 0, which Robolectric's effect
// shadow then keeps as set.
package host

import android.media.audiofx.BassBoost
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioEffect

@Implements(BassBoost::class)
class DeviceBassBoost : ShadowAudioEffect() {

    /**
     * Strength always reads as supported, whereas a real BassBoost's support depends on the
     * device.
     */
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        return when (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0)) {
            BassBoost.PARAM_STRENGTH_SUPPORTED -> Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, 1))
            BassBoost.PARAM_STRENGTH -> Optional.of(ByteBuffer.allocate(2))
            else -> super.getDefaultParameter(parameter)
        }
    }
}
