/*
 * Turns utterances into speech by posting their JSON request to the text-to-speech service and
 * then either playing the returned WAV audio through an AudioTrack or writing it to a file. say()
 * first checks a small cache and otherwise queues a download on one handler thread.
 * downloadSpeech() decodes the audio and passes the utterance to a second thread, where
 * playAudio() streams it, so one utterance can download while another plays. The two slots record
 * what each thread holds, so that stop(), called from the caller's thread, can flag those
 * utterances, drop queued messages and release the track.
 */
package com.weldabex.gcp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.weldabex.utillib.Base64Util;
import com.weldabex.utillib.Dialogs;
import com.weldabex.utillib.UtilException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;

class WaveNetTts {
    /**
     * Gets start, done, stop, error and audio-available events; each call site checks it for null,
     * so it may stay unset.
     */
    UtteranceProgressListener listener = null;

    /**
     * The most recently downloaded utterances, at most three and oldest first. say() matches
     * entries by their request JSON, and the list is emptied whenever the voice or audio config
     * changes.
     */
    private final ArrayList<Utterance> cache = new ArrayList<>();

    private final Handler downloadHandler;
    private final Handler speakHandler;

    // Holds the utterance currently handled by the download or the play thread
    private static class Slot {
        Utterance utterance = null;
    }

    private final Slot downloadSlot = new Slot();
    private final Slot playSlot = new Slot();
    Voice voice;
    AudioConfig audioConfig;
    /**
     * Format of the last audio played, as read from its WAV header. buildSilence() uses it so that
     * a silence matches that format, and it builds nothing while the rate is still zero.
     */
    private int sampleRate = 0;
    private short channels;
    private short bitsPerSample;
    private AudioTrack audioTrack = null;
    private final OkHttpClient httpClient = new OkHttpClient();

