/*
 * Unlike the Google Cloud text-to-speech service, the key is read only from the X-Goog-Api-Key
 * header, not from a key query parameter, and GET voices ignores the languageCode filter and
 * returns every espeak-ng voice.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Google Cloud text-to-speech REST service, which can't be reached here: the two
 * calls the app makes, GET v1/voices and POST v1/text:synthesize, served on 127.0.0.1 and spoken by
 * espeak-ng. Only the keys it was started with are accepted.
 */
public class TextToSpeechServer {
    private final Set<String> keys;
    private final HttpServer server;

    public TextToSpeechServer(String... keys) throws IOException {
        this.keys = new HashSet<>(Arrays.asList(keys));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/voices", ex -> handle(ex, "GET"));
        server.createContext("/v1/text:synthesize", ex -> handle(ex, "POST"));
        server.start();
    }

    /** The base address that the app's service setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex, String method) throws IOException {
        try {
            String key = ex.getRequestHeaders().getFirst("X-Goog-Api-Key");
            if (key == null || key.isEmpty())
                reply(ex, 403, error(403, "Method doesn't allow unregistered callers.", "PERMISSION_DENIED"));
            else if (!keys.contains(key))
                reply(ex, 400, error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT"));
            else if (!method.equals(ex.getRequestMethod()))
                reply(ex, 405, error(405, "Method not allowed.", "UNIMPLEMENTED"));
            else if (method.equals("GET"))
                reply(ex, 200, voices());
            else
                reply(ex, 200, synthesize(JsonParser.parseString(
                        new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()));
        } catch (RuntimeException e) {
            reply(ex, 400, error(400, "Invalid request: " + e.getMessage(), "INVALID_ARGUMENT"));
        } catch (InterruptedException e) {
            reply(ex, 500, error(500, "Interrupted", "INTERNAL"));
        }
    }

    /** One voice for each that espeak-ng lists: "Pty Language Age/Gender VoiceName File ...". */
    private static JsonObject voices() throws IOException, InterruptedException {
        JsonArray list = new JsonArray();
        List<String> lines = Arrays.asList(run("espeak-ng", "--voices").split("\n"));
        for (String line : lines.subList(1, lines.size())) {
            String[] col = line.trim().split("\\s+");
            if (col.length < 5)
                continue;
            JsonObject v = new JsonObject();
            JsonArray languages = new JsonArray();
            languages.add(col[1]);
            v.add("languageCodes", languages);
            v.addProperty("name", col[3]);
            v.addProperty("ssmlGender", col[2].endsWith("F") ? "FEMALE" : col[2].endsWith("M") ? "MALE" : "NEUTRAL");
            // Every voice reports a fixed 22050 Hz rather than a rate read from espeak-ng.
            v.addProperty("naturalSampleRateHertz", 22050);
            list.add(v);
        }
        JsonObject jo = new JsonObject();
        jo.add("voices", list);
        return jo;
    }

    /** Speaks the text in the voice's language, at the rate (1.0 = 175 words a minute) and pitch (semitones) asked. */
    private static JsonObject synthesize(JsonObject req) throws IOException, InterruptedException {
        // Only input.text is read, so an SSML-only request, which the Google service accepts,
        // fails here with 400; voice.name, ssmlGender and audioEncoding are ignored, and the audio
        // is always espeak-ng's WAV.
        String text = req.getAsJsonObject("input").get("text").getAsString();
        String language = req.getAsJsonObject("voice").get("languageCode").getAsString().toLowerCase();
        JsonObject cfg = req.getAsJsonObject("audioConfig");
        float rate = cfg.has("speakingRate") ? cfg.get("speakingRate").getAsFloat() : 1f;
        float pitch = cfg.has("pitch") ? cfg.get("pitch").getAsFloat() : 0f;
        File wav = File.createTempFile("tts", ".wav");
        try {
            run("espeak-ng", "-v", language, "-s", String.valueOf(Math.round(175 * rate)),
                    "-p", String.valueOf(Math.max(0, Math.min(99, Math.round(50 + 2.5f * pitch)))),
                    "-w", wav.getPath(), "--", text);
            JsonObject jo = new JsonObject();
            jo.addProperty("audioContent", Base64.getEncoder().encodeToString(Files.readAllBytes(wav.toPath())));
            return jo;
        } finally {
            wav.delete();
        }
    }

    private static String run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0)
            throw new IllegalArgumentException(cmd[0] + " failed: " + out.trim());
        return out;
    }

    private static JsonObject error(int code, String message, String status) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        e.addProperty("status", status);
        JsonObject jo = new JsonObject();
        jo.add("error", e);
        return jo;
    }

    private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
