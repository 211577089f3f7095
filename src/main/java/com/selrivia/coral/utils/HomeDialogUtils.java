/*
 * Drives the home screen's start-up chain: announcement dialogs first, then two domain
 * configuration fetches, plus a separate app update prompt. initNetData loads the announcements
 * and the list saved under "notice_info". showDialog then shows the notices one at a time, each
 * dismissal triggering the next. When the queue is empty it saves the type "1" notices seen and
 * calls initJsonData, which downloads domainConfig.json, stores its text under "domainConfig", and
 * then has qryTypeConfigData store a live domain under "fakeDomainConfig". startUpdate and
 * setProgress stand apart and delegate their dialogs to UpdateHelp.
 */
package com.selrivia.coral.utils;

import android.os.Environment;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galdalor.common.UrlParams;
import com.selrivia.coral.bean.SystemNoticeBean;
import com.selrivia.coral.bean.UpdateBean;
import com.selrivia.coral.bean.UpdateOtherBean;
import com.selrivia.coral.splash.SystemNoticeDialog;
import com.selrivia.phone.tuicore.UserBean;
import com.selrivia.phone.tuicore.util.ToastUtil;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Description:弹窗事件类
 */

public class HomeDialogUtils {
    private AppCompatActivity activity;
    /**
     * Holds the dialog currently on screen; it is replaced each time showDialog shows the next
     * notice.
     */
    private SystemNoticeDialog systemNoticeDialog;//通知消息类
    /**
     * systemNoticeBeans is the queue, consumed from index 0; saveNoticeBeans is the list read back
     * from "notice_info".
     */
    private List<SystemNoticeBean> systemNoticeBeans, saveNoticeBeans;//全部数据
    /**
     * Collects every type "1" notice passed in this run, whether shown or skipped, and becomes the
     * new "notice_info" value, so saved ids absent from the current response are dropped.
     */
    private List<SystemNoticeBean> newNoticeBean = new ArrayList<>(16);//新公共数据集合

