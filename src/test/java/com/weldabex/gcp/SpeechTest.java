/*
 * Tests speech through VoiceManager and WaveNetTts under Robolectric, with AudioTrack replaced by
 * the Speaker shadow so that played samples are recorded rather than heard. setUp resets Speaker
 * and starts a local server that accepts KEY, then commits that server's URL and KEY to the
 * preferences. It also drops the VoiceManager singleton and routes every listener callback into
 * the events queue as text. Tests read that queue in order with expect. Some swap in a fakeService
 * to hold or shape replies, or compare recorded samples and WAVE headers with what the listener
 * received.
 */
package com.weldabex.gcp;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.weldabex.utillib.AppUtil;
import com.weldabex.utillib.Base64Util;
import com.weldabex.utillib.Host;
import com.weldabex.utillib.UtilException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import standin.TextToSpeechServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechTest.Speaker.class)
public class SpeechTest {
    /** The speaker: keeps what is played; a test may hold the first write. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Every chunk written by any AudioTrack during a test, each one copied. The list is
         * synchronized because writes may come from other threads than the test's.
         */
        static final List<short[]> writes = Collections.synchronizedList(new ArrayList<>());
        /**
         * While release is set, each write counts entered down and then waits on release. Once the
         * test counts release down to zero, later writes pass straight through. Both fields are
         * volatile so the writing thread sees the latches the test installs.
         */
        static volatile CountDownLatch entered, release;

