// Stand-in for the app backend's favourites and quick-reply endpoints: each user's lists in stubs/backend/collect.json
// ("collects" and "replies" by fansId), changed in memory by what the app posts.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class CollectApi implements BackendServer.Api {

    @Override
    public boolean handle(BackendServer b, HttpExchange ex, String path, Map<String, String> p) throws IOException {
        if (!path.startsWith("/onlineapi/reply/") && !path.startsWith("/onlineapi/user/app/collect")) return false;
        JsonObject user = b.user(ex, p);
        if (user == null) return true;
        String fansId = user.get("fansId").getAsString();
        JsonArray collects = list(b, "collects", fansId);
        JsonArray replies = list(b, "replies", fansId);
        switch (path) {
            case "/onlineapi/user/app/collectList":
                JsonArray answer = new JsonArray();
                for (JsonElement e : collects) {
                    JsonObject item = e.getAsJsonObject().deepCopy();
                    item.addProperty("content", item.get("content").toString());
                    answer.add(item);
                }
                BackendServer.json(ex, "200", "success", answer);
                break;
            case "/onlineapi/user/app/collectPrune":
                JsonArray ids = JsonParser.parseString(p.getOrDefault("id", "[]")).getAsJsonArray();
                collects.asList().removeIf(e -> ids.contains(e.getAsJsonObject().get("id")));
                BackendServer.json(ex, "200", "删除成功", null);
                break;
            case "/onlineapi/reply/replyList":
                BackendServer.json(ex, "200", "success", replies);
                break;
            case "/onlineapi/reply/getReply":
                JsonObject reply = p.containsKey("id") ? find(replies, p.get("id")) : new JsonObject();
                if (reply == null || p.getOrDefault("content", "").isEmpty()) {
                    BackendServer.json(ex, "400", "常用语不存在或内容为空", null);
                    break;
                }
                if (!p.containsKey("id")) {
                    reply.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
                    replies.add(reply);
                }
                reply.addProperty("label", p.get("label"));
                reply.addProperty("content", p.get("content"));
                BackendServer.json(ex, "200", "保存成功", reply);
                break;
            case "/onlineapi/reply/delReply":
                JsonObject gone = find(replies, p.get("id"));
                if (gone == null) BackendServer.json(ex, "400", "常用语不存在", null);
                else {
                    replies.remove(gone);
                    BackendServer.json(ex, "200", "删除成功", null);
                }
                break;
            case "/onlineapi/reply/sortReply":
                // the given ids first, in their order; any other phrase keeps its place after them
                JsonArray order = JsonParser.parseString(p.getOrDefault("ids", "[]")).getAsJsonArray();
                JsonArray sorted = new JsonArray();
                for (JsonElement id : order) {
                    JsonObject r = find(replies, id.getAsString());
                    if (r != null && !sorted.contains(r)) sorted.add(r);
                }
                for (JsonElement r : replies) {
                    if (!sorted.contains(r)) sorted.add(r);
                }
                replies.asList().clear();
                replies.addAll(sorted);
                BackendServer.json(ex, "200", "保存成功", null);
                break;
            default:
                return false;
        }
        return true;
    }

    /** The user's list under key, made empty when missing. */
    private static JsonArray list(BackendServer b, String key, String fansId) {
        if (!b.data().has(key)) b.data().add(key, new JsonObject());
        JsonObject all = b.data().getAsJsonObject(key);
        if (!all.has(fansId)) all.add(fansId, new JsonArray());
        return all.getAsJsonArray(fansId);
    }

    private static JsonObject find(JsonArray list, String id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }
}
