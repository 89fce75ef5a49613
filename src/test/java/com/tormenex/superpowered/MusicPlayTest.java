/*
 * Drives MusicPlay's static calls against generated WAV files and checks three kinds of result:
 * the values the calls return, the callback lines that the UnityPlayer stub prints to standard
 * output (which setUp redirects into sent), and the float samples that reach the file named by
 * AUDIO_OUTPUT_FILE. Each test starts with SetContext, then InitAudio on an emptied output file,
 * and ends with onSuperpoweredDestroy. Loading runs in the background, so load polls until the
 * result leaves -1, and most other checks wait through waitFor instead of asserting at once.
 */
package com.tormenex.superpowered;

import static com.tormenex.superpowered.MusicPlay.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.*;

// The jobs through MusicPlay's static calls, as the game makes them.
@RunWith(RobolectricTestRunner.class)
public class MusicPlayTest {
	Application app = RuntimeEnvironment.getApplication();
	ByteArrayOutputStream sent = new ByteArrayOutputStream();
	static File output = new File(System.getenv("AUDIO_OUTPUT_FILE"));

	@Before
	public void setUp() {
		// Autoflush makes each printed callback visible to sent(code) at once; the redirect must
		// come before InitAudio so no line is missed.
		System.setOut(new PrintStream(sent, true));
		SetContext(app);
		output.delete(); // InitAudio starts the output's file anew
		InitAudio();
	}

	@After
	public void tearDown() {
		onSuperpoweredDestroy();
	}

	// A mono 16-bit WAV at 44100 Hz; wave gives each frame's sample.
	static File wav(double seconds, IntToDoubleFunction wave) throws IOException {
		int frames = (int)(seconds * 44100);
		ByteBuffer data = ByteBuffer.allocate(44 + 2 * frames).order(ByteOrder.LITTLE_ENDIAN);
		// WAV header per the RIFF standard: each int packs two little-endian shorts, so 0x10001
		// gives PCM format and 1 channel, and 0x100002 gives a block align of 2 bytes and 16 bits;
		// 88200 is 44100 frames times 2 bytes.
		data.put("RIFF".getBytes()).putInt(36 + 2 * frames).put("WAVEfmt ".getBytes()).putInt(16).putInt(0x10001)
			.putInt(44100).putInt(88200).putInt(0x100002).put("data".getBytes()).putInt(2 * frames);
		// wave should stay within -1..1, since larger values wrap when cast to short.
		for (int i = 0; i < frames; i++) data.putShort((short)(wave.applyAsDouble(i) * 32767));
		return Files.write(Files.createTempFile("track", ".wav"), data.array()).toFile();
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 10 ms for at most 1000 tries, about 10 s, then fails through the assertion
		// if the condition never held.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	static int load(Object path, boolean isPlay, boolean autoplay) throws Exception {
		onSuperpoweredLoadMusic(path.toString(), isPlay, autoplay);
		// A result of -1 means the load is still pending; the tests then expect 0 for a loaded
		// track and 1 for a failed one.
		waitFor(() -> onSuperpoweredLoadMusicResult() != -1);
		return onSuperpoweredLoadMusicResult();
	}

	boolean sent(int code) {
		// The stub prints "UnitySendMessage SuperpoweredSDK.onLoadMusicCallBack(code)"; the tests
		// use 0 for loaded, 1 for failed and 2 for end of track.
		return sent.toString().contains("SuperpoweredSDK.onLoadMusicCallBack(" + code + ")");
	}

	// How much the left channel rises from frame to frame (the median) in the second buffer that
	// the output gets after the call.
	static float step() throws Exception {
		// The file holds stereo floats, 8 bytes a frame, so length/8*2 is the float index of the
		// next left sample, and 1024 floats skip one 512-frame buffer; for 80000 bytes that is
		// 10000*2+1024 = 21024.
		int start = (int)output.length() / 8 * 2 + 1024;
		// Waits for 512 more frames (4096 bytes) past start, 21024*4+4096 = 88192 bytes in the
		// example.
		waitFor(() -> output.length() >= start * 4 + 4096);
		FloatBuffer data = ByteBuffer.wrap(Files.readAllBytes(output.toPath())).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		float[] steps = new float[511];
		for (int i = 0; i < 511; i++) steps[i] = data.get(start + 2 * i + 2) - data.get(start + 2 * i);
		Arrays.sort(steps);
		// The median of the 511 differences ignores the few jumps where the saw wraps from 0.999
		// back to 0.
		return steps[255];
	}

	@Test
	public void storageDirs() {
		assertTrue(app.getExternalFilesDir(null).getPath().startsWith(onSuperpoweredSDCardDir()));
	}

	@Test
	public void deviceCountry() {
		var telephony = shadowOf(app.getSystemService(TelephonyManager.class));
		telephony.setSimCountryIso("fr");
		telephony.setNetworkCountryIso("de");
		assertEquals("fr", GetDeviceCountry());
		// The SIM's country wins over the network's, and "US" is the fallback once both are empty.
		telephony.setSimCountryIso("");
		assertEquals("de", GetDeviceCountry());
		telephony.setNetworkCountryIso("");
		assertEquals("US", GetDeviceCountry());
	}

