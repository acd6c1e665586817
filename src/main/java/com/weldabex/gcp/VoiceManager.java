/*
 * Lazily creates one shared manager that owns a WaveNetTts client and turns speak, file-synthesis
 * and silence requests into Utterance objects handed to that client. getInstance builds the
 * manager on first use, applies a default voice and LINEAR16 audio settings through configure, and
 * replaces the client if it has become null. listVoices runs on its own thread, fetches the voice
 * list over HTTP with the client's OkHttp client and parses it with Gson. It then calls the
 * callback with either a voice list and a null error, or a null list and an error message.
 */
package com.weldabex.gcp;

import android.speech.tts.UtteranceProgressListener;

import com.weldabex.utillib.Dialogs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoiceManager {
    private static VoiceManager instance;

    private WaveNetTts client;

    private VoiceManager(){
        // Assigning instance here means the static field is already set while getInstance goes on
        // to call configure.
        instance = this;
        client = new WaveNetTts();
    }

    public static VoiceManager getInstance(){
        if(instance == null){
            instance = new VoiceManager();
            // configure runs only when the manager is first created, selecting the en-US-Wavenet-C
            // voice when passed null.
            instance.configure(null);
        }

        // A client found null is replaced with a new one, but configure is not called again for
        // it.
        if(instance.client == null){
            instance.client = new WaveNetTts();
        }

        return instance;
    }

    public void speak(String text) {
        say(text, null);
    }

    /**
     * Writes the WAV of the text to the file; nothing plays.
     */
    public void synthesizeToFile(String text, String fileName) {
        say(text, fileName);
    }

    public void playSilence(long durationMs) {
        // Silence is an utterance with empty text, the given duration in milliseconds and no
        // output file.
        client.say(Utterance.create("", durationMs, null));
    }

    public void stop() {
        client.stop();
    }

    public void setListener(UtteranceProgressListener listener) {
        client.listener = listener;
    }

    private void say(String text, String outputFile) {
        // speak passes a null outputFile and synthesizeToFile passes a file name. The client's
        // voice and audioConfig are read at each call, so later voice changes apply to the next
        // utterance.
        client.say(Utterance.create(text, 0, outputFile,
                new SynthesisInput(text), client.voice, client.audioConfig));
    }

    public interface VoiceListCallback {
        void onVoicesLoaded(List<Voice> voices, String error);
    }

    private void configure(Voice selectedVoice)  {
        if (client == null) {
            return;
        }
        // With selectedVoice null, as from getInstance, the voice becomes language en-US with name
        // en-US-Wavenet-C.
        Voice defaultVoice = selectedVoice != null ? selectedVoice : new Voice("en-US", "en-US-Wavenet-C");
        client.setVoice(defaultVoice);

        AudioConfig audioConfig = new AudioConfig();
        audioConfig.setEncoding(AudioEncoding.LINEAR16);
        audioConfig.setSpeakingRate(1.0f);
        audioConfig.setPitch(0.0f);

        // The voice is applied before this step. The new audio settings reach the client only
        // through clearCache, not through a separate setter.
        client.clearCache(audioConfig);
    }

    /**
     * Returns at once. The callback is invoked on the background thread, not the caller's thread,
     * so UI work inside it must be posted to the main thread.
     */
    static void listVoices(String token, VoiceListCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(ApiKeys.getServiceUrl() + "voices");
                    // A null token falls back to ApiKeys.getApiKey() for the API key header.
                    requestBuilder.addHeader("X-Goog-Api-Key",token==null?ApiKeys.getApiKey():token);
                    Request request = requestBuilder.build();
                    List<Voice> voices;
                    String error;
                    // The request runs synchronously on this worker thread, using the shared
                    // manager's HTTP client.
                    Response resp = VoiceManager.getInstance().client.getHttpClient().newCall(request).execute();
                    if(!resp.isSuccessful()){
                        resp.close();
                        // A failed status becomes an IOException. For example, a 403 Forbidden
                        // reply reaches the catch block and is reported as "Error: 403 Forbidden".
                        throw new IOException(resp.code()+" "+resp.message());
                    }
                    JsonElement obj = JsonParser.parseString(resp.body().string());
                    resp.body().close();
                    // When the parsed reply lacks a usable voices array, an error string is logged
                    // and reported, and no list is built.
                    if(obj==null||obj.getAsJsonObject()==null||obj.getAsJsonObject().get("voices").getAsJsonArray()==null){
                        error = "Error in list voices: Get error json";
                        Dialogs.logError(error);
                        callback.onVoicesLoaded(null, error);
                        return;
                    }
                    JsonArray voicesJSON = obj.getAsJsonObject().get("voices").getAsJsonArray();
                    voices = new ArrayList<>();
                    for(int i = 0;i < voicesJSON.size();i++) {
                        JsonArray languages = voicesJSON.get(i).getAsJsonObject().get("languageCodes").getAsJsonArray();
                        // Only the first language code of each voice is kept.
                        if(languages.get(0)==null) continue;
                        // toString returns the quoted JSON text, so the quotes are stripped:
                        // "en-US" in quotes becomes en-US.
                        String lang = languages.get(0).toString().replace("\"", "");
                        String name = voicesJSON.get(i).getAsJsonObject().get("name").toString().replace("\"", "");
                        VoiceGender gender = VoiceGender.fromString(voicesJSON.get(i).getAsJsonObject().get("ssmlGender").toString().replace("\"", ""));
                        int samplerate = voicesJSON.get(i).getAsJsonObject().get("naturalSampleRateHertz").getAsInt();
                        Voice v = new Voice(lang, name, gender,samplerate);
                        voices.add(v);
                    }
                    callback.onVoicesLoaded(voices, null);
                }catch (Exception e) {
                    e.printStackTrace();
                    String error = "Error: "+ e.getMessage();
                    Dialogs.logError(error);
                    callback.onVoicesLoaded(null, error);
                }
            }
        }).start();
    }

}
