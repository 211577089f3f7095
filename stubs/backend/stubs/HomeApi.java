// Stand-in for the backend's timetable, class entry and config endpoints (home.json): classes of the user's
// organisation, each on a day counted from today, and who has entered which room, kept in memory.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public class HomeApi implements BackendServer.Api {

    @Override
    public boolean handle(BackendServer b, HttpExchange ex, String path, Map<String, String> p) throws IOException {
        JsonObject data = b.data();
        JsonObject user;
        switch (path) {
            case "/web/config/domainConfig.json":
                BackendServer.send(ex, 200, "application/json; charset=utf-8", data.get("domainConfig").toString().getBytes(StandardCharsets.UTF_8));
                return true;
            case "/liveapi/api/init/qryTypeConfig":
                JsonElement domain = data.getAsJsonObject("liveDomains").get(p.getOrDefault("uid", ""));
                if (domain == null) {
                    BackendServer.json(ex, "400", "机构不存在", null);
                } else {
                    JsonObject config = new JsonObject();
                    config.add("live_domain", domain);
                    BackendServer.json(ex, "200", "success", config);
                }
                return true;
            case "/onlineapi/stu/course/liveDays":
                if ((user = b.user(ex, p)) == null) return true;
                TreeSet<Integer> days = new TreeSet<>();
                for (JsonObject c : classes(data, user)) {
                    LocalDate day = date(c);
                    if (String.valueOf(day.getYear()).equals(p.get("year")) && String.valueOf(day.getMonthValue()).equals(p.get("month"))) {
                        days.add(day.getDayOfMonth());
                    }
                }
                JsonObject list = new JsonObject();
                JsonArray dayList = new JsonArray();
                days.forEach(dayList::add);
                list.add("list", dayList);
                BackendServer.json(ex, "200", "success", list);
                return true;
            case "/onlineapi/stu/course/dayChapters":
                if ((user = b.user(ex, p)) == null) return true;
                dayChapters(ex, user, data, p);
                return true;
            case "/onlineapi/stu/course/dsAuth":
                JsonObject auth = new JsonObject();
                boolean allowed = find(data, fan(data, p.get("fans_id")), p) != null;
                auth.addProperty("result", String.valueOf(allowed));
                if (allowed) auth.addProperty("liveToken", UUID.randomUUID().toString().replace("-", ""));
                BackendServer.json(ex, "200", allowed ? "success" : "无权进入该课程", auth);
                return true;
            case "/liveapi/customer/ds/interactIn":
                interactIn(ex, data, p);
                return true;
            default:
                return false;
        }
    }

    private static void dayChapters(HttpExchange ex, JsonObject user, JsonObject data, Map<String, String> p) throws IOException {
        String[] ymd = p.getOrDefault("date", "").split("-");
        if (ymd.length != 3) {
            BackendServer.json(ex, "400", "日期格式错误", null);
            return;
        }
        LocalDate day = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
        List<JsonObject> onDay = new ArrayList<>();
        for (JsonObject c : classes(data, user)) {
            if (date(c).equals(day)) onDay.add(c);
        }
        onDay.sort(Comparator.comparing(c -> c.get("start").getAsString()));
        int num = Integer.parseInt(p.getOrDefault("num", "10"));
        int from = Math.min(onDay.size(), (Integer.parseInt(p.getOrDefault("page", "1")) - 1) * num);
        JsonArray page = new JsonArray();
        for (JsonObject c : onDay.subList(from, Math.min(onDay.size(), from + num))) {
            JsonObject row = new JsonObject();
            for (String key : new String[]{"name", "status", "type", "play_style", "ds_id", "room_id"}) row.add(key, c.get(key));
            row.addProperty("start_time", seconds(day, c.get("start").getAsString()));
            row.addProperty("end_time", seconds(day, c.get("end").getAsString()));
            page.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.add("list", page);
        BackendServer.json(ex, "200", "success", answer);
    }

    /** Status "0" lets the user in; "1" a one-time room already seen, "2" a full room. A class that is not interactive is refused. */
    private static void interactIn(HttpExchange ex, JsonObject data, Map<String, String> p) throws IOException {
        JsonObject fan = fan(data, p.get("fans_id"));
        JsonObject c = find(data, fan, p);
        if (c == null) {
            BackendServer.json(ex, "400", "直播间不存在", null);
            return;
        }
        if (!c.has("interact_id")) {
            BackendServer.json(ex, "400", "非互动课堂", null);
            return;
        }
        if (!c.has("entered")) c.add("entered", new JsonArray());
        JsonArray entered = c.getAsJsonArray("entered");
        JsonElement me = fan.get("fansId");
        String status = "0";
        if (entered.contains(me)) {
            if (c.has("once") && c.get("once").getAsBoolean()) status = "1";
        } else if (c.has("capacity") && entered.size() >= c.get("capacity").getAsInt()) {
            status = "2";
        } else {
            entered.add(me);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        answer.add("user_id", me);
        answer.add("class_id", c.get("interact_id"));
        answer.addProperty("status", status);
        BackendServer.json(ex, "200", "success", answer);
    }

    /** The user's class named by interact_id, else by ds_id (and room_id when given), or null. */
    private static JsonObject find(JsonObject data, JsonObject user, Map<String, String> p) {
        if (user == null) return null;
        String interact = p.getOrDefault("interact_id", "");
        for (JsonObject c : classes(data, user)) {
            boolean match = interact.isEmpty()
                    ? c.get("ds_id").getAsString().equals(p.get("ds_id"))
                    && (p.getOrDefault("room_id", "").isEmpty() || c.get("room_id").getAsString().equals(p.get("room_id")))
                    : c.has("interact_id") && c.get("interact_id").getAsString().equals(interact);
            if (match) return c;
        }
        return null;
    }

    private static JsonObject fan(JsonObject data, String fansId) {
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            JsonObject user = a.getAsJsonObject().getAsJsonObject("user");
            if (user.get("fansId").getAsString().equals(fansId)) return user;
        }
        return null;
    }

    private static List<JsonObject> classes(JsonObject data, JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("classes")) {
            if (e.getAsJsonObject().get("org_id").equals(user.get("org_id"))) list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static LocalDate date(JsonObject c) {
        return LocalDate.now().plusDays(c.get("day").getAsInt());
    }

    private static long seconds(LocalDate day, String time) {
        return LocalDateTime.of(day, LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toEpochSecond();
    }
}
