// Stand-in for the device's bass boost effect (Robolectric's reports strength as unsupported): it
// supports strength, which Robolectric's effect shadow then keeps as set.
package host

import android.media.audiofx.BassBoost
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioEffect

@Implements(BassBoost::class)
class DeviceBassBoost : ShadowAudioEffect() {

    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        if (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == BassBoost.PARAM_STRENGTH_SUPPORTED) {
            return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, 1))
        }
        return super.getDefaultParameter(parameter)
    }
}
