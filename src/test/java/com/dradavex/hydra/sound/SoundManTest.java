/*
 * Checks that WaveDesc.parse and WaveFile turn hand-built RIFF/WAVE byte arrays into the expected
 * rate, byte rate, data position, and Android encoding and channel constants, and that truncated
 * input fails with IOException. A second test runs a SoundMan with two cache slots under
 * Robolectric. It reads the private cache and clip list by reflection to see which file is ejected
 * when a third is cached.
 */
package com.dradavex.hydra.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundManTest {
	/** A RIFF file with a fmt chunk (extension of the given size, or none if negative), an optional
	 *  unknown chunk, and a 4-byte data chunk. */
	private static byte[] wav(int format, int channels, int bytesPerSample, int extension, boolean unknown) {
		ByteBuffer b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(0).put("WAVE".getBytes());
		// The fmt chunk is 16 bytes, or 18 plus the extension when a 2-byte extension size field
		// follows, so an extension of 4 gives 22.
		b.put("fmt ".getBytes()).putInt(extension < 0 ? 16 : 18 + extension).putShort((short) format);
		// Byte rate is 22050 × channels × bytes per sample; mono 16-bit gives 44100, which
		// waveChunks checks as abps.
		b.putShort((short) channels).putInt(22050).putInt(22050 * channels * bytesPerSample);
		b.putShort((short) (channels * bytesPerSample)).putShort((short) (8 * bytesPerSample));
		if (extension >= 0) {
			// Writes the extension size, then skips the extension bytes, which stay zero from
			// allocate.
			b.putShort((short) extension).position(b.position() + extension);
		}
		if (unknown) {
			b.put("LIST".getBytes()).putInt(6).position(b.position() + 6);
		}
		b.put("data".getBytes()).putInt(4).putInt(0x11223344);
		// Trims the buffer to what was written; a plain file has 12 + 8 + 16 + 8 header bytes,
		// which puts the data at 44.
		return Arrays.copyOf(b.array(), b.position());
	}

	/** 8-bit mono with a 5-byte LIST chunk and 3 bytes of data, each followed by its pad byte. */
	public static byte[] padded() {
		// Offsets: the RIFF header ends at 12 and fmt at 36, the LIST header at 44, and its 5
		// bytes plus pad at 50. The data header ends at 58, then 3 data bytes plus a pad fill the
		// 62, and 54 = 62 − 8 is the RIFF size.
		ByteBuffer b = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(54).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16);
		b.putShort((short) 1).putShort((short) 1).putInt(22050).putInt(22050).putShort((short) 1).putShort((short) 8);
		b.put("LIST".getBytes()).putInt(5).put(new byte[6]).put("data".getBytes()).putInt(3);
		return b.array();
	}

	private static WaveFile parse(byte[] data) throws IOException {
		WaveDesc desc = new WaveDesc("test.wav");
		desc.parse(data);
		return new WaveFile(desc, data);
	}

	@Test
	public void waveChunks() throws IOException {
		WaveFile plain = parse(wav(1, 1, 2, -1, false));
		assertEquals(22050, plain.mDesc.rate);
		assertEquals(44100, plain.mDesc.abps);
		assertEquals(44, plain.mDesc.dataOffset);
		assertEquals(4, plain.mDesc.dataSize);
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, plain.encodingFormat);
		assertEquals(AudioFormat.CHANNEL_CONFIGURATION_MONO, plain.channelConfig);

		WaveFile extended = parse(wav(1, 2, 1, 4, true));
		// 44 plus the 2-byte extension size, 4 extension bytes, the 8-byte LIST header and its 6
		// bytes gives 64.
		assertEquals(44 + 2 + 4 + 8 + 6, extended.mDesc.dataOffset);
		assertEquals(4, extended.mDesc.dataSize);
		assertEquals(AudioFormat.ENCODING_PCM_8BIT, extended.encodingFormat);
		assertEquals(AudioFormat.CHANNEL_CONFIGURATION_STEREO, extended.channelConfig);

		// Format 0xFFFE with a 22-byte extension is still walked to its data chunk but yields no
		// usable encoding, as do format 3 and 4 bytes per sample; 3 channels yields no channel
		// configuration.
		WaveFile extensible = parse(wav(0xFFFE, 1, 2, 22, false));
		assertEquals(4, extensible.mDesc.dataSize);
		assertEquals(AudioFormat.ENCODING_INVALID, extensible.encodingFormat);
		assertEquals(AudioFormat.ENCODING_INVALID, parse(wav(3, 1, 2, 0, false)).encodingFormat);
		assertEquals(AudioFormat.ENCODING_INVALID, parse(wav(1, 1, 4, -1, false)).encodingFormat);
		assertEquals(AudioFormat.CHANNEL_CONFIGURATION_INVALID, parse(wav(1, 3, 2, -1, false)).channelConfig);
		WaveFile padded = parse(padded());
		assertEquals(58, padded.mDesc.dataOffset);
		assertEquals(3, padded.mDesc.dataSize);
		// 30 bytes ends inside the fmt chunk and 46 inside the 4 data bytes; both must throw.
		for (int length : new int[] {30, 46}) {
			assertThrows(IOException.class, () -> parse(Arrays.copyOf(wav(1, 1, 2, -1, false), length)));
		}
	}

	private static String[] cached(SoundMan sounds) {
		WaveFile[] cache = ReflectionHelpers.getField(sounds, "mCache");
		return Arrays.stream(cache).map(file -> file.mDesc.name).toArray(String[]::new);
	}

	@Test
	public void cacheEjectsOldestUnreferenced() throws Exception {
		SoundMan sounds = new SoundMan(RuntimeEnvironment.getApplication(), 2, 2, 22050, false);
		try {
			sounds.cacheSoundData("beep.wav");
			sounds.cacheSoundData("boop.wav");
			// Playing beep creates a clip, and the loop waits up to 500 × 10 ms for its available
			// flag before the cache is pushed past two entries.
			sounds.playSound("beep.wav", 1f);
			Object clip = ((List<?>) ReflectionHelpers.getField(sounds, "mSounds")).get(0);
			for (int i = 0; i < 500 && !(boolean) ReflectionHelpers.getField(clip, "available"); i++) {
				Thread.sleep(10);
			}
			assertTrue(ReflectionHelpers.getField(clip, "available"));
			sounds.cacheSoundData("blip.wav");
			// The test expects boop to be ejected, not beep, which was cached earlier but has just
			// been played.
			assertArrayEquals(new String[] {"beep.wav", "blip.wav"}, cached(sounds));
			assertEquals(1, sounds.loadSound("blip.wav"));
			assertEquals(2, sounds.loadSound("beep.wav"));
			// With both entries now loaded, caching boop again leaves the cache unchanged.
			sounds.cacheSoundData("boop.wav");
			assertArrayEquals(new String[] {"beep.wav", "blip.wav"}, cached(sounds));
		} finally {
			// Done in finally so release runs even when an assertion fails.
			sounds.release();
		}
	}
}
