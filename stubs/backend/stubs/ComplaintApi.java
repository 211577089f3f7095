// Stand-in for the backend's complaint endpoints (user/app/appeal, appealList, cancelAppeal, appealDegree): files,
// lists, cancels and tracks the logged-in user's complaints in the data's "appeals", kept in memory. Each complaint
// holds its processing steps in "degree"; the evidence is kept as the JSON text the app sends.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class ComplaintApi implements BackendServer.Api {
    private static final String PREFIX = "/onlineapi/user/app/";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public boolean handle(BackendServer b, HttpExchange ex, String path, Map<String, String> p) throws IOException {
        String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
        if (!name.matches("appeal|appealList|cancelAppeal|appealDegree")) return false;
        JsonObject user = b.user(ex, p);
        if (user == null) return true;
        String owner = user.get("fansId").getAsString();
        JsonArray appeals = b.data().getAsJsonArray("appeals");
        String now = LocalDateTime.now().format(TIME);
        synchronized (appeals) {
            JsonObject appeal = find(appeals, owner, p.get("id"));
            switch (name) {
                case "appeal":
                    if (blank(p.get("type")) || blank(p.get("content")) || blank(p.get("contact"))) {
                        BackendServer.json(ex, "400", "请填写完整的投诉信息", null);
                        break;
                    }
                    JsonObject filed = new JsonObject();
                    filed.addProperty("id", String.valueOf(appeals.size() + 1));
                    filed.addProperty("fansId", owner);
                    for (String key : new String[]{"type", "content", "contact"}) filed.addProperty(key, p.get(key));
                    filed.addProperty("url", p.getOrDefault("evidence", "[]"));
                    filed.addProperty("create_time", now);
                    filed.addProperty("status", "1");
                    filed.add("degree", new JsonArray());
                    filed.getAsJsonArray("degree").add(step("1", now, ""));
                    appeals.add(filed);
                    BackendServer.json(ex, "200", "提交成功", null);
                    break;
                case "appealList":
                    JsonArray list = new JsonArray();
                    for (int i = appeals.size() - 1; i >= 0; i--) {
                        JsonObject a = appeals.get(i).getAsJsonObject();
                        if (!owner.equals(a.get("fansId").getAsString())) continue;
                        JsonObject row = a.deepCopy();
                        row.remove("degree");
                        list.add(row);
                    }
                    BackendServer.json(ex, "200", "success", list);
                    break;
                case "cancelAppeal":
                    if (appeal == null || !"1".equals(appeal.get("status").getAsString())) {
                        BackendServer.json(ex, "400", appeal == null ? "投诉不存在" : "该投诉已处理，无法撤销", null);
                        break;
                    }
                    appeal.addProperty("status", "3");
                    appeal.getAsJsonArray("degree").add(step("3", now, "您已撤销本次投诉"));
                    BackendServer.json(ex, "200", "撤销成功", null);
                    break;
                default:
                    if (appeal == null) BackendServer.json(ex, "400", "投诉不存在", null);
                    else BackendServer.json(ex, "200", "success", appeal.getAsJsonArray("degree"));
            }
        }
        return true;
    }

    private static JsonObject find(JsonArray appeals, String owner, String id) {
        for (JsonElement e : appeals) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("id").getAsString().equals(id) && owner.equals(a.get("fansId").getAsString())) return a;
        }
        return null;
    }

    private static JsonObject step(String status, String time, String result) {
        JsonObject step = new JsonObject();
        step.addProperty("status", status);
        step.addProperty("create_time", time);
        step.addProperty("result", result);
        return step;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
