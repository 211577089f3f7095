/*
 * Opens the homework page in the kit's web view screen, handing it the page address under "url"
 * and the screen title under "title".
 */
package com.selrivia.coral.web;

import android.app.Activity;
import android.content.Intent;

import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity;

/**
 * The student's homework: the organisation's homework page, beside its other pages under
 * /insertmoblie/.
 */
public class WorkActivity extends WebViewActivity {

    public static void start(Activity activity) {
        UserBean user = UserBean.getInstance();
        Intent intent = new Intent(activity, WorkActivity.class);
        // The saved user's token and org_id go after the hash route as query parameters, so the
        // page reads them itself.
        intent.putExtra("url", user.wxUrl + "/insertmoblie/#/homework?insertmoblie=1&token=" + user.token + "&orgId=" + user.org_id);
        intent.putExtra("title", "我的作业");
        activity.startActivity(intent);
    }
}