    public HomeDialogUtils(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs asynchronously. A request error or a non-"200" code skips the dialogs and goes straight
     * to initJsonData, while a parse exception only logs and ends the chain there.
     */
    public void initNetData() {
        Map<String, String> params = new HashMap<>();
        params.put("token", UserBean.getInstance().token);
        GetBuilder getBuilder = (GetBuilder) UrlParams.getNormalHttpUtils().url(UrlParams.BaseUrl + "user/announcement");
        getBuilder.params(params).build().execute(new com.zhy.http.okhttp.callback.StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                LogUtils.d("##### StringCallback =" + e.getMessage());
                initJsonData();
            }

            @Override
            public void onResponse(String s, int id) {
                try {
                    LogUtils.d("##### StringCallback =" + s);
                    JSONObject jsonObject = new JSONObject(s);
                    String code = jsonObject.optString("code");
                    String data = jsonObject.optString("data");
                    if ("200".equals(code)) {
                        Type type = new TypeToken<ArrayList<SystemNoticeBean>>() {
                        }.getType();
                        Gson gson = new Gson();
                        // Gson returns null for an empty or "null" data string, and showDialog
                        // treats null as an empty queue.
                        systemNoticeBeans = gson.fromJson(data, type);

                        //加入缓存已显示的通知
                        String notice = (String) SPUtils.getInstance().getString("notice_info", "[]");
                        // The "[]" default makes a first run parse to an empty list.
                        saveNoticeBeans = gson.fromJson(notice, type);
                        showDialog();
                    } else {
                        initJsonData();
                    }
                } catch (Exception e) {
                    LogUtils.e("### StringCallback =" + e.getMessage());
                }
            }
        });
    }

    /**
     * 公告弹窗
     * 类型为1的公告若已在缓存中显示过则跳过
     */
    private void showDialog() {
        // Example: with queue [A (type 1, id already saved), B (type 2)], A is added to
        // newNoticeBean and removed, and the recursion shows B. After B is dismissed the queue is
        // empty, so [A] is saved and initJsonData runs.
        if (systemNoticeBeans != null && systemNoticeBeans.size() > 0) {
            SystemNoticeBean noticeBean = systemNoticeBeans.get(0);

            if ("1".equals(noticeBean.type)) {
                newNoticeBean.add(noticeBean);//加入新缓存数据集
                //判断缓存集合里面是否存在，存则不显示
                if (saveNoticeBeans != null) {
                    for (SystemNoticeBean bean : saveNoticeBeans) {
                        if (bean.id.equals(noticeBean.id)) {
                            // The removal must come before the recursive call, or the same head
                            // would be checked again without end.
                            systemNoticeBeans.remove(0);
                            showDialog();
                            return;
                        }
                    }
                }
            }

            systemNoticeDialog = new SystemNoticeDialog(activity, noticeBean);
            // Dismissal re-enters showDialog, so the next notice appears only after the current
            // one closes.
            systemNoticeDialog.setOnDismissListener(dialog -> {
                showDialog();
            });
            systemNoticeDialog.setCanceledOnTouchOutside(false);//不可点空白处关闭
            systemNoticeDialog.show();
            // The notice is removed right after show(). Dismissal runs later, so the listener sees
            // the queue without this notice.
            systemNoticeBeans.remove(0);
        } else {
            SPUtils.getInstance().put("notice_info", GsonUtils.toJson(newNoticeBean));//存入本地
            initJsonData();
        }
    }

    /**
     * The cache path falls back to the internal files folder when the external cache is null, or
     * when storage is both unmounted and removable. If this lookup throws, a toast is shown and
     * the chain stops before either request.
     */
    private void initJsonData() {
        final String cachePath;
        try {
            //外部存储可用
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    || !Environment.isExternalStorageRemovable()) {
                //若外部缓存目录为空则使用应用内部files目录
                if (activity.getExternalCacheDir() != null) {
                    cachePath = activity.getExternalCacheDir().getPath();
                } else {
                    cachePath = activity.getFilesDir().getAbsolutePath();
                }
            } else {
                cachePath = activity.getFilesDir().getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.toastShortMessage("获取缓存目录失败!");
            return;
        }

        Map<String, String> params = new HashMap<>();
        // The changing timestamp makes every request URL different, so no cached response for an
        // earlier URL can match it.
        params.put("time", String.valueOf(System.currentTimeMillis()));

        GetBuilder getBuilder = (GetBuilder) UrlParams.getNormalHttpUtils().url("https://cdn.example/web/config/domainConfig.json");
        getBuilder.params(params).build().execute(new FileCallBack(cachePath, "domainConfig.json") {
            // Download failures are ignored, so "domainConfig" keeps its previous value.
            @Override
            public void onError(Call call, Exception e, int i) {
            }

            @Override
            public void onResponse(File response, int id) {
                // Reads the path FileCallBack was given (cachePath plus the file name) rather than
                // using the response File.
                File file = new File(cachePath + "/domainConfig.json");
                String json = getJson(file);
                //这个地址是真的地址
                SPUtils.getInstance().put("domainConfig", json);
            }
        });

        // Called without waiting for the download above, so the two requests run concurrently and
        // either may finish first.
        qryTypeConfigData();
    }

    /**
     * Only a "200" code writes "fakeDomainConfig"; a missing data object throws JSONException,
     * which is logged.
     */
    private void qryTypeConfigData() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", UserBean.getInstance().org_id);

        GetBuilder getBuilder = (GetBuilder) UrlParams.getNormalHttpUtils().url("https://api.example/liveapi/api/init/qryTypeConfig");
        getBuilder.params(params).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int i) {
                LogUtils.d("##### CheckToken =" + e.getMessage());
            }

            @Override
            public void onResponse(String s, int id) {
                try {
                    LogUtils.d("##### CheckToken =" + s);
                    JSONObject jsonObject = new JSONObject(s);
                    String code = jsonObject.optString("code");
                    if ("200".equals(code)) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        String live_domain = dataObject.optString("live_domain");
                        SPUtils.getInstance().put("fakeDomainConfig", live_domain); //这个地址是假的地址
                    }
                } catch (Exception e) {
                    LogUtils.e("### StringCallback =" + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns true when a per-org dialog is shown, or when the once-per-date check suppresses the
     * general dialog. Returns false when the general dialog is shown, when no newer version
     * exists, or when result is empty. A non-numeric version code throws NumberFormatException to
     * the caller.
     */
    public boolean startUpdate(String result) {
        if (!TextUtils.isEmpty(result)) {
            UpdateBean bean = GsonUtils.fromJson(result, UpdateBean.class);
            // The per-org branch applies when updateOtherType is "1" and an entry's orgId equals
            // the user's org_id; the first such entry is used. With no match, the general check
            // below runs.
            boolean updateOtherType = "1".equals(bean.updateOtherType);
            List<UpdateOtherBean> updateOtherBeans = bean.updateOtherList;
            if (updateOtherType && updateOtherBeans != null && updateOtherBeans.size() > 0) {
                UpdateOtherBean updateOtherBean;
                for (UpdateOtherBean updateOtherBean1 : updateOtherBeans) {
                    if (UserBean.getInstance().org_id.equals(updateOtherBean1.orgId)) {
                        updateOtherBean = updateOtherBean1;
                        boolean update = false;
                        // updateType "1" forces the dialog and shows a warning toast, even when
                        // the version check that follows returns false without any dialog.
                        if ("1".equals(updateOtherBean.updateType)) {
                            update = true;
                            ToastUtil.toastLongMessage("本次更新改动较大, 如不更新可能会影响使用, 请务必完成更新!");
                        }
                        if (Integer.parseInt(bean.lastVersionCode) <= AppUtils.getAppVersionCode()) {
                            return false;
                        }
                        // An empty name and version code 0 are passed, and the entry's own tip and
                        // url take the place of the bean's.
                        UpdateHelp.INSTANCE.showAlertDialog("", "", updateOtherBean.tip,
                                update, 0, updateOtherBean.url, activity);
                        return true;
                    }
                }

            }
            if (Integer.parseInt(bean.lastVersionCode) > AppUtils.getAppVersionCode()) {
                String uate_tip = "";
                // Adds "##" after each line: ["Fix", "New"] gives "Fix##New##".
                for (String item : bean.desc) {
                    uate_tip += item + "##";
                }
                boolean updateActive = false;
                // The update is forced when the installed code is below canUserVersionCode:
                // installed 10 with canUserVersionCode 12 gives true.
                if (AppUtils.getAppVersionCode() < Integer.parseInt(bean.canUserVersionCode)) {
                    updateActive = true;
                }
                // "2" keeps the computed flag and "3" forces the update. Any other value shows the
                // optional dialog at most once per Utils.getIntDate value: with stored next_Time N
                // and a current value of N, it returns true with no dialog; at N+1 it stores N+1
                // and continues.
                switch (bean.updateType) {
                    case "2":
                        break;
                    case "3":
                        updateActive = true;
                        ToastUtil.toastLongMessage("本次更新改动较大, 如不更新可能会影响使用, 请务必完成更新!");
                        break;
                    default:
                        int time = Utils.getIntDate();
                        int oldTime = SPUtils.getInstance().getInt("next_Time");
                        if (time <= oldTime) {
                            return true;
                        } else {
                            SPUtils.getInstance().put("next_Time", Utils.getIntDate());
                        }
                        break;
                }

                //updateActive:是否强制更新
                UpdateHelp.INSTANCE.showAlertDialog(bean.lastVersionName, "",
                        uate_tip, updateActive, Integer.parseInt(bean.lastVersionCode),
                        bean.lastVersionLink, activity);
            }
        }
        return false;
    }

    /**
     * Joins the lines without separators, so line breaks are dropped. On IOException it returns
     * whatever was read so far, possibly nothing.
     */
    private String getJson(File file) {
        //将读取的文件可存放在StringBuffer字符串中
        StringBuffer stringBuffer1 = new StringBuffer();
        try (BufferedReader bufferedReader = new BufferedReader(
                new FileReader(file))) {
            String line = "";

            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer1.append(line);
            }

        } catch (
                IOException e) {
            e.printStackTrace();
        }
        return stringBuffer1.toString();
    }

    /**
     * Forwards progress text only while UpdateHelp flags its dialog as shown and that dialog
     * exists and is showing; otherwise the value is dropped.
     */
    public void setProgress(String s) {
        if (UpdateHelp.INSTANCE.isShowDialog() && UpdateHelp.INSTANCE.customDialog != null && UpdateHelp.INSTANCE.customDialog.isShowing()) {
            UpdateHelp.INSTANCE.customDialog.setProgress(s);
        }
    }
}
