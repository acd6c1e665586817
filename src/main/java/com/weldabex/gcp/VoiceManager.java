package com.weldabex.gcp;

import com.weldabex.utillib.Dialogs;

import d.e0;
import d.g0;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton; the constructor and getInstance both set instance, and getInstance also
 * restores client if it was cleared.
 */
public class VoiceManager {
    private static VoiceManager instance;

    private WaveNetTts client;

    private VoiceManager(){
        this.instance = this;
        client = new WaveNetTts();
    }

    public static VoiceManager getInstance(){
        if(instance == null){
            instance = new VoiceManager();
            // Runs once, when the singleton is first created, so the default voice and audio
            // settings are applied before first use.
            instance.configure(null);
        }

        if(instance.client == null){
            instance.client = new WaveNetTts();
        }

        return instance;
    }

    public interface VoiceListCallback {
        void onVoicesLoaded(List<Voice> voices, String error);
    }

    private void configure(Voice selectedVoice)  {
        if (client == null) {
            return;
        }
        // A null argument falls back to the en-US "en-US-Wavenet-C" voice.
        Voice defaultVoice = selectedVoice != null ? selectedVoice : new Voice("en-US", "en-US-Wavenet-C");
        client.setVoice(defaultVoice);

        AudioConfig audioConfig = new AudioConfig();
        audioConfig.setEncoding(AudioEncoding.LINEAR16);
        audioConfig.setSpeakingRate(1.0f);
        audioConfig.setPitch(0.0f);

        // The cache is cleared against 16-bit linear PCM at normal rate (1.0) and neutral pitch
        // (0.0).
        client.clearCache(audioConfig);
    }

    /**
     * Runs on a new thread, so the callback is invoked off the calling thread, and exactly once:
     * either with a list and null error, or with null and an error message.
     */
    static void listVoices(String token, VoiceListCallback callback){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    e0.a_2 requestBuilder = new e0.a_2();
                    requestBuilder.h("https://texttospeech.googleapis.com/v1/voices");
                    // A null token falls back to the key from ApiKeys.
                    requestBuilder.a("X-Goog-Api-Key",token==null?ApiKeys.getApiKey():token);
                    e0 request = requestBuilder.b();
                    List<Voice> voices;
                    String error;
                    g0 resp = VoiceManager.getInstance().client.getHttpClient().q(request).t();
                    if(!resp.L()){
                        // A non-success response becomes an IOException, so it reaches the catch
                        // below and is reported through the callback.
                        throw new IOException(resp.G()+" "+resp.M());
                    }
                    b.c.c.b_2 obj = ((b.c.c.g) null).c(resp.t().L());
                    resp.t().close();
                    if(obj==null||obj.c()==null||obj.c().k("voices").b()==null){
                        error = "Error in list voices: Get error json";
                        Dialogs.logError(error);
                        callback.onVoicesLoaded(null, error);
                        return;
                    }
                    b.c.c.a_2 voicesJSON = obj.c().k("voices").b();
                    voices = new ArrayList<>();
                    for(int i = 0;i < voicesJSON.size();i++) {
                        b.c.c.a_2 languages = voicesJSON.j(i).c().k("languageCodes").b();
                        // Voices with no first language code are skipped; only the first code is
                        // kept.
                        if(languages.j(0)==null) continue;
                        // toString on a JSON element keeps its quotes, so they are stripped here.
                        String lang = languages.j(0).toString().replace("\"", "");
                        String name = voicesJSON.j(i).c().k("name").toString().replace("\"", "");
                        VoiceGender gender = VoiceGender.fromString(voicesJSON.j(i).c().k("ssmlGender").toString().replace("\"", ""));
                        int samplerate = voicesJSON.j(i).c().k("naturalSampleRateHertz").a();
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