        @Implementation
        protected int write(short[] data, int offset, int size) {
            try {
                if (release != null) {
                    entered.countDown();
                    release.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Copies only the size samples starting at offset and reports all of them as written.
            short[] chunk = new short[size];
            System.arraycopy(data, offset, chunk, 0, size);
            writes.add(chunk);
            return size;
        }

        static int samples() {
            // Total number of samples written across all chunks.
            return writes.stream().mapToInt(w -> w.length).sum();
        }
    }

    private static final String KEY = "AIzaTestKeyForTheStandInService0123456789";
    /**
     * Listener callbacks as strings such as "start id" or "error id code", kept in arrival order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Bytes from the last onAudioAvailable, which the tests parse as a complete WAVE file.
     */
    private volatile byte[] lastAudio;
    private TextToSpeechServer server;
    private SharedPreferences prefs;
    private VoiceManager vm;

    @Before
    public void setUp() throws Exception {
        Speaker.writes.clear();
        Speaker.release = null;
        server = new TextToSpeechServer(KEY);
        prefs = AppUtil.getPrefs();
        prefs.edit().putString("GOOGLE_TTS_URL", server.url()).putString("GOOGLE_TTS_API_KEY", KEY).commit();
        // Clearing the static instance makes getInstance build a new VoiceManager, so no cache or
        // state carries over between tests.
        Host.setStatic(VoiceManager.class, "instance", null);
        vm = VoiceManager.getInstance();
        vm.setListener(new UtteranceProgressListener() {
            public void onStart(String id) { events.add("start " + id); }
            public void onDone(String id) { events.add("done " + id); }
            public void onError(String id) { events.add("error " + id); }
            // The two-argument onError appends the code, which the tests use to tell output errors
            // from network errors.
            public void onError(String id, int code) { events.add("error " + id + " " + code); }
            public void onStop(String id, boolean interrupted) { events.add("stop " + id); }
            public void onAudioAvailable(String id, byte[] audio) {
                lastAudio = audio;
                events.add("audio " + id);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void expect(String... expected) throws InterruptedException {
        // Each expected event must arrive in order within 30 seconds; a timeout yields null and
        // fails the assertion.
        for (String e : expected)
            assertEquals(e, events.poll(30, SECONDS));
    }

    private static Object field(Class<?> cls, Object owner, String name) throws ReflectiveOperationException {
        // Reads a private field by reflection.
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The download thread caches the audio after handing it to playback: waits until it has. */
    private static void cached(WaveNetTts tts) throws Exception {
        // waitFor polls, reading under the list's own lock, until the download thread has added an
        // entry.
        List<?> cache = (List<?>) field(WaveNetTts.class, tts, "cache");
        Host.waitFor(() -> {
            synchronized (cache) {
                return !cache.isEmpty();
            }
        });
    }

    private static WaveFmt header(byte[] wav) throws IOException {
        WaveFmt fmt = new WaveFmt();
        // Throws IOException if the bytes are not RIFF/WAVE or end before the data chunk.
        fmt.readHeader(new ByteArrayInputStream(wav));
        return fmt;
    }

    /** A server of the test's own: holds each reply until released, then answers 200 with the body. */
    private HttpServer fakeService(String body, CountDownLatch arrived, CountDownLatch hold, StringBuilder request) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            // Records the API key header and the request body, separated by one space, for the
            // test to inspect.
            request.append(ex.getRequestHeaders().getFirst("X-Goog-Api-Key")).append(' ')
                    .append(new String(ex.getRequestBody().readAllBytes()));
            arrived.countDown();
            try {
                // Blocks the reply until the test counts hold down; with a zero-count latch it
                // answers at once.
                hold.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // body.length() counts chars, which equals the bytes written because these bodies are
            // ASCII.
            ex.sendResponseHeaders(200, body.length());
            ex.getResponseBody().write(body.getBytes());
            ex.close();
        });
        s.start();
        // Points the app at this server, so the next request goes here instead of to the shared
        // one.
        prefs.edit().putString("GOOGLE_TTS_URL", "http://127.0.0.1:" + s.getAddress().getPort() + "/v1/").commit();
        return s;
    }

    @Test
    public void speakPlaysTheSynthesizedWavAndKeepsIt() throws Exception {
        vm.speak("hello there");
        // The listener sees the audio first, then start and done. The reply is 22050 Hz mono
        // 16-bit, so every 2 bytes after the 44-byte header form one sample, and all of them reach
        // the speaker.
        expect("audio hello there", "start hello there", "done hello there");
        WaveFmt fmt = header(lastAudio);
        assertEquals(22050, fmt.getSampleRate());
        assertEquals(1, fmt.getChannels());
        assertEquals(16, fmt.getBitsPerSample());
        // For a 44144-byte file, this gives (44144 - 44) / 2 = 22050 samples, one second of sound.
        int samples = (lastAudio.length - 44) / 2;
        assertEquals(samples, Speaker.samples());
        // The first played sample is rebuilt little-endian from bytes 44 and 45: the low byte is
        // masked to 0..255 and the high byte is shifted left by 8.
        assertEquals((short) (lastAudio[44] & 0xff | lastAudio[45] << 8), Speaker.writes.get(0)[0]);

        // Once the audio is cached, stopping the server shows that the repeat plays from the
        // cache: there is no audio event, and the sample total doubles.
        cached((WaveNetTts) field(VoiceManager.class, vm, "client"));
        server.stop();
        vm.speak("hello there");
        expect("start hello there", "done hello there");
        assertEquals(2 * samples, Speaker.samples());
    }

    @Test
    public void silenceHasTheFormatOfTheLastAudio() throws Exception {
        // With no audio yet there is no format to copy, so silence fails with ERROR_OUTPUT under
        // an empty utterance id and plays nothing.
        vm.playSilence(500);
        expect("start ", "error  " + TextToSpeech.ERROR_OUTPUT);
        assertEquals(0, Speaker.samples());

        vm.speak("one");
        expect("audio one", "start one", "done one");
        Speaker.writes.clear();
        vm.playSilence(500);
        expect("start ", "done ");
        // After "one" at 22050 Hz mono, 500 ms of silence is 22050 * 500 / 1000 = 11025 samples,
        // all of them zero.
        assertEquals(11025, Speaker.samples());
        for (short[] w : Speaker.writes)
            for (short s : w)
                assertEquals(0, s);
    }

    @Test
    public void synthesizeToFileWritesTheWavAndPlaysNothing() throws Exception {
        File out = File.createTempFile("speech", ".wav");
        // Synthesizing to a file writes exactly the bytes handed to onAudioAvailable and sends
        // nothing to the speaker.
        vm.synthesizeToFile("to a file", out.getPath());
        expect("audio to a file", "start to a file", "done to a file");
        try (FileInputStream in = new FileInputStream(out)) {
            assertArrayEquals(lastAudio, in.readAllBytes());
        }
        assertEquals(22050, header(lastAudio).getSampleRate());
        assertEquals(0, Speaker.samples());
    }

    @Test
    public void stopDuringDownloadPlaysNothing() throws Exception {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // Builds a 244-byte WAVE file, a 44-byte header over 200 data bytes, at 8000 Hz mono
        // 16-bit for the fake service to hold.
        new WaveFmt((short) 1, (short) 1, 8000, (short) 16, 200).writeHeader(wav);
        wav.write(new byte[200]);
        CountDownLatch arrived = new CountDownLatch(1), hold = new CountDownLatch(1);
        String body = "{\"audioContent\":\"" + Base64.getEncoder().encodeToString(wav.toByteArray()) + "\"}";
        HttpServer fake = fakeService(body, arrived, hold, new StringBuilder());
        vm.speak("stopped");
        // stop() arrives while the request is held at the server. After release the audio event
        // still comes, but neither start nor done follows.
        assertTrue(arrived.await(30, SECONDS));
        vm.stop();
        hold.countDown();
        expect("audio stopped");
        fake.stop(0);
        // Back on the shared server, the next utterance runs normally, and no late event from the
        // stopped one is left in the queue.
        prefs.edit().putString("GOOGLE_TTS_URL", server.url()).commit();
        vm.speak("next");
        expect("audio next", "start next", "done next");
        assertEquals(0, events.size());
    }

    @Test
    public void stopDuringPlaybackEndsIt() throws Exception {
        // The shadow now blocks inside the first write, so stop() lands mid-playback. After
        // release only that one chunk has been written, and the listener gets stop rather than
        // done.
        Speaker.entered = new CountDownLatch(1);
        Speaker.release = new CountDownLatch(1);
        vm.speak("a longer sentence that takes more than one buffer to play");
        assertTrue(Speaker.entered.await(30, SECONDS));
        vm.stop();
        Speaker.release.countDown();
        String id = "a longer sentence that takes more than one buffer to play";
        expect("audio " + id, "start " + id, "stop " + id);
        assertEquals(1, Speaker.writes.size());
    }

    @Test
    public void stopWhilePlayingIsNeverAnError() throws Exception {
        String id = "a sentence long enough to take several buffers to play";
        // Repeated 1000 times to catch races between stop() and the natural end of playback. Audio
        // events are skipped up to start, and the final event must be stop or done, never an
        // error.
        for (int n = 0; n < 1000; n++) {
            vm.speak(id);
            while (!events.poll(30, SECONDS).equals("start " + id)) { }
            vm.stop();
            String end = events.poll(30, SECONDS);
            assertTrue(end, end.equals("stop " + id) || end.equals("done " + id));
        }
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        StringBuilder request = new StringBuilder();
        // A zero-count latch lets the fake service answer at once. Its body is not valid base64,
        // which must surface as ERROR_OUTPUT.
        CountDownLatch open = new CountDownLatch(0);
        HttpServer fake = fakeService("{\"audioContent\":\"not base64!\"}", open, open, request);
        vm.speak("hi");
        expect("error hi " + TextToSpeech.ERROR_OUTPUT);
        fake.stop(0);
        // The recorded request begins with the API key header, then a space and the JSON body. The
        // body is compared as parsed JSON, so key order and spacing do not matter. With no voice
        // chosen, it carries en-US-Wavenet-C, rate 1 and pitch 0.
        assertEquals(KEY, request.substring(0, KEY.length()));
        assertEquals(JsonParser.parseString("{\"input\":{\"text\":\"hi\"},\"voice\":{\"languageCode\":\"en-US\","
                        + "\"name\":\"en-US-Wavenet-C\"},\"audioConfig\":{\"audioEncoding\":\"LINEAR16\",\"speakingRate\":1,\"pitch\":0}}"),
                JsonParser.parseString(request.substring(KEY.length() + 1)));

        // A key rejected by the server and a server that is down both give ERROR_NETWORK, and
        // nothing is played.
        prefs.edit().putString("GOOGLE_TTS_URL", server.url()).putString("GOOGLE_TTS_API_KEY", "wrong").commit();
        vm.speak("hi");
        expect("error hi " + TextToSpeech.ERROR_NETWORK);
        server.stop();
        vm.speak("hi");
        expect("error hi " + TextToSpeech.ERROR_NETWORK);
        assertEquals(0, Speaker.samples());
    }

    @Test
    public void aVoiceChangeClearsTheCache() throws Exception {
        // Uses WaveNetTts directly with its own listener. Every utterance carries the first voice
        // object; what changes is the voice set on tts. Setting an equal voice, with the same
        // language code and name, keeps the cache, so the repeat gives done without audio. Setting
        // a different one empties the cache, so the text is downloaded again.
        WaveNetTts tts = new WaveNetTts();
        tts.listener = new UtteranceProgressListener() {
            public void onStart(String id) { }
            public void onDone(String id) { events.add("done " + id); }
            public void onError(String id) { }
            public void onAudioAvailable(String id, byte[] audio) { events.add("audio " + id); }
        };
        tts.setVoice(new Voice("en-US", "a"));
        tts.clearCache(new AudioConfig().setSpeakingRate(1.5f).setPitch(-2f));
        Voice voice = tts.voice;
        tts.say(Utterance.create("v", 0, null, new SynthesisInput("v"), voice, tts.audioConfig));
        expect("audio v", "done v");
        cached(tts);
        tts.setVoice(new Voice("en-US", "a"));
        tts.say(Utterance.create("v", 0, null, new SynthesisInput("v"), voice, tts.audioConfig));
        expect("done v");
        tts.setVoice(new Voice("en-GB", "b"));
        tts.say(Utterance.create("v", 0, null, new SynthesisInput("v"), voice, tts.audioConfig));
        expect("audio v", "done v");
    }

    @Test
    public void wavHeaderBase64AndGenderRules() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 2-channel 24000 Hz 16-bit header written and read back must be exactly 44 bytes and
        // keep its fields.
        new WaveFmt((short) 1, (short) 2, 24000, (short) 16, 96).writeHeader(out);
        byte[] wav = out.toByteArray();
        assertEquals(44, wav.length);
        WaveFmt fmt = header(wav);
        assertEquals(24000, fmt.getSampleRate());
        assertEquals(2, fmt.getChannels());
        assertEquals(16, fmt.getBitsPerSample());
        // Changing byte 8, the first byte of the WAVE id, must be rejected. A 20-byte zero array
        // also throws, because it already fails the id check at offset 0.
        wav[8] = 'X';
        try {
            header(wav);
            throw new AssertionError("not a WAVE header");
        } catch (IOException expected) {
        }
        try {
            header(new byte[20]);
            throw new AssertionError("cut short");
        } catch (IOException expected) {
        }

        // "AQID" decodes to bytes 1, 2 and 3, while input with a space and "!" must raise
        // UtilException.
        assertArrayEquals(new byte[] {1, 2, 3}, Base64Util.decode("AQID"));
        try {
            Base64Util.decode("not base64!");
            throw new AssertionError("bad base64");
        } catch (UtilException expected) {
        }

        // Lowercase "female" maps to NONE, so fromString matches names case-sensitively.
        assertEquals(VoiceGender.FEMALE, VoiceGender.fromString("FEMALE"));
        assertEquals(VoiceGender.NONE, VoiceGender.fromString("female"));
    }
}
