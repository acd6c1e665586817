/*
 * Each piece of a request body: Utterance.toString nests toJson under getJsonKey.
 */
package com.weldabex.gcp;

import org.json.JSONObject;

public interface JsonPart {
    String getJsonKey();
    JSONObject toJson();
}
