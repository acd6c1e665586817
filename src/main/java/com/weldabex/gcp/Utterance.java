package com.weldabex.gcp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request unit: its JSON parts form the synthesize body, and a positive duration instead means
 * silence of that length.
 */
public class Utterance {

    private List<JsonPart> parts = new ArrayList<>();

    private byte[] audio = null;
    private String text = "";
    private long durationMs = 0;
    private String outputFile = null;

    /**
     * Set by stop(); whichever thread sees it first clears it again.
     */
    boolean stopped = false; // set when the utterance has been stopped
    long completedAt;   // time the audio download finished

    private Utterance() { }

    /**
     * The parts make the synthesize body; a positive duration makes a silence of that length, and
     * an output file takes the audio instead of the speaker.
     */
    static Utterance create(String text, long durationMs, String outputFile, JsonPart... parts) {
        Utterance u = new Utterance();
        u.text = text;
        u.durationMs = durationMs;
        u.outputFile = outputFile;
        u.parts.addAll(Arrays.asList(parts));
        return u;
    }

    byte[] getAudio() { return audio; }

    public long getDuration() {
        return durationMs;
    }

    public String getText() { return text; }
    String getOutputFile() { return outputFile; }
    void setAudio(byte[] a) { audio = a; }

    @Override
    public String toString() {
        // With no parts the request body is empty.
        if (parts.size() == 0) return "";
        JSONObject jo = new JSONObject();
        try {
            for (JsonPart p: parts) {
                jo.put(p.getJsonKey(), p.toJson());
            }
            return jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
