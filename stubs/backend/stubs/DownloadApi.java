// Stand-in for the backend's video download addresses (getFileAddress) and for the media host that serves them: an
// MP4 or MPEG-TS file's bytes are made from its kind, length and duration, and sent at the data's rate, from a range's
// start to its end if asked; a playlist is sent as it stands in stubs/backend/download.json.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class DownloadApi implements BackendServer.Api {

    @Override
    public boolean handle(BackendServer b, HttpExchange ex, String path, Map<String, String> p) throws IOException {
        JsonObject download = b.data().getAsJsonObject("download");
        if (path.equals("/onlineapi/stu/course/getFileAddress")) {
            JsonObject user = b.user(ex, p);
            if (user == null) return true;
            JsonArray answer = new JsonArray();
            for (JsonElement chosen : JsonParser.parseString(p.getOrDefault("video_json", "[]")).getAsJsonArray()) {
                JsonObject wanted = chosen.getAsJsonObject();
                for (Map.Entry<String, JsonElement> c : b.data().getAsJsonObject("player").getAsJsonObject("courses").entrySet()) {
                    JsonObject video = PlayerApi.findVideo(c.getValue().getAsJsonObject(), wanted.get("chapter_id").getAsString(), wanted.get("id").getAsString());
                    JsonElement files = download.getAsJsonObject("files").get(wanted.get("id").getAsString());
                    if (video == null || files == null) continue;
                    if (!c.getValue().getAsJsonObject().getAsJsonArray("members").contains(user.get("fansId"))) {
                        BackendServer.json(ex, "400", "您暂无权限，请联系老师开通...", null);
                        return true;
                    }
                    JsonObject bean = files.getAsJsonObject().deepCopy();
                    for (String key : new String[]{"id", "name", "chapter_id", "file_id", "duration"}) bean.add(key, video.get(key));
                    bean.addProperty("course_id", c.getKey());
                    JsonObject course = download.getAsJsonObject("courses").getAsJsonObject(c.getKey());
                    if (course != null) course.entrySet().forEach(e -> bean.add(e.getKey(), e.getValue()));
                    answer.add(bean);
                }
            }
            BackendServer.json(ex, "200", "success", answer);
            return true;
        }
        JsonElement media = "media.example".equals(ex.getRequestHeaders().getFirst("X-Original-Host"))
                ? download.getAsJsonObject("media").get(path) : null;
        if (media == null) return false;
        if (media.isJsonPrimitive()) {
            BackendServer.send(ex, 200, "application/vnd.apple.mpegurl", media.getAsString().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        byte[] body = body(media.getAsJsonObject());
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = body.length - 1;
        if (range != null) {
            String[] ends = range.substring("bytes=".length()).split("-", -1);
            from = Integer.parseInt(ends[0]);
            if (!ends[1].isEmpty()) to = Math.min(to, Integer.parseInt(ends[1]));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(range == null ? 200 : 206, to + 1 - from);
        int rate = download.get("bytes_per_second").getAsInt();
        try (OutputStream out = ex.getResponseBody()) {
            for (int at = from; at <= to; at += 16384) {
                out.write(body, at, Math.min(16384, to + 1 - at));
                out.flush();
                Thread.sleep(16384 * 1000L / rate);
            }
        } catch (IOException | InterruptedException e) {
            // the app stopped reading: a paused or deleted download
        }
        return true;
    }

    /**
     * An MP4 starts with its ftyp and a moov holding the duration, the rest is media data; an MPEG-TS file is 188-byte
     * packets, each beginning with the sync byte 0x47.
     */
    public static byte[] body(JsonObject media) {
        byte[] body = new byte[media.get("bytes").getAsInt()];
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i % 188 == 0 ? 0x47 : i / 188);
        if ("mp4".equals(media.get("kind").getAsString())) {
            ByteBuffer.wrap(body).putInt(16).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0)
                    .putInt(36).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(28).put("mvhd".getBytes(StandardCharsets.US_ASCII))
                    .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(media.get("seconds").getAsInt() * 1000)
                    .putInt(body.length - 52).put("mdat".getBytes(StandardCharsets.US_ASCII));
        }
        return body;
    }
}
