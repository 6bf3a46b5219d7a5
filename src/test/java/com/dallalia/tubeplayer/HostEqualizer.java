/*
 * A Robolectric shadow for Equalizer. It reads the parameter id from the request's first int and,
 * where one is needed, an index from its second int. It then builds a native-order reply of the
 * width Equalizer expects. Ids it does not handle fall back to ShadowEqualizer.
 */
package com.dallalia.tubeplayer;

import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * The host's equalizer as a device has it: Robolectric's own answers a band level it was not
 * given in four bytes where Equalizer reads two, and has no level range or centre frequencies.
 * This one answers 0 mB for a band, a range of -1500..1500 mB, five centre frequencies and two
 * presets.
 */
@Implements(Equalizer.class)
public class HostEqualizer extends ShadowEqualizer {
	private static final int[] CENTER_FREQ = { 60000, 230000, 910000, 3600000, 14000000 };
	private static final String[] PRESETS = { "Normal", "Rock" };

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
		// Duplicated so that reading in native order leaves the caller's buffer order and position
		// untouched.
		ByteBuffer p = parameter.duplicate().order(ByteOrder.nativeOrder());
		ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
		switch (p.getInt(0)) {
		case Equalizer.PARAM_LEVEL_RANGE:
			// Minimum, then maximum level: two shorts in four bytes.
			value.putShort((short) -1500).putShort((short) 1500);
			break;
		case Equalizer.PARAM_BAND_LEVEL:
			// Two zero bytes, read as 0 mB.
			value = ByteBuffer.allocate(2);
			break;
		case Equalizer.PARAM_CENTER_FREQ:
			// The second int is the band index, 0..4 here.
			value.putInt(CENTER_FREQ[p.getInt(4)]);
			break;
		case Equalizer.PARAM_GET_NUM_OF_PRESETS:
			value = ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort((short) PRESETS.length);
			break;
		case Equalizer.PARAM_GET_PRESET_NAME:
			value = ByteBuffer.wrap((PRESETS[p.getInt(4)] + "\0").getBytes());
			value.position(value.limit());
			break;
		default:
			return super.getDefaultParameter(parameter);
		}
		// Puts the position back to 0 so the reply is read from its start after the puts.
		value.rewind();
		return Optional.of(value);
	}
}
