// Stand-in for the course player's endpoints (catalog, video auth, watch progress, captions, course and organisation
// settings, the player's server config) and for the player licence server, which refuses every licence. Data: stubs/backend/player.json.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayerApi implements BackendServer.Api {

    @Override
    public boolean handle(BackendServer b, HttpExchange ex, String path, Map<String, String> p) throws IOException {
        JsonObject player = b.data().getAsJsonObject("player");
        if (path.startsWith("/license/")) {
            BackendServer.send(ex, 403, "text/plain", "licence refused".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        // the cache setting (courseInfo) names the course "id", the other requests "course_id"
        JsonObject course = player.getAsJsonObject("courses").getAsJsonObject(p.getOrDefault("course_id", p.getOrDefault("id", "")));
        JsonObject user;
        switch (path) {
            case "/onlineapi/stu/course/listSections":
                if ((user = b.user(ex, p)) == null) return true;
                JsonArray sections = course == null ? new JsonArray() : course.getAsJsonArray("sections").deepCopy();
                // the progress keeps the order of the reports, so the user's last one in the course is the last watched
                List<String> reports = new ArrayList<>(player.getAsJsonObject("progress").keySet());
                JsonObject last = null;
                int lastAt = -1;
                for (JsonElement section : sections) {
                    for (JsonElement chapter : section.getAsJsonObject().getAsJsonArray("chapters")) {
                        for (JsonElement v : chapter.getAsJsonObject().getAsJsonArray("videos")) {
                            JsonObject video = v.getAsJsonObject();
                            video.remove("video");
                            video.addProperty("view_time", progress(player, user, video.get("id").getAsString()));
                            int at = reports.indexOf(user.get("fansId").getAsString() + "|" + video.get("id").getAsString());
                            if (at > lastAt) {
                                lastAt = at;
                                last = video;
                            }
                        }
                    }
                }
                if (last != null) last.addProperty("is", 1);
                BackendServer.json(ex, "200", "success", sections);
                return true;
            case "/onlineapi/stu/course/videoAuth":
                if ((user = b.user(ex, p)) == null) return true;
                JsonObject video = course == null ? null : findVideo(course, p.get("chapter_id"), p.get("video_id"));
                if (video == null) {
                    BackendServer.json(ex, "400", "视频不存在", null);
                    return true;
                }
                JsonObject auth = new JsonObject();
                auth.addProperty("result", course.getAsJsonArray("members").contains(user.get("fansId")));
                auth.addProperty("liveToken", "");
                auth.addProperty("view_time", progress(player, user, p.get("video_id")));
                auth.add("video", video.get("video"));
                auth.add("new_video", new JsonArray());
                BackendServer.json(ex, "200", "success", auth);
                return true;
            case "/web/config/PlayerServerConfig.json":
                BackendServer.send(ex, 200, "application/json; charset=utf-8", player.get("serverConfig").toString().getBytes(StandardCharsets.UTF_8));
                return true;
            case "/onlineapi/user/video/callback":
                if ((user = b.user(ex, p)) == null) return true;
                player.getAsJsonObject("progress").remove(user.get("fansId").getAsString() + "|" + p.get("video_id"));
                player.getAsJsonObject("progress").addProperty(user.get("fansId").getAsString() + "|" + p.get("video_id"), p.get("view_time"));
                BackendServer.json(ex, "200", "success", null);
                return true;
            case "/dataapi/app/index/videoHeart":
                if (b.user(ex, p) == null) return true;
                JsonObject heart = new JsonObject();
                p.forEach((k, v) -> heart.addProperty(k, v));
                heart.remove("token");
                player.getAsJsonArray("hearts").add(heart);
                BackendServer.json(ex, "200", "success", null);
                return true;
            case "/caption/getCaptionContentList":
                if (b.user(ex, p) == null) return true;
                JsonElement lines = player.getAsJsonObject("captions").get(p.getOrDefault("file_id", ""));
                BackendServer.json(ex, "200", "success", lines == null ? new JsonArray() : lines);
                return true;
            case "/onlineapi/stu/course/getCourseInfo":
            case "/onlineapi/stu/course/courseInfo":
                if (b.user(ex, p) == null) return true;
                JsonObject info = new JsonObject();
                info.addProperty("is_enable_caption", course == null ? "0" : course.get("caption").getAsString());
                info.addProperty("is_cache", course == null ? "0" : course.get("cache").getAsString());
                for (String key : new String[]{"name", "cover", "desc"}) info.add(key, course == null ? null : course.get(key));
                BackendServer.json(ex, "200", "success", info);
                return true;
            case "/onlineapi/stu/courseFunctionList":
                if (b.user(ex, p) == null) return true;
                BackendServer.json(ex, "200", "success", course == null ? new JsonArray() : course.get("functions"));
                return true;
            default:
                return false;
        }
    }

    private static String progress(JsonObject player, JsonObject user, String videoId) {
        JsonElement seen = player.getAsJsonObject("progress").get(user.get("fansId").getAsString() + "|" + videoId);
        return seen == null ? "0" : seen.getAsString();
    }

    /** The course's video of this id in this chapter, or null. */
    static JsonObject findVideo(JsonObject course, String chapterId, String videoId) {
        for (JsonElement section : course.getAsJsonArray("sections")) {
            for (JsonElement chapter : section.getAsJsonObject().getAsJsonArray("chapters")) {
                for (JsonElement v : chapter.getAsJsonObject().getAsJsonArray("videos")) {
                    JsonObject video = v.getAsJsonObject();
                    if (video.get("id").getAsString().equals(videoId) && video.get("chapter_id").getAsString().equals(chapterId)) return video;
                }
            }
        }
        return null;
    }
}
