// Stand-in for the backend's course attachments: a class's sections with their file groups, and the files themselves,
// whose bytes are made from the file's title and size (in MB) and sent at the data's rate, from a range's start if asked.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AnnexApi implements BackendServer.Api {

    @Override
    public boolean handle(BackendServer b, HttpExchange ex, String path, Map<String, String> p) throws IOException {
        JsonObject annex = b.data().getAsJsonObject("annex");
        if (path.equals("/onlineapi/stu/course/getClassAttachments")) {
            if (b.user(ex, p) == null) return true;
            JsonArray sections = new JsonArray();
            for (JsonElement c : annex.getAsJsonArray("courses")) {
                JsonObject course = c.getAsJsonObject();
                if (!course.get("course_id").getAsString().equals(p.get("course_id"))
                        || !course.get("class_id").getAsString().equals(p.get("class_id"))) continue;
                for (JsonElement s : course.getAsJsonArray("sections")) {
                    JsonObject section = s.getAsJsonObject().deepCopy();
                    int count = 0;
                    for (JsonElement group : section.getAsJsonArray("files")) count += group.getAsJsonObject().getAsJsonArray("file").size();
                    section.addProperty("count", count);
                    sections.add(section);
                }
            }
            BackendServer.json(ex, "200", "success", sections);
            return true;
        }
        JsonObject file = file(annex, "https://" + ex.getRequestHeaders().getFirst("X-Original-Host") + path);
        if (file == null) return false;
        byte[] body = body(file.get("title").getAsString(), file.get("size").getAsString());
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the start of a "bytes=N-" range is read, and the file is always sent from there to
        // its end, unlike an HTTP server keeping to the standard's range rules, which sends just
        // the asked span ("bytes=0-99" gives 100 bytes).
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (range != null) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
        int rate = annex.get("bytes_per_second").getAsInt();
        try (OutputStream out = ex.getResponseBody()) {
            for (int at = from; at < body.length; at += 16384) {
                out.write(body, at, Math.min(16384, body.length - at));
                out.flush();
                sleep(16384 * 1000L / rate);
            }
        } catch (IOException e) {
            // the app stopped reading: a paused or deleted download
        }
        return true;
    }

    /** The attachment at this url, or null. */
    private static JsonObject file(JsonObject annex, String url) {
        for (JsonElement c : annex.getAsJsonArray("courses")) {
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("sections")) {
                for (JsonElement g : s.getAsJsonObject().getAsJsonArray("files")) {
                    for (JsonElement f : g.getAsJsonObject().getAsJsonArray("file")) {
                        if (f.getAsJsonObject().get("url").getAsString().equals(url)) return f.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /** The file's bytes: its title repeated to its size. */
    public static byte[] body(String title, String sizeInMb) {
        byte[] line = (title + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[(int) (Double.parseDouble(sizeInMb) * 1024 * 1024)];
        for (int i = 0; i < body.length; i++) body[i] = line[i % line.length];
        return body;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
