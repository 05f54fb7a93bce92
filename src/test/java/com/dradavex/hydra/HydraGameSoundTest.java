/*
 * Runs the HydraGame sound layer inside a set-up SuckiesActivity, taking the renderer's MyLib by
 * reflection. It checks when sound-finished messages reach the engine, how stream ids address
 * clips, how pan sets channel volumes, music with audio focus and loop counts, and loading from an
 * expansion zip. Clip state lives in SoundMan's private mSounds list and is read by reflection.
 * Because clips change on other threads, the tests poll with until() before reading EngineLog.
 * end() tears down the activity after each test that started one.
 */
package com.dradavex.hydra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.dradavex.EngineLog;
import com.dradavex.fatfree.MyLib;
import com.dradavex.fatfree.SuckiesActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HydraGameSoundTest {
	private ActivityController<SuckiesActivity> game;

	private MyLib start() {
		game = Robolectric.buildActivity(SuckiesActivity.class).setup();
		return getField(getField(game.get(), "mRenderer"), "mLib");
	}

	@After
	public void end() {
		if (game != null) {
			game.pause().stop().destroy();
		}
	}

	private static Object clip(HydraGame lib, int index) {
		return ((List<?>) getField(getField(lib, "mSoundMan"), "mSounds")).get(index);
	}

	private static int state(HydraGame lib, int index) {
		return getField(clip(lib, index), "mState");
	}

	private static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Waits until the clip at this index has taken up the stream id that playSound returned.
	 */
	private static void started(HydraGame lib, int index, int stream) throws InterruptedException {
		until(() -> (int) getField(clip(lib, index), "mStreamID") == stream);
	}

	private static int count(String call) {
		return Collections.frequency(EngineLog.calls(), call);
	}

	@Test
	public void soundFinishesOnGlThread() throws Exception {
		MyLib lib = start();
		int id = lib.loadSound("beep.wav");
		assertEquals(1, id);
		// The runnable queued below parks the GL thread on this latch, so nothing queued after it
		// can run until the latch opens.
		CountDownLatch gl = new CountDownLatch(1);
		((GLSurfaceView) getField(game.get(), "mView")).queueEvent(() -> {
			try {
				gl.await();
			} catch (InterruptedException e) {
			}
		});
		int stream = lib.playSound(id, 1f, false, 0f);
		try {
			started(lib, 0, stream);
			until(() -> state(lib, 0) == AudioTrack.PLAYSTATE_STOPPED);
			Thread.sleep(50);
			// The clip has stopped, yet no finished message exists while the GL thread is held, so
			// the message goes through that thread.
			assertEquals(0, count("sendMsgSoundFinished(" + stream + ")"));
		} finally {
			gl.countDown();
		}
		// Opening the latch lets the queued message through to the engine.
		assertTrue(EngineLog.await("sendMsgSoundFinished(" + stream + ")"));

		lib.playSound("boop.wav", 1f);
		// A play by name takes the next stream id, one above the last.
		assertTrue(EngineLog.await("sendMsgSoundFinished(" + (stream + 1) + ")"));
		until(() -> getField(clip(lib, 1), "available"));
		// Unloading sound 1 makes clip 0 available again.
		lib.unloadSound(id, true);
		until(() -> getField(clip(lib, 0), "available"));
	}

	@Test
	public void streamIdsAddressOnlyTheirClipAndBadIdsGiveZero() throws Exception {
		MyLib lib = start();
		// Playing an id that was never loaded and loading an absent file both give 0.
		assertEquals(0, lib.playSound(1, 1f, false, 0f));
		assertEquals(0, lib.loadSound("missing.wav"));
		// Each load gets a new id even for the same file; after eight, a ninth fails with 0.
		for (int i = 1; i <= 8; i++) {
			assertEquals(i, lib.loadSound("beep.wav"));
		}
		assertEquals(0, lib.loadSound("beep.wav"));
		int first = lib.playSound(1, 1f, true, 0f);
		int second = lib.playSound(2, 1f, true, 0f);
		// Stream ids start at 101 and rise by one for each play.
		assertEquals(101, first);
		assertEquals(102, second);
		started(lib, 0, first);
		started(lib, 1, second);
		lib.setSoundVolume(first, 0.5f);
		lib.pauseSound(second, true);
		// Volume and pause go only to the clip whose stream id was given.
		until(() -> state(lib, 1) == AudioTrack.PLAYSTATE_PAUSED && (float) getField(clip(lib, 0), "mVolume") == 0.5f);
		lib.stopSound(first);
		assertTrue(EngineLog.await("sendMsgSoundFinished(101)"));
		// Stopping the first stream leaves the second clip's volume and paused state alone.
		assertEquals(1f, (float) getField(clip(lib, 1), "mVolume"), 0f);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, state(lib, 1));
		lib.resumeAllSounds();
		until(() -> state(lib, 1) == AudioTrack.PLAYSTATE_PLAYING);
		// resumeAllSounds restarts only the paused clip; the stopped one stays stopped.
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, state(lib, 0));
	}

	@Test
	public void panFormulaOnBothSides() throws Exception {
		MyLib lib = start();
		// With 0.2 as the third argument, the left channel ends at 0.4 and the right stays 1 once
		// the sound has finished and its clip is free.
		lib.playSound("beep.wav", 1f, 0.2f, 2f);
		assertTrue(EngineLog.await("sendMsgSoundFinished(101)"));
		Object track = getField(clip(lib, 0), "mTrack");
		until(() -> Math.abs((float) getField(track, "mLeftVolume") - 0.4f) < 1e-5f && (boolean) getField(clip(lib, 0), "available"));
		assertEquals(1f, (float) getField(track, "mRightVolume"), 0f);
		int stream = lib.playSound(lib.loadSound("beep.wav"), 1f, true, 0f);
		started(lib, 0, stream);
		// A negative pan lowers the right channel instead, and 0.5 drives the left to 0.
		lib.setSoundPan(stream, -0.2f);
		until(() -> Math.abs((float) getField(clip(lib, 0), "mRVolume") - 0.4f) < 1e-5f);
		assertEquals(1f, (float) getField(clip(lib, 0), "mLVolume"), 0f);
		lib.setSoundPan(stream, 0.5f);
		until(() -> (float) getField(clip(lib, 0), "mLVolume") == 0f);
	}

	@Test
	public void music() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		MyLib lib = start();
		AudioManager audio = (AudioManager) game.get().getSystemService(Context.AUDIO_SERVICE);
		// a file the player can't open leaves no player, nor the focus it asked for
		DataSource.setFileDescriptorTransform((fd, offset) -> "unsupported");
		ShadowMediaPlayer.addException(DataSource.toDataSource("unsupported"), new IOException());
		lib.playMusic("beep.wav");
		assertNull(getField(getField(lib, "mSoundMan"), "mMusicPlayer"));
		assertSame(getField(lib, "mSoundMan"), shadowOf(audio).getLastAbandonedAudioFocusListener());
		// Removing the transform lets the next playMusic open the asset normally.
		DataSource.reset();
		// A volume set before playing must carry over to the new player's left channel.
		lib.setMusicVolume(0.5f);
		lib.playMusic("beep.wav");
		MediaPlayer player = getField(getField(lib, "mSoundMan"), "mMusicPlayer");
		assertTrue(lib.isMusicPlaying());
		// Without a loop count the music loops.
		assertTrue(player.isLooping());
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);
		lib.pauseMusic();
		assertFalse(lib.isMusicPlaying());
		lib.resumeMusic();
		assertTrue(lib.isMusicPlaying());
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		// A transient loss pauses and a gain resumes; a full loss stops, abandons focus through
		// the same listener and drops the player.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(lib.isMusicPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(lib.isMusicPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(lib.isMusicPlaying());
		assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
		assertNull(getField(getField(lib, "mSoundMan"), "mMusicPlayer"));
	}

	@Test
	public void musicLoopsCountThenFinishesOnce() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		MyLib lib = start();
		// With 500 ms media and 600 ms of looper time per step, each step ends one pass. Playback
		// goes on after two passes and stops after the third, so a count of 2 plays the file three
		// times.
		lib.playMusic("beep.wav", 2);
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertTrue(lib.isMusicPlaying());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(lib.isMusicPlaying());
		assertTrue(EngineLog.await("sendMsgMusicFinished()"));
		// Extra looper time and a short sleep give a late duplicate message time to appear before
		// the count is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Thread.sleep(100);
		assertEquals(1, count("sendMsgMusicFinished()"));
	}

	/**
	 * Builds a second MyLib on the same activity and GL view from a hand-filled config: 8 sounds,
	 * 64 cached, 22050 Hz and the given asset location.
	 */
	private MyLib lib(String assetLocation) {
		HydraConfig config = new HydraConfig();
		config.context = config.activity = game.get();
		config.surface = getField(game.get(), "mView");
		config.APP_TAG = "libsuckies";
		config.audioMaxSounds = 8;
		config.audioCachedSounds = 64;
		config.audioSampleRate = 22050;
		config.audioAssetLocation = assetLocation;
		return new MyLib(config);
	}

	private static void put(ZipOutputStream zip, String name, byte[] data, boolean stored) throws Exception {
		ZipEntry entry = new ZipEntry(name);
		// A STORED entry must carry its size and CRC before putNextEntry, or ZipOutputStream
		// rejects it; deflated entries get these filled in as they are written.
		if (stored) {
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
		}
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}

	@Test
	public void soundsFromExpansionZip() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		start();
		byte[] wav;
		try (InputStream in = game.get().getAssets().open("beep.wav")) {
			wav = in.readAllBytes();
		}
		File file = new File(game.get().getCacheDir(), "main.obb");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// Entries sit under assets/ and are looked up by the name after that prefix.
			put(zip, "assets/readme.txt", "expansion".getBytes(), true);
			put(zip, "assets/zip.wav", wav, true);
			put(zip, "assets/packed.wav", wav, false);
		}
		MyLib lib = lib(file.getPath());
		try {
			assertEquals(1, lib.loadSound("zip.wav"));
			assertTrue(EngineLog.await("sendMsgSoundFinished(" + lib.playSound(1, 1f, false, 0f) + ")"));
			lib.playMusic("zip.wav", 0);
			assertTrue(lib.isMusicPlaying());
			// The deflated copy gives 0, and so does beep.wav, which is among the app's assets but
			// not in the zip.
			assertEquals(0, lib.loadSound("packed.wav"));
			assertEquals(0, lib.loadSound("beep.wav"));
		} finally {
			lib.quitSound();
		}
		// A path with no file behind it falls back to the app's assets, where beep.wav loads as 1.
		lib = lib(new File(game.get().getCacheDir(), "none.obb").getPath());
		try {
			assertEquals(1, lib.loadSound("beep.wav"));
		} finally {
			lib.quitSound();
		}
	}
}
