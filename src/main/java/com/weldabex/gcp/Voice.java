/*
 * Describes a voice by language code, name, gender and natural sample rate, but serializes only
 * the language code and name into the JSON part placed under the "voice" key of a request. sameAs
 * compares voices on those same two fields, so gender and rate never decide a match.
 */
package com.weldabex.gcp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A voice of the service; as the "voice" part of a synthesize request it gives its language code
 * and name.
 */
public class Voice implements JsonPart {
    private final String languageCode;
    private final String name;
    private final VoiceGender gender;
    private final int naturalSampleRateHertz;

    public Voice(String languageCode, String name) {
        // The two-argument form leaves the gender unspecified and the natural sample rate at 0.
        this(languageCode, name, VoiceGender.SSML_VOICE_GENDER_UNSPECIFIED, 0);
    }

    public Voice(String languageCode, String name, VoiceGender gender, int naturalSampleRateHertz) {
        this.languageCode = languageCode;
        this.name = name;
        this.gender = gender;
        this.naturalSampleRateHertz = naturalSampleRateHertz;
    }

    /**
     * Same language code and name.
     */
    public boolean sameAs(Voice v) {
        // Gender and sample rate are ignored. A null languageCode or name in this voice throws
        // NullPointerException, while nulls in v only make the match false.
        return v != null && languageCode.equals(v.languageCode) && name.equals(v.name);
    }

    @Override
    public String getJsonKey() {
        return "voice";
    }

    @Override
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("languageCode", languageCode);
            jo.put("name", name);
            return jo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
