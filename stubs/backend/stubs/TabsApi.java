// Stand-in for the backend of the home and study tabs (tabs.json): the organisation's H5 home, my courses and
// packages, classes, catalog search, watch history, live entry, and the live cache of the error mode. Courses are the
// player's (player.json: name, members, sections, progress), their files the attachments' (annex.json).
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class TabsApi implements BackendServer.Api {

    @Override
    public boolean handle(BackendServer b, HttpExchange ex, String path, Map<String, String> p) throws IOException {
        JsonObject tabs = b.data().getAsJsonObject("tabs");
        JsonObject player = b.data().getAsJsonObject("player").getAsJsonObject("courses");
        if (path.startsWith("/ds/")) return liveCache(b, ex, path);
        JsonObject user;
        switch (path) {
            case "/onlineapi/common/index/getOrgInfo":
                if (b.user(ex, p) == null) return true;
                for (JsonElement o : tabs.getAsJsonArray("orgs")) {
                    JsonObject org = o.getAsJsonObject().deepCopy();
                    if (URI.create(org.remove("wxUrl").getAsString()).getHost().equals(p.get("domain"))) {
                        BackendServer.json(ex, "200", "success", org);
                        return true;
                    }
                }
                BackendServer.json(ex, "400", "未找到机构", null);
                return true;
            case "/onlineapi/user/index/config":
                if ((user = b.user(ex, p)) == null) return true;
                BackendServer.json(ex, "200", "success", tabs.getAsJsonObject("configs").get(user.get("org_id").getAsString()));
                return true;
            case "/onlineapi/stu/course/myCourses":
                if ((user = b.user(ex, p)) == null) return true;
                JsonArray mine = new JsonArray();
                for (String id : tabs.getAsJsonObject("courses").keySet()) {
                    if (player.getAsJsonObject(id).getAsJsonArray("members").contains(user.get("fansId"))) mine.add(courseRow(tabs, player, id, user));
                }
                tabs.getAsJsonObject("packages").entrySet().forEach(e -> {
                    JsonObject pack = e.getValue().getAsJsonObject();
                    if (!pack.getAsJsonArray("members").contains(user.get("fansId"))) return;
                    JsonObject row = new JsonObject();
                    row.addProperty("course_id", e.getKey());
                    for (String key : new String[]{"name", "cover", "type"}) row.add(key, pack.get(key));
                    row.addProperty("pakeage", 1);
                    row.addProperty("endNum", 0);
                    mine.add(row);
                });
                JsonArray typed = new JsonArray();
                for (JsonElement row : mine) {
                    if (!p.containsKey("type") || row.getAsJsonObject().get("type").getAsString().equals(p.get("type"))) typed.add(row);
                }
                list(ex, typed, p.get("page"), p.get("num"));
                return true;
            case "/schoolapi/app/getAccessCorseFromPackage":
                if ((user = b.user(ex, p)) == null) return true;
                JsonObject pack = tabs.getAsJsonObject("packages").getAsJsonObject(p.getOrDefault("packid", ""));
                if (pack == null || !pack.getAsJsonArray("members").contains(user.get("fansId"))) {
                    BackendServer.json(ex, "400", "无权查看该课程包", null);
                    return true;
                }
                JsonArray rows = new JsonArray();
                for (JsonElement id : pack.getAsJsonArray("courses")) rows.add(courseRow(tabs, player, id.getAsString(), user));
                BackendServer.json(ex, "200", "success", rows);
                return true;
            case "/onlineapi/stu/course/listClass":
                if ((user = b.user(ex, p)) == null) return true;
                JsonArray classes = new JsonArray();
                JsonObject meta = tabs.getAsJsonObject("courses").getAsJsonObject(p.getOrDefault("course_id", ""));
                for (JsonElement c : meta == null ? new JsonArray() : meta.getAsJsonArray("classes")) {
                    JsonObject row = new JsonObject();
                    row.add("id", c.getAsJsonObject().get("id"));
                    row.add("period", c.getAsJsonObject().get("period"));
                    row.addProperty("access", c.getAsJsonObject().getAsJsonArray("members").contains(user.get("fansId")) ? 1 : 0);
                    classes.add(row);
                }
                BackendServer.json(ex, "200", "success", classes);
                return true;
            case "/onlineapi/stu/course/classInfo":
                if ((user = b.user(ex, p)) == null) return true;
                classInfo(b, ex, tabs, user, p.getOrDefault("classId", ""));
                return true;
            case "/onlineapi/stu/course/sectionSearch":
                if ((user = b.user(ex, p)) == null) return true;
                JsonObject course = player.getAsJsonObject(p.getOrDefault("course_id", ""));
                String key = p.getOrDefault("key", "");
                JsonArray found = new JsonArray();
                for (JsonElement s : course == null ? new JsonArray() : course.getAsJsonArray("sections")) {
                    JsonArray chapters = new JsonArray();
                    for (JsonElement ch : s.getAsJsonObject().getAsJsonArray("chapters")) {
                        JsonObject chapter = ch.getAsJsonObject().deepCopy();
                        JsonArray videos = new JsonArray();
                        for (JsonElement v : chapter.getAsJsonArray("videos")) {
                            JsonObject video = v.getAsJsonObject();
                            if (!chapter.get("name").getAsString().contains(key) && !video.get("name").getAsString().contains(key)) continue;
                            video.remove("video");
                            video.addProperty("view_time", seen(b, user, video.get("id").getAsString()));
                            videos.add(video);
                        }
                        chapter.add("videos", videos);
                        if (chapter.get("name").getAsString().contains(key) || videos.size() > 0) chapters.add(chapter);
                    }
                    if (chapters.size() == 0) continue;
                    JsonObject section = new JsonObject();
                    section.add("sectionName", s.getAsJsonObject().get("sectionName"));
                    section.add("chapters", chapters);
                    found.add(section);
                }
                BackendServer.json(ex, "200", "success", found);
                return true;
            case "/onlineapi/user/video/history":
                if ((user = b.user(ex, p)) == null) return true;
                list(ex, history(b, tabs, player, user), p.get("page"), p.get("page_num"));
                return true;
            case "/onlineapi/stu/course/liveAuth":
                if ((user = b.user(ex, p)) == null) return true;
                JsonObject cls = classOf(tabs, p.getOrDefault("class_id", ""));
                course = player.getAsJsonObject(p.getOrDefault("course_id", ""));
                if (course == null || cls == null || !cls.getAsJsonArray("members").contains(user.get("fansId"))) {
                    BackendServer.json(ex, "400", "无权观看该直播", null);
                    return true;
                }
                JsonObject auth = new JsonObject();
                auth.addProperty("liveToken", UUID.randomUUID().toString().replace("-", ""));
                BackendServer.json(ex, "200", "success", auth);
                return true;
            case "/onlineapi/stu/course/getinterid":
                if (b.user(ex, p) == null) return true;
                for (JsonElement c : b.data().getAsJsonArray("classes")) {
                    JsonObject live = c.getAsJsonObject();
                    if (live.has("interact_id") && live.get("ds_id").getAsString().equals(p.get("ds_id"))) {
                        BackendServer.json(ex, "200", "success", live.get("interact_id"));
                        return true;
                    }
                }
                BackendServer.json(ex, "400", "该直播不是互动课", null);
                return true;
            default:
                return false;
        }
    }

    /** A course as my courses and packages list it, with the user's class and the course's running live chapter. */
    private static JsonObject courseRow(JsonObject tabs, JsonObject player, String id, JsonObject user) {
        JsonObject course = player.getAsJsonObject(id);
        JsonObject row = new JsonObject();
        row.addProperty("course_id", id);
        row.add("name", course.get("name"));
        row.add("cover", course.get("cover"));
        row.add("type", tabs.getAsJsonObject("courses").getAsJsonObject(id).get("type"));
        JsonObject cls = myClass(tabs, id, user);
        row.addProperty("class_id", cls == null ? "" : cls.get("id").getAsString());
        row.addProperty("period", cls == null ? "" : cls.get("period").getAsString());
        for (JsonElement s : course.getAsJsonArray("sections")) {
            for (JsonElement ch : s.getAsJsonObject().getAsJsonArray("chapters")) {
                JsonObject chapter = ch.getAsJsonObject();
                if (!row.has("start_time") && chapter.has("start_time")) row.add("start_time", chapter.get("start_time"));
                if (chapter.has("status") && chapter.get("status").getAsInt() == 2) {
                    row.addProperty("chapterStatus", 2);
                    row.add("chapter_id", chapter.get("id"));
                    row.add("ds_id", chapter.get("ds_id"));
                }
            }
        }
        return row;
    }

    private static void classInfo(BackendServer b, HttpExchange ex, JsonObject tabs, JsonObject user, String classId) throws IOException {
        JsonObject cls = classOf(tabs, classId);
        if (cls == null) {
            BackendServer.json(ex, "400", "班级不存在", null);
            return;
        }
        String courseId = tabs.getAsJsonObject("courses").entrySet().stream()
                .filter(e -> e.getValue().getAsJsonObject().getAsJsonArray("classes").contains(cls)).findFirst().get().getKey();
        int files = 0;
        for (JsonElement c : b.data().getAsJsonObject("annex").getAsJsonArray("courses")) {
            JsonObject annex = c.getAsJsonObject();
            if (!annex.get("course_id").getAsString().equals(courseId) || !annex.get("class_id").getAsString().equals(classId)) continue;
            for (JsonElement s : annex.getAsJsonArray("sections")) {
                for (JsonElement g : s.getAsJsonObject().getAsJsonArray("files")) files += g.getAsJsonObject().getAsJsonArray("file").size();
            }
        }
        JsonObject info = new JsonObject();
        if (cls.has("live_time")) {
            JsonObject chapter = new JsonObject();
            chapter.add("start_time", cls.get("live_time"));
            info.add("chapter", chapter);
        }
        info.add("comment", cls.getAsJsonObject("comments").get(user.get("fansId").getAsString()));
        info.add("numStatus", cls.get("show_num"));
        info.addProperty("studyNum", cls.getAsJsonArray("members").size());
        info.addProperty("fileCount", files);
        BackendServer.json(ex, "200", "success", info);
    }

    /** The videos the user has watched (the player's saved progress), each with its course and how far it was seen. */
    private static JsonArray history(BackendServer b, JsonObject tabs, JsonObject player, JsonObject user) {
        JsonArray rows = new JsonArray();
        String prefix = user.get("fansId").getAsString() + "|";
        for (Map.Entry<String, JsonElement> seen : b.data().getAsJsonObject("player").getAsJsonObject("progress").entrySet()) {
            if (!seen.getKey().startsWith(prefix)) continue;
            String videoId = seen.getKey().substring(prefix.length());
            player.entrySet().forEach(c -> {
                for (JsonElement s : c.getValue().getAsJsonObject().getAsJsonArray("sections")) {
                    for (JsonElement ch : s.getAsJsonObject().getAsJsonArray("chapters")) {
                        for (JsonElement v : ch.getAsJsonObject().getAsJsonArray("videos")) {
                            JsonObject video = v.getAsJsonObject();
                            if (!video.get("id").getAsString().equals(videoId)) continue;
                            JsonObject cls = myClass(tabs, c.getKey(), user);
                            JsonObject row = new JsonObject();
                            row.addProperty("course_id", c.getKey());
                            row.addProperty("class_id", cls == null ? "" : cls.get("id").getAsString());
                            row.add("chapter_id", video.get("chapter_id"));
                            row.addProperty("video_id", videoId);
                            row.add("name", video.get("name"));
                            row.add("img", c.getValue().getAsJsonObject().get("cover"));
                            int time = (int) Double.parseDouble(seen.getValue().getAsString());
                            row.addProperty("view_time", time);
                            row.addProperty("percent", time * 100 / video.get("duration").getAsInt());
                            rows.add(row);
                        }
                    }
                }
            });
        }
        return rows;
    }

    /** Answers {list} with the rows of the page asked for (from 1, num rows each). */
    private static void list(HttpExchange ex, JsonArray all, String page, String num) throws IOException {
        int size = num == null ? all.size() : Integer.parseInt(num);
        int from = page == null ? 0 : (Integer.parseInt(page) - 1) * size;
        JsonArray rows = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) rows.add(all.get(i));
        JsonObject answer = new JsonObject();
        answer.add("list", rows);
        answer.addProperty("total", all.size());
        BackendServer.json(ex, "200", "success", answer);
    }

    /** The room list of the error mode: an organisation's room ids, and each room as the live room's data has it. */
    private static boolean liveCache(BackendServer b, HttpExchange ex, String path) throws IOException {
        JsonObject tabs = b.data().getAsJsonObject("tabs");
        JsonElement answer = null;
        if (path.matches("/ds/ds_cache/uid_\\w+\\.json")) {
            answer = tabs.getAsJsonObject("live_cache").get(path.replaceAll(".*uid_(\\w+)\\.json", "$1"));
        } else if (path.matches("/ds/larave_cache/dsCache_\\w+\\.json")) {
            String id = path.replaceAll(".*dsCache_(\\w+)\\.json", "$1");
            JsonObject room = b.data().getAsJsonObject("chatroom").getAsJsonObject("rooms").getAsJsonObject(id);
            answer = room != null ? room.get("info") : tabs.getAsJsonObject("cache_rooms").get(id);
        }
        if (answer == null) BackendServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else BackendServer.send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static String seen(BackendServer b, JsonObject user, String videoId) {
        JsonElement time = b.data().getAsJsonObject("player").getAsJsonObject("progress").get(user.get("fansId").getAsString() + "|" + videoId);
        return time == null ? "0" : time.getAsString();
    }

    /** The first class of the course that the user is in, or null. */
    private static JsonObject myClass(JsonObject tabs, String courseId, JsonObject user) {
        for (JsonElement c : tabs.getAsJsonObject("courses").getAsJsonObject(courseId).getAsJsonArray("classes")) {
            if (c.getAsJsonObject().getAsJsonArray("members").contains(user.get("fansId"))) return c.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject classOf(JsonObject tabs, String classId) {
        for (Map.Entry<String, JsonElement> course : tabs.getAsJsonObject("courses").entrySet()) {
            for (JsonElement c : course.getValue().getAsJsonObject().getAsJsonArray("classes")) {
                if (c.getAsJsonObject().get("id").getAsString().equals(classId)) return c.getAsJsonObject();
            }
        }
        return null;
    }
}