    WaveNetTts() {
        // Downloads run one at a time on this thread; message code 11 carries the utterance.
        HandlerThread dlHandlerThread = new HandlerThread("TtsDlThread");
        dlHandlerThread.start();
        downloadHandler = new Handler(dlHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                    case 11:
                        downloadSpeech((Utterance) inputMessage.obj);
                        break;
                }
            }
        };

        // Playback has its own thread and code 12, so one utterance can play while the next
        // downloads, and each queue keeps its order.
        HandlerThread speakHandlerThread = new HandlerThread("TtsSpeakThread");
        speakHandlerThread.start();
        speakHandler = new Handler(speakHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                    case 12:
                        playAudio((Utterance) inputMessage.obj);
                        break;
                }
            }
        };
    }

    private void downloadSpeech(final Utterance utterance) {
        if (utterance == null) {
            return;
        }
        // A silence needs no request, so it goes straight to the play thread, where its audio is
        // built.
        if (utterance.getDuration() > 0) {
            speakHandler.sendMessage(Message.obtain(speakHandler, 12, utterance));
            return;
        }

        // Recorded so that stop() can flag this utterance while its request is in flight.
        synchronized (downloadSlot) {
            downloadSlot.utterance = utterance;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), utterance.toString());

        Request.Builder builder = new Request.Builder();
        builder.url(ApiKeys.getServiceUrl() + "text:synthesize");
        builder.addHeader("X-Goog-Api-Key", ApiKeys.getApiKey());
        builder.addHeader("Content-Type", "application/json; charset=utf-8");
        builder.post(body);
        Request request = builder.build();

        try {
            // execute() blocks this download thread until a response arrives or an IOException is
            // thrown.
            Response response = getHttpClient().newCall(request).execute();
            if (response != null) {
                if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                    String jsonResponse = response.body().string();
                    response.body().close();

                    try {
                        JsonObject jo = JsonParser.parseString(jsonResponse).getAsJsonObject();
                        if (jo != null) {
                            String encAudio = jo.get("audioContent").toString();
                            // strip the surrounding quotes of the JSON string
                            byte[] audioDat = Base64Util.decode(encAudio.substring(1, encAudio.length() - 1));
                            // onAudioAvailable exists only from API level 24 on.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && listener != null)
                                listener.onAudioAvailable(utterance.getText(), audioDat);

                            utterance.setAudio(audioDat);
                            utterance.completedAt = System.currentTimeMillis();
                            // If stop() flagged the utterance during the request, it is not played
                            // and its flag is reset. Its audio is still cached, so a repeat of the
                            // same request needs no download.
                            if (!utterance.stopped) {
                                speakHandler.sendMessage(Message.obtain(speakHandler, 12, utterance));
                            } else {
                                utterance.stopped = false;
                            }
                            // Example: with three entries cached, the oldest is removed before the
                            // add, so the cache stays at three.
                            synchronized (cache) {
                                if (cache.size() > 2)
                                    cache.remove(0);
                                cache.add(utterance);
                            }
                        }
                        synchronized (downloadSlot) {
                            downloadSlot.utterance = null;
                        }
                    } catch (UtilException e2) {
                        Dialogs.logError("Exception in Base64.decode(): ", e2);
                        e2.printStackTrace();
                        if (listener != null)
                            listener.onError(utterance.getText(), TextToSpeech.ERROR_OUTPUT);
                    } catch (JsonParseException e3) {
                        Dialogs.logError("Exception in JsonParser.parseString(): ", e3);
                        e3.printStackTrace();
                        if (listener != null)
                            listener.onError(utterance.getText(), TextToSpeech.ERROR_OUTPUT);
                    } catch (IllegalStateException e3) {
                        Dialogs.logError("Exception in getAsJsonObject(): ", e3);
                        e3.printStackTrace();
                        if (listener != null)
                            listener.onError(utterance.getText(), TextToSpeech.ERROR_OUTPUT);
                    }
                } else {
                    // Any status other than 200, or a missing body, ends here. A network error is
                    // reported only if the utterance was not stopped.
                    Dialogs.logError("GCPTTS downloadSpeech() onResponse code = " + response.code());
                    response.close();
                    synchronized (downloadSlot) {
                        downloadSlot.utterance = null;
                    }
                    if (!utterance.stopped && listener != null)
                        listener.onError(utterance.getText(), TextToSpeech.ERROR_NETWORK);
                }
            }
        } catch (IOException ioex) {
            // A failed call or a failed body read clears the slot and reports a network error even
            // when the utterance was stopped.
            synchronized (downloadSlot) {
                downloadSlot.utterance = null;
            }

            if (listener != null)
                listener.onError(utterance.getText(), TextToSpeech.ERROR_NETWORK);

            Dialogs.logError("onFailure error : " + ioex.getMessage());
            ioex.printStackTrace();
        }
    }

    OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * The old entries were made with the old settings. The config is swapped under the same lock
     * that say() holds while matching.
     */
    void clearCache(AudioConfig cfg) {
        synchronized (cache) {
            cache.clear();
            audioConfig = cfg;
        }
    }

    /**
     * A cached utterance with the same request is played again without a download; any other is
     * queued for download.
     */
    void say(Utterance utterance) {
        // The lock keeps the download thread from adding or removing entries during the scan. A
        // match shares the cached audio array instead of downloading again.
        synchronized (cache) {
            for (Utterance cached : cache) {
                if (cached.toString().equals(utterance.toString())) {
                    utterance.setAudio(cached.getAudio());
                    speakHandler.sendMessage(Message.obtain(speakHandler, 12, utterance));
                    return;
                }
            }
        }
        // A null utterance is queued too; downloadSpeech ignores it.
        downloadHandler.sendMessage(Message.obtain(downloadHandler, 11, utterance));
    }

    /**
     * Builds a WAV buffer of zero bytes lasting ms milliseconds in the last played format, with
     * format code 1 in the header. Example: at 24000 Hz, mono and 16 bits, 500 ms gives 12000
     * samples and 24000 data bytes after the header.
     */
    private byte[] buildSilence(long ms) {
        if (sampleRate == 0)
            return new byte[0];

        // Multiplying before dividing keeps short durations from rounding to zero samples.
        long samples = (sampleRate * ms / 1000);
        int sz = (int)(samples * channels * (bitsPerSample /8));
        WaveFmt tmpWaf =  new WaveFmt((short) 1, channels, sampleRate, bitsPerSample, sz);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            tmpWaf.writeHeader(baos);
            for (; sz > 0; --sz)
                baos.write(0);
        } catch (IOException ex) {
            // on failure, give back as much as was written
        }
        return baos.toByteArray();
    }

    private void playAudio(Utterance utterance) {
        byte[] audio;
        WaveFmt waf = new WaveFmt();

        if (utterance == null)
            return;
        // The slot is set before the stopped check so that stop() can see what this thread holds.
        // An utterance stopped while it waited in the queue is dropped, and its flag is reset.
        synchronized (playSlot) {
            playSlot.utterance = utterance;
            if (utterance.stopped) {
                utterance.stopped = false;
                return;
            }
        }
        audio = utterance.getAudio();
        if (listener != null)
            listener.onStart(utterance.getText());
        // For a silence, the built buffer replaces any audio, after the listener has already been
        // told the utterance started.
        if (utterance.getDuration() > 0)
            audio = buildSilence(utterance.getDuration());

        if (audio != null) {
            int totalBytes = audio.length;
            int errorCode = 0;
            // With no output file the audio is played. Otherwise the whole buffer, header
            // included, is written to the file unchanged.
            if (utterance.getOutputFile() == null) {
                InputStream audioStream = new ByteArrayInputStream(audio, 0, totalBytes);
                try {
                    waf.readHeader(audioStream);
                    // These fields persist, so that later silences are built in the format of this
                    // audio.
                    sampleRate = waf.getSampleRate();
                    bitsPerSample = waf.getBitsPerSample();
                    channels = waf.getChannels();
                    waf.setDataSize(totalBytes);

                    int channelConfig;
                    switch (channels) {
                        case 1:
                            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                            break;
                        case 2:
                            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                            break;
                        default:
                            channelConfig = 0;
                            // Other channel counts are logged and go on with a config of 0.
                            Dialogs.logError("WaveNetTts playAudio(): invalid number of channels: ", waf.getChannels());
                    }

                    int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                    // Example of the fallback: a rate of 24000 gives a buffer size of 48000.
                    if (bufferSize == AudioTrack.ERROR || bufferSize == AudioTrack.ERROR_BAD_VALUE) {
                        // fall back when the minimum buffer size is not available
                        bufferSize = sampleRate * 2;
                    }

                    if (bufferSize <= 0)
                        return;
                    int maxTries = 2;
                    AudioTrack track;
                    // A track that fails to start is released and recreated once; the second
                    // failure propagates to the outer catch as ERROR_OUTPUT. The field is read once
                    // into track, as stop() may release and null it from the caller's thread.
                    for (int c = 0; ; c++) {
                        track = audioTrack;
                        if (track == null)
                            audioTrack = track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
                        try {
                            track.play();
                            break;
                        } catch (IllegalStateException e) {
                            if (c >= maxTries - 1)
                                throw e;
                        }
                        try {
                            track.stop();
                            track.flush();
                            track.release();
                        } catch (Exception e) { }
                        audioTrack = null;
                    }

                    short[] sArray = new short[bufferSize];
                    // Bytes are twice the shorts because samples are 16-bit little-endian.
                    byte[] buffer = new byte[bufferSize * 2];

                    // The loop ends at the end of the stream, or once stop() has flagged the
                    // utterance, which is checked once per buffer.
                    int i = audioStream.read(buffer);
                    while (i > 0 && !utterance.stopped) {
                        // Example: reading 1000 bytes converts to 500 shorts and writes them. An
                        // odd trailing byte is dropped by i/2.
                        ShortBuffer sBuff = ByteBuffer.wrap(buffer, 0, i).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                        sBuff.get(sArray, 0, i/2); // bit-converting from the buffer into shorts.
                        track.write(sArray, 0, i/2);
                        i = audioStream.read(buffer);
                    }

                } catch (Exception ex) {
                    // Header, track-creation and second play() failures all end here as
                    // ERROR_OUTPUT.
                    Dialogs.logError("Exception in WaveNetTts.say(): ", ex);
                    ex.printStackTrace();
                    errorCode = TextToSpeech.ERROR_OUTPUT;
                }
            } else {
                try (FileOutputStream out = new FileOutputStream(utterance.getOutputFile())) {
                    out.write(audio, 0, totalBytes);
                } catch (IOException ex) {
                    Dialogs.logError("Exception writing WAF file: ", ex);
                    ex.printStackTrace();
                    // A failed file write also stops all pending work and the track.
                    stop();
                    errorCode = TextToSpeech.ERROR_OUTPUT;
                }
            }
            // An error outranks a stop, and a stop outranks completion, so only one of these is
            // reported.
            if (errorCode != 0) {
                if (listener != null)
                    listener.onError(utterance.getText(), errorCode);
            } else if (utterance.stopped) {
                utterance.stopped = false;
                // onStop(String, boolean) exists only from API level 23 on.
                if (listener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    listener.onStop(utterance.getText(), true);
            } else {
                if (listener != null)
                    listener.onDone(utterance.getText());
            }
        }

        // Cleared so that a later stop() does not flag an utterance that has already finished.
        synchronized (playSlot) {
            playSlot.utterance = null;
        }
    }

    /**
     * Swaps the voice and empties the cache only when sameAs says the voice differs. The first
     * call, when no voice is set, always sets it.
     */
    void setVoice(Voice newVoice) {
        if (voice == null || !voice.sameAs(newVoice))
            synchronized (cache) {
                cache.clear();
                this.voice = newVoice;
            }
    }

    /**
     * Runs on the caller's thread. It flags the utterance in each slot so the worker threads skip
     * or end it, drops queued messages on both threads, and releases the track so that the next
     * playback builds a new one. Holding each slot's lock keeps a worker from setting that slot
     * partway through. A playAudio already running is not interrupted by the message removal; it
     * ends when it next checks the flag.
     */
    void stop() {
        synchronized (downloadSlot) {
            if (downloadSlot.utterance != null)
                downloadSlot.utterance.stopped = true;

            downloadHandler.removeCallbacksAndMessages(null); // remove all scheduled messages
        }

        synchronized (playSlot) {
            speakHandler.removeCallbacksAndMessages(null); // remove all scheduled messages
            if (playSlot.utterance != null)
                playSlot.utterance.stopped = true;
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.flush();
                audioTrack.release();
                audioTrack = null;
            }
        }
    }
}
