package com.weldabex.gcp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "input" part of a synthesize request: the text to speak.
 */
class SynthesisInput implements JsonPart {
    private final String text;

    SynthesisInput(String text) {
        this.text = text;
    }

    @Override
    public String getJsonKey() {
        return "input";
    }

    @Override
    public JSONObject toJson() {
        // Null is returned only when put throws; the exception is printed, not passed on.
        try {
            return new JSONObject().put("text", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
