package com.selrivia.phone.tuicore;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's organisation as the JSON {"org_id": ...} that goes into the messages' custom data.
 */
public class UserOrgId {

    private static final String PREFS = "user_org_id";

    public static void setUserInfo(Context context, String orgId) {
        JSONObject json = new JSONObject();
        try {
            json.put("org_id", orgId == null ? "" : orgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("org_id", json.toString()).apply();
    }

    /** The JSON saved by setUserInfo, or "" before it. */
    public static String getUserInfo(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("org_id", "");
    }
}