	@Test
	public void loadAndPlay() throws Exception {
		assertEquals(0, load(wav(1, i -> 0.1), true, false));
		waitFor(() -> sent(0));
		assertEquals(1, onSuperpoweredGetDuration(), 0.001);
		// Duration is in seconds, while the current length is in milliseconds.
		assertEquals(1000, onSuperpoweredGetCurrentLength());
		waitFor(() -> onSuperpoweredGetPosition() > 0);
		assertEquals(1, load("/missing.wav", true, false));
		waitFor(() -> sent(1));
	}

	@Test
	public void endOfTrack() throws Exception {
		File file = wav(0.1, i -> 0.1);
		load(file, true, false);
		waitFor(() -> sent(2));
		assertFalse(onSuperpoweredIsPlaying());
		assertEquals(0.1, onSuperpoweredGetPosition(), 0.001);
		load(file, true, true);
		// Clears the first run's end callback so that the wait only succeeds on a new one.
		sent.reset();
		waitFor(() -> sent(2));
		// With the third argument true, the track still reports playing after its end callback.
		assertTrue(onSuperpoweredIsPlaying());
	}

	@Test
	public void playAndPause() throws Exception {
		load(wav(2, i -> 0.1), false, false);
		assertFalse(onSuperpoweredIsPlaying());
		onSuperpoweredPlay();
		waitFor(() -> onSuperpoweredGetPosition() > 0);
		onSuperpoweredPause();
		float position = onSuperpoweredGetPosition();
		Thread.sleep(100);
		assertEquals(position, onSuperpoweredGetPosition(), 0);
		onSuperpoweredPlayPause();
		assertTrue(onSuperpoweredIsPlaying());
		onSuperpoweredPlayPause();
		assertFalse(onSuperpoweredIsPlaying());
	}

	@Test
	public void setPosition() throws Exception {
		load(wav(2, i -> 0.1), false, false);
		onSuperpoweredSetPosition(1.5f, true, false);
		// With false the value is an offset: 1.5 set absolutely, then -1, gives 0.5.
		onSuperpoweredSetPosition(-1, false, false);
		assertEquals(0.5, onSuperpoweredGetPosition(), 0.001);
		onSuperpoweredSetPosition(9, false, false);
		// Offsets clamp to the track, here 0.5+9 to its 2 s length and below to 0.
		assertEquals(2, onSuperpoweredGetPosition(), 0.001);
		onSuperpoweredSetPosition(1, true, true);
		assertTrue(onSuperpoweredIsPlaying());
		assertEquals(1, onSuperpoweredGetPosition(), 0.05);
		onSuperpoweredSetPosition(-9, false, false);
		assertEquals(0, onSuperpoweredGetPosition(), 0);
	}

	@Test
	public void speedAndVolume() throws Exception {
		// A saw rising by 0.001 a frame, played at speed 2, then at volume 0.5 too, then at volume 0.
		load(wav(1, i -> i % 1000 / 1000.0), true, true);
		onSuperpoweredSetSpeed(2);
		// Each output frame advances two source frames at speed 2, so 0.001 becomes 0.002, and
		// volume 0.5 halves it.
		assertEquals(0.002, step(), 0.0001);
		onSuperpoweredSetVolume(0.5f);
		assertEquals(0.001, step(), 0.0001);
		onSuperpoweredSetVolume(0);
		assertEquals(0, step(), 0);
	}

	@Test
	public void backgroundAndDestroy() throws Exception {
		load(wav(2, i -> 0.1), true, false);
		onSuperpoweredBackground();
		float position = onSuperpoweredGetPosition();
		Thread.sleep(100);
		assertEquals(position, onSuperpoweredGetPosition(), 0);
		onSuperpoweredForeground();
		waitFor(() -> onSuperpoweredGetPosition() > position);
		// tearDown destroys again afterwards, so a second destroy must be tolerated.
		onSuperpoweredDestroy();
		assertFalse(onSuperpoweredIsPlaying());
		assertEquals(0, onSuperpoweredGetDuration(), 0);
		InitAudio();
		assertEquals(0, load(wav(1, i -> 0.1), true, false));
		waitFor(() -> onSuperpoweredGetPosition() > 0);
	}

	@Test
	public void stream() throws Exception {
		byte[] track = Files.readAllBytes(wav(1, i -> 0.1).toPath());
		// Port 0 lets the system pick a free port, read back when building the url.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/track.wav", exchange -> {
			exchange.sendResponseHeaders(200, track.length);
			exchange.getResponseBody().write(track);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort();
		assertEquals(0, load(url + "/track.wav", true, false));
		assertEquals(1, onSuperpoweredGetDuration(), 0.001);
		// A streamed track leaves its download in the app's cache directory.
		assertTrue(app.getCacheDir().list().length > 0);
		// No context handles /missing.wav, so the server answers 404 and the load reports 1.
		assertEquals(1, load(url + "/missing.wav", true, false));
		server.stop(0);
	}

	@Test
	public void bpm() throws Exception {
		// clicks at 120 beats per minute from 0.3 s on
		File clicks = wav(12, i -> i >= 13230 && (i - 13230) % 22050 < 900 ? Math.sin(i / 7.0) : 0);
		String[] bpm = onSuperpoweredGetBPM(clicks.getPath()).split("\\|");
		assertEquals(120, Float.parseFloat(bpm[0]), 5);
		assertEquals(0.3, Float.parseFloat(bpm[1]), 0.05);
		// The result is "bpm|first beat in seconds", and a file that isn't audio gives zeros.
		assertEquals("0.0|0.0", onSuperpoweredGetBPM("pom.xml"));
	}
}
