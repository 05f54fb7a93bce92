/*
 * Checks WaveDesc header parsing on a padded file, and SoundMan playback through its pool of
 * clips, with a listener that collects the ids of finished sounds. Playback, finishing and pan
 * changes happen off the test thread, so the test polls with until() and reads the pool's clip
 * list and each clip's fields by reflection. The sound manager is released in finally whatever
 * fails.
 */
package com.dradavex.hydra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.media.AudioManager;

import com.dradavex.hydra.sound.SoundManTest;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPoolTest {
	/**
	 * Polls up to 500 times at 10 ms, about five seconds, then asserts once more so a timeout
	 * fails the test.
	 */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void wavePadBytesAreSkipped() throws Exception {
		WaveDesc desc = new WaveDesc("padded.wav");
		desc.parse(SoundManTest.padded());
		// Data must start at byte 58 and hold 3 bytes, so pad bytes in the header are stepped over
		// and not counted as data.
		assertEquals(58, desc.dataOffset);
		assertEquals(3, desc.dataSize);
	}

	@Test
	public void soundManPlaysThroughPool() throws Exception {
		Set<Integer> finished = Collections.newSetFromMap(new ConcurrentHashMap<>());
		// AudioPool takes these as two clips, a cache of two, 22050 Hz, mono.
		SoundMan sounds = new SoundMan(RuntimeEnvironment.getApplication(), 2, 2, 22050, false);
		sounds.setEventListener(new SoundMan.EventListener() {
			public void musicFinished() {
			}

			public void soundFinished(int id) {
				finished.add(id);
			}
		});
		try {
			// The pool's own clip list: clips.get(0) plays sound 1 and clips.get(1) plays the boop
			// played by name.
			List<?> clips = getField(getField(sounds, "mSounds"), "mSounds");
			assertEquals(1, sounds.loadSound("beep.wav"));
			// In this pool the first stream id is 1, equal to the sound id.
			assertEquals(1, sounds.playSound(1, 1f, false));
			until(() -> finished.contains(1));
			sounds.playSound("boop.wav", 1f, 1f, 0.2f);
			until(() -> finished.contains(2) && (boolean) getField(clips.get(1), "available"));
			// A last argument of 0.2 leaves the left channel at 0.4 on the clip's track.
			assertEquals(0.4f, (float) getField(getField(clips.get(1), "mTrack"), "mLeftVolume"), 1e-5f);
			sounds.setSoundPan(1, -0.2f);
			// Pan -0.2 mirrors it: the right channel drops to 0.4 and the left stays at 1.
			until(() -> Math.abs((float) getField(clips.get(0), "mRVolume") - 0.4f) < 1e-5f);
			assertEquals(1f, (float) getField(clips.get(0), "mLVolume"), 0f);
			assertEquals(2, sounds.loadSound("blip.wav"));
			// A third distinct name gets 0, the failure value, while beep and blip are loaded.
			assertEquals(0, sounds.loadSound("boop.wav"));

			// a music file the player can't open leaves no player, nor the focus it asked for
			DataSource.setFileDescriptorTransform((fd, offset) -> "unsupported");
			// Every file-descriptor source now maps to one name that fails to open with
			// IOException.
			ShadowMediaPlayer.addException(DataSource.toDataSource("unsupported"), new IOException());
			sounds.playMusic("beep.wav", 0);
			assertNull(getField(sounds, "mMusicPlayer"));
			AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
			assertSame(sounds, shadowOf(audio).getLastAbandonedAudioFocusListener());
		} finally {
			sounds.release();
		}
	}
}
