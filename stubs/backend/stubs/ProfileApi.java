// Stand-in backend endpoints of the profile tab, settings and account screens: contact number, homework count, user
// info, password change, the WeChat service account, and the log upload config; data in profile.json.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ProfileApi implements BackendServer.Api {

    @Override
    public boolean handle(BackendServer b, HttpExchange ex, String path, Map<String, String> p) throws IOException {
        JsonObject user;
        switch (path) {
            case "/onlineapi/user/app/changePassword":
                if ((user = b.user(ex, p)) == null) break;
                JsonObject account = accountOf(b, user);
                if ("1".equals(p.get("type")) && !BackendServer.passwordHash(account).equals(p.get("old_password"))) {
                    BackendServer.json(ex, "400", "原密码错误", null);
                } else if ("2".equals(p.get("type")) && !account.get("phone").getAsString().equals(p.get("phone"))) {
                    BackendServer.json(ex, "400", "手机号与当前账号不符", null);
                } else if ("2".equals(p.get("type")) && (b.smsCode(account.get("area").getAsString(), p.get("phone")) == null
                        || !b.smsCode(account.get("area").getAsString(), p.get("phone")).equals(p.get("code")))) {
                    BackendServer.json(ex, "400", "验证码错误", null);
                } else if (p.get("password") == null || p.get("password").isEmpty()) {
                    BackendServer.json(ex, "400", "请输入新密码", null);
                } else {
                    account.addProperty("password_hash", p.get("password"));
                    BackendServer.json(ex, "200", "密码已修改,请使用新密码重新登录", null);
                }
                break;
            case "/onlineapi/user/app/getUserNumberValue":
                if ((user = b.user(ex, p)) == null) break;
                BackendServer.json(ex, "200", "success", b.data().getAsJsonObject("contactNumbers").get(user.get("org_id").getAsString()));
                break;
            case "/onlineapi/user/index/getCourseRead":
                if ((user = b.user(ex, p)) == null) break;
                BackendServer.json(ex, "200", "success", b.data().getAsJsonObject("unreadHomework").get(user.get("fansId").getAsString()));
                break;
            case "/onlineapi/user/index/getUserInfo":
                if ((user = b.user(ex, p)) == null) break;
                BackendServer.json(ex, "200", "success", user);
                break;
            case "/getQrcode":
                if ((user = b.user(ex, p)) == null) break;
                JsonObject qrcode = new JsonObject();
                qrcode.addProperty("url", b.data().getAsJsonObject("serviceAccount").get("followUrl").getAsString()
                        + "?org_id=" + user.get("org_id").getAsString() + "&fans_id=" + user.get("fansId").getAsString());
                BackendServer.json(ex, "200", "success", qrcode);
                break;
            case "/userUnbind":
                if ((user = b.user(ex, p)) == null) break;
                user.addProperty("is_bind", "0");
                user.remove("openid");
                BackendServer.json(ex, "200", "解绑成功", null);
                break;
            case "/web/config/log/student_config.json":
                BackendServer.send(ex, 200, "application/json; charset=utf-8",
                        b.data().get("studentConfig").toString().getBytes(StandardCharsets.UTF_8));
                break;
            default:
                return false;
        }
        return true;
    }

    private static JsonObject accountOf(BackendServer b, JsonObject user) {
        for (JsonElement e : b.data().getAsJsonArray("accounts")) {
            if (e.getAsJsonObject().get("user") == user) return e.getAsJsonObject();
        }
        return null;
    }
}
