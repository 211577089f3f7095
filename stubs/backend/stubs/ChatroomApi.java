// The live room's part of the backend stand-in: course permission, room info, RTC signature, organisation settings,
// sign-in, quiz, chat, viewing heartbeat and the attendance socket's handshake, from stubs/backend/chatroom.json.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

public class ChatroomApi implements BackendServer.Api {

    @Override
    public boolean handle(BackendServer b, HttpExchange ex, String path, Map<String, String> p) throws IOException {
        JsonObject live = b.data().getAsJsonObject("chatroom");
        JsonObject room = p.get("ds_id") != null ? room(live, p.get("ds_id")) : room(live, p.get("dsid"));
        JsonObject user;
        switch (path) {
            case "/onlineapi/stu/course/dsAuth":
                if (room == null) return false; // not a room of this data: the timetable's classes answer it
                JsonObject auth = new JsonObject();
                JsonElement userId = room.getAsJsonObject("students").get(p.getOrDefault("fans_id", ""));
                auth.addProperty("result", String.valueOf(userId != null));
                if (userId != null) {
                    String liveToken = token(live, "live_tokens", p.get("fans_id"), p.get("ds_id"));
                    auth.addProperty("liveToken", liveToken);
                    auth.add("user_id", userId);
                }
                BackendServer.json(ex, "200", "success", auth);
                return true;
            case "/liveapi/customer/channel/getDsIdByChannelId":
                JsonElement dsId = live.getAsJsonObject("channels").get(p.getOrDefault("channel_code", ""));
                if (dsId == null) return fail(ex, "渠道码无效");
                JsonObject channel = new JsonObject();
                channel.add("ds_id", dsId);
                BackendServer.json(ex, "200", "success", channel);
                return true;
            case "/liveapi/api/init/index/index":
                JsonObject entry = entry(live, "live_tokens", p.get("token"));
                if (entry == null || room == null || !entry.get("ds_id").getAsString().equals(p.get("ds_id"))) return fail(ex, "直播间身份已失效");
                JsonObject init = new JsonObject();
                init.addProperty("code", "200");
                init.addProperty("message", "success");
                init.addProperty("token", token(live, "room_tokens", entry.get("fans_id").getAsString(), p.get("ds_id")));
                init.add("data", room.get("info"));
                BackendServer.send(ex, 200, "application/json; charset=utf-8", init.toString().getBytes(StandardCharsets.UTF_8));
                return true;
            case "/liveapi/api/user/getRtcSign":
                if (room == null || !room.getAsJsonObject("students").entrySet().stream()
                        .anyMatch(e -> e.getValue().getAsString().equals(p.get("fans_id")))) return fail(ex, "无权进入该房间");
                JsonObject sign = new JsonObject();
                sign.add("app_id", live.get("rtc_app_id"));
                sign.addProperty("userSig", sha256(live.get("rtc_key").getAsString() + ":" + p.get("fans_id") + ":" + p.get("ds_id")));
                BackendServer.json(ex, "200", "success", sign);
                return true;
            case "/liveapi/customer/index/qryUserConfigs":
                JsonElement configs = live.getAsJsonObject("org_configs").get(p.getOrDefault("uid", ""));
                BackendServer.json(ex, "200", "success", configs == null ? new JsonArray() : configs);
                return true;
            case "/liveapi/api/ds/getIsBlack":
                if (roomUser(b, live, ex, p) == null) return true;
                JsonObject black = new JsonObject();
                black.addProperty("in_black", room.getAsJsonArray("black").contains(new JsonPrimitive(p.getOrDefault("fans_id", ""))) ? "yes" : "no");
                BackendServer.json(ex, "200", "success", black);
                return true;
            case "/liveapi/api/sign/signIncomplete":
                if ((user = b.user(ex, p)) == null) return true;
                JsonObject open = new JsonObject();
                JsonElement roomSign = room == null ? null : room.get("sign");
                open.addProperty("status", "2");
                if (roomSign != null && roomSign.isJsonObject()) {
                    open = roomSign.getAsJsonObject().deepCopy();
                    open.remove("signed");
                    open.addProperty("status", roomSign.getAsJsonObject().getAsJsonArray("signed").contains(user.get("fansId")) ? "2" : "1");
                }
                BackendServer.json(ex, "200", "success", open);
                return true;
            case "/liveapi/api/sign/fansSign":
                if ((user = b.user(ex, p)) == null) return true;
                JsonElement current = room == null ? null : room.get("sign");
                if (current == null || !current.isJsonObject() || !current.getAsJsonObject().get("id").getAsString().equals(p.get("sign_id"))) {
                    return fail(ex, "签到已结束");
                }
                current.getAsJsonObject().getAsJsonArray("signed").add(user.get("fansId"));
                BackendServer.json(ex, "200", "签到成功", null);
                return true;
            case "/liveapi/customer/channel/channelInfoUpload":
                if (b.user(ex, p) == null) return true;
                if (room == null) return fail(ex, "房间不存在");
                room.addProperty("channel_code", p.get("channel_code"));
                BackendServer.json(ex, "200", "success", null);
                return true;
            case "/liveapi/api/comment/index/listsForStudent":
                if (roomUser(b, live, ex, p) == null) return true;
                JsonArray page = new JsonArray();
                JsonArray comments = room.getAsJsonArray("comments");
                int count = Integer.parseInt(p.getOrDefault("page_nums", "50"));
                for (int i = comments.size() - 1; i >= 0 && page.size() < count; i--) page.add(comments.get(i));
                BackendServer.json(ex, "200", "success", page);
                return true;
            case "/liveapi/api/comment/index/add":
                if ((user = roomUser(b, live, ex, p)) == null) return true;
                if ("0".equals(room.getAsJsonObject("info").getAsJsonObject("direct_seeding").get("comment_on_off").getAsString())) {
                    return fail(ex, "全员禁言中");
                }
                JsonArray all = room.getAsJsonArray("comments");
                JsonObject comment = new JsonObject();
                comment.addProperty("_id", p.get("ds_id") + "_" + (all.size() + 1));
                comment.addProperty("key", p.get("ds_id") + "_" + (all.size() + 1));
                comment.addProperty("fans_id", p.get("fans_id"));
                comment.add("nick", user.get("nick_name"));
                comment.add("header", user.get("icon"));
                comment.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                comment.addProperty("module", "text_comment");
                comment.addProperty("content", p.get("content"));
                comment.addProperty("pic_url", p.get("pic_url"));
                comment.addProperty("ds_id", p.get("ds_id"));
                comment.addProperty("terminal_type", p.get("terminal_type"));
                all.add(comment);
                JsonObject added = new JsonObject();
                added.add("isCheck", room.get("check"));
                added.addProperty("content", comment.toString());
                BackendServer.json(ex, "200", "success", added);
                return true;
            case "/onlineapi/stu/courseDirect":
                if (b.user(ex, p) == null) return true;
                if (room == null || room.get("course_id").getAsString().isEmpty()) return fail(ex, "未关联课程");
                BackendServer.json(ex, "200", "success", room.get("course_id"));
                return true;
            case "/onlineapi/stu/courseFunctionList":
                if (b.user(ex, p) == null) return true;
                JsonElement functions = live.getAsJsonObject("courses").get(p.getOrDefault("course_id", ""));
                if (functions == null) return false; // a course of the player's data
                BackendServer.json(ex, "200", "success", functions);
                return true;
            case "/onlineapi/stu/courseDsFunctionList":
                if (b.user(ex, p) == null) return true;
                if (room == null) return fail(ex, "房间不存在");
                BackendServer.json(ex, "200", "success", room.get("functions"));
                return true;
            case "/onlineapi/ds/user/lastques":
                if (b.user(ex, p) == null) return true;
                BackendServer.json(ex, "200", "success", room == null ? null : room.get("current_question"));
                return true;
            case "/onlineapi/ds/user/question":
                if (b.user(ex, p) == null) return true;
                JsonElement question = live.getAsJsonObject("questions").get(p.getOrDefault("qpid", ""));
                if (question == null) return fail(ex, "题目不存在");
                BackendServer.json(ex, "200", "success", question);
                return true;
            case "/onlineapi/ds/user/answer":
                if ((user = b.user(ex, p)) == null) return true;
                JsonObject answer = new JsonObject();
                for (String key : new String[]{"dsid", "lqid", "qpid", "answer", "status"}) answer.addProperty(key, p.get(key));
                answer.add("fans_id", user.get("fansId"));
                if (!live.has("answers")) live.add("answers", new JsonArray());
                live.getAsJsonArray("answers").add(answer);
                BackendServer.json(ex, "200", "提交成功", null);
                return true;
            case "/userdata/app/index/come_in":
            case "/userdata/app/index/heart":
                if (roomUser(b, live, ex, p) == null) return true;
                String counter = path.endsWith("come_in") ? "come_ins" : "hearts";
                room.addProperty(counter, room.has(counter) ? room.get(counter).getAsInt() + 1 : 1);
                BackendServer.json(ex, "200", "success", room.get("heart"));
                return true;
            case "/ws":
                // the attendance socket: the handshake is answered; what the client sends is not read
                String key = ex.getRequestHeaders().getFirst("Sec-WebSocket-Key");
                // Only the key and a user_id are checked here. The Upgrade, Connection and
                // Sec-WebSocket-Version request headers, which a WebSocket server must check under
                // RFC 6455, are not looked at.
                if (key == null || p.get("user_id") == null) return fail(ex, "not a socket request");
                live.addProperty("socket_user", p.get("user_id"));
                ex.getResponseHeaders().set("Upgrade", "websocket");
                ex.getResponseHeaders().set("Connection", "Upgrade");
                ex.getResponseHeaders().set("Sec-WebSocket-Accept", Base64.getEncoder().encodeToString(
                        digest("SHA-1", key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")));
                ex.sendResponseHeaders(101, -1);
                return true;
            default:
                return false;
        }
    }

    private static JsonObject room(JsonObject live, String dsId) {
        JsonElement room = dsId == null ? null : live.getAsJsonObject("rooms").get(dsId);
        return room == null ? null : room.getAsJsonObject();
    }

    /** A new token for the student in the room, kept under kind. */
    private static String token(JsonObject live, String kind, String fansId, String dsId) {
        if (!live.has(kind)) live.add(kind, new JsonObject());
        JsonObject entry = new JsonObject();
        entry.addProperty("fans_id", fansId);
        entry.addProperty("ds_id", dsId);
        String token = UUID.randomUUID().toString().replace("-", "");
        live.getAsJsonObject(kind).add(token, entry);
        return token;
    }

    private static JsonObject entry(JsonObject live, String kind, String token) {
        JsonElement entry = token == null || !live.has(kind) ? null : live.getAsJsonObject(kind).get(token);
        return entry == null ? null : entry.getAsJsonObject();
    }

    /** The account user of the room token, or null after answering 100068. */
    private static JsonObject roomUser(BackendServer b, JsonObject live, HttpExchange ex, Map<String, String> p) throws IOException {
        JsonObject entry = entry(live, "room_tokens", p.get("token"));
        if (entry != null && entry.get("ds_id").getAsString().equals(p.get("ds_id"))) {
            for (JsonElement account : b.data().getAsJsonArray("accounts")) {
                JsonObject user = account.getAsJsonObject().getAsJsonObject("user");
                if (user.get("fansId").equals(entry.get("fans_id"))) return user;
            }
        }
        BackendServer.json(ex, "100068", "身份验证已失效,请重新登录", null);
        return null;
    }

    private static boolean fail(HttpExchange ex, String message) throws IOException {
        BackendServer.json(ex, "400", message, null);
        return true;
    }

    private static String sha256(String text) {
        return HexFormat.of().formatHex(digest("SHA-256", text));
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
