/*
 * Holds the audio settings of a synthesize request and writes them as the JSON object under the
 * key audioConfig; the defaults are LINEAR16 encoding, rate 1.0 and pitch 0.0, and each setter
 * returns this so calls can be chained.
 */
package com.weldabex.gcp;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioConfig implements JsonPart {
    private AudioEncoding encoding = AudioEncoding.LINEAR16;
    private float speakingRate = 1.0f;
    private float pitch = 0.0f;

    AudioConfig() {}

    @Override
    public String getJsonKey() {
        return "audioConfig";
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("audioEncoding", encoding.toString());
            jo.put("speakingRate", speakingRate);
            jo.put("pitch", pitch);
            return jo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public AudioConfig setEncoding(AudioEncoding enc) {
        encoding = enc;
        return this;
    }

    public AudioConfig setPitch(float p) {
        pitch = p;
        return this;
    }

    public AudioConfig setSpeakingRate(float r) {
        speakingRate = r;
        return this;
    }
}
