/*
 * Static helpers for an Android app: a permission flow that explains the need in a dialog before
 * asking, Chinese labels for permissions, file reading, a numeric date, opening the app's settings
 * page and a tablet check. handlePermission first runs the requested names through
 * adaptStoragePermissions and skips every dialog when nothing is left or all are already granted.
 * Denials route through getPermissionDes, which joins the getStr labels, to build the text of a
 * settings prompt or a toast.
 */
package com.selrivia.coral.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.selrivia.coral.R;
import com.selrivia.coral.splash.SelectBlueDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Utils {

    /**
     * Read once when the class loads, using the default time zone's short daylight-time name.
     */
    public static final String mDisplayName = TimeZone.getDefault()
            .getDisplayName(true, TimeZone.SHORT);		//时区

    /**
     * The callback is only ever called with true: at once when nothing needs asking or all is
     * granted, or after the system request grants every permission. Cancelling the explanation
     * dialog, or a partial grant, calls nothing.
     */
    public static void handlePermission(final FragmentActivity activity, String content, final Action<Boolean> callback, String... permissions) {
        if (activity == null) return;
        if (activity.isFinishing()) return;
        // The adapted array, not the raw arguments, is what gets checked, requested and described,
        // so the storage rewrite applies to all three.
        String[] needHostPermissions = adaptStoragePermissions(permissions);
        if (needHostPermissions.length == 0) {
            if (callback != null) callback.call(true);
            return;
        }
        List<String> permissionList1 = Arrays.asList(needHostPermissions);
        if (XXPermissions.isGranted(activity, permissionList1)) {
            if (callback != null) callback.call(true);
            return;
        }
        SelectBlueDialog dialog = new SelectBlueDialog(activity, R.style.CustomDialog);
        dialog.setContent(content);
        dialog.setCancleText("取消", ContextCompat.getColor(activity, R.color.blue));
        dialog.setSureText("我知道了", ContextCompat.getColor(activity, R.color.blue));
        // The system request starts only after the user confirms the explanation dialog.
        dialog.setOnPositiveListener(view -> {
            dialog.dismiss();
            //权限请求
            XXPermissions.with(activity).permission(permissionList1).request(new OnPermissionCallback() {
                @Override
                public void onGranted(List<String> permissions, boolean all) {
                    if (all) {
                        if (callback != null) callback.call(true);
                    }
                }
                @Override
                public void onDenied(List<String> permissions, boolean never) {
                    // When a permission is denied permanently, the system won't ask again, so the
                    // user is offered the settings screen instead; an ordinary denial only shows a
                    // toast.
                    if (never) {
                        SelectBlueDialog dialog = new SelectBlueDialog(activity, R.style.CustomDialog);
                        dialog.setTitle("权限提示");
                        dialog.setSureText("去设置", ContextCompat.getColor(activity, R.color.blue));
                        dialog.setCancleText("取消", ContextCompat.getColor(activity, R.color.blue));
                        // Storage requests have become READ_MEDIA_IMAGES here, which getStr still
                        // labels as storage.
                        String permissionDes = Utils.getPermissionDes(needHostPermissions);
                        dialog.setContent(String.valueOf(Html
                                .fromHtml("检测到您未开启<font color='#DB3A32'> " + permissionDes + "</font>，请手动开启")));
                        dialog.setOnPositiveListener(view -> {
                            dialog.dismiss();
                            //跳转至应用程序设置界面
                            XXPermissions.startPermissionActivity(activity, permissionList1);
                        });
                        dialog.setOnNegateListener(view -> dialog.dismiss());
                        dialog.show();
                    } else Toast.makeText(activity, "请允许" + Utils.getPermissionDes(needHostPermissions) + "后重试！", Toast.LENGTH_SHORT).show();
                }
            });
        });
        dialog.setOnNegateListener(view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * 去除重复权限和存储权限；若请求中含有存储权限且系统版本 >= 33，则改为申请 READ_MEDIA_IMAGES
     */
    private static String[] adaptStoragePermissions(String... permissions) {
        // A null or empty input yields an empty array, which handlePermission treats as nothing to
        // request.
        if (permissions == null || permissions.length == 0) return new String[0];
        List<String> permissionList = new ArrayList<>();
        boolean hasReadWriteStorage = false;
        for (String p : permissions) {
            if (p == null) continue;
            // Storage names are always removed; they come back only as READ_MEDIA_IMAGES on API 33
            // and above. For example, {CAMERA, WRITE_EXTERNAL_STORAGE, CAMERA} becomes {CAMERA,
            // READ_MEDIA_IMAGES} on API 33 but just {CAMERA} on API 30.
            if (p.contains("READ_EXTERNAL_STORAGE")
                    || p.contains("WRITE_EXTERNAL_STORAGE")
                    || p.contains("MANAGE_EXTERNAL_STORAGE")) {
                hasReadWriteStorage = true;
            } else {
                // Duplicates are dropped while the first-seen order is kept.
                if (!permissionList.contains(p)) permissionList.add(p);
            }
        }
        if (hasReadWriteStorage) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!permissionList.contains(Manifest.permission.READ_MEDIA_IMAGES)) {
                    permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
                }
            }
        }
        return permissionList.toArray(new String[0]);
    }

    /**
     * Joins the getStr label of each kept permission with "和", so {CAMERA, RECORD_AUDIO} gives
     * "相机权限和录音权限". Null or empty input gives an empty string.
     */
    public static String getPermissionDes(String... permission) {
        if (permission == null) return "";
        if (permission.length < 1) return "";
        List<String> permissionList = new ArrayList<>(permission.length);
        int storagePermissionCount = 0;
        for (String p : permission) {
            if (storagePermissionCount > 1 && p.contains("READ_EXTERNAL_STORAGE") || p.contains("WRITE_EXTERNAL_STORAGE")) {
                storagePermissionCount++;
            } else {
                permissionList.add(p);
            }
        }
        int lastIndex = permissionList.size() - 1;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < permissionList.size(); i++) {
            sb.append(getStr(permissionList.get(i)));
            if (i == lastIndex) return sb.toString();
            sb.append("和");
        }
        return "";
    }

    /**
     * Matching uses substrings, so either the short or the full "android.permission." name works,
     * and the first matching branch wins. Unknown names map to an empty string, which leaves an
     * empty slot between separators in getPermissionDes.
     */
    public static String getStr(String permission) {
        if (TextUtils.isEmpty(permission)) return "";
        if (permission.contains("CAMERA")) return "相机权限";
        else if (permission.contains("READ_CONTACTS")) return "通讯录权限";
        else if (permission.contains("READ_EXTERNAL_STORAGE") || permission.contains("WRITE_EXTERNAL_STORAGE") || permission.contains("READ_MEDIA_IMAGES")) return "存储权限";
        else if (permission.contains("RECORD_AUDIO")) return "录音权限";
        else if (permission.contains("READ_PHONE_STATE")) return "电话状态权限";
        else if (permission.contains("ACCESS_FINE_LOCATION")) return "精准位置权限";
        else if (permission.contains("ACCESS_COARSE_LOCATION")) return "粗略位置权限";
        else if (permission.contains("ACCESS_BACKGROUND_LOCATION")) return "后台位置权限";
        else return "";
    }

    /**
     * 读取文件内容
     * @return json
     */
    public static String getJson(File fileName){
        // readLine strips line terminators, so the lines are joined with no newlines between them.
        StringBuffer sb=new StringBuffer();
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName))) {
            String data="";
            while ((data = bufferedReader.readLine()) != null){
                sb.append(data);
            }
        } catch (IOException e) {
            // On a read error, whatever was read so far is returned, possibly an empty string.
            e.printStackTrace();
        }
        return sb.toString();
    }


    @SuppressLint("SimpleDateFormat")
    public static int getIntDate(){
        // The eight digits yyyyMMdd fit in an int, and later days give larger numbers, so the
        // results can be compared as integers.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        formatter.setTimeZone(TimeZone.getDefault());
        String date = formatter.format(new Date());
        return Integer.parseInt(date);
    }

    /**
     * Go to the details page of the app
     */
    public static void goAppSettingDetail(Context context) {
        // Any failure, such as no activity handling the intent, is caught and replaced by a toast
        // asking the user to open settings by hand.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package" scheme with the app's own package name tells the details screen which
            // app to show.
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "自动跳转失败，请自行到设置中开启", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isTablet(Context context) {
        // Masking out the screen size bucket and comparing it with LARGE counts both large and
        // xlarge screens as tablets.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        // Smaller size buckets fall back to a physical-diagonal check, so a device can still count
        // as a tablet by its real size.
        if (xlarge == false)
            return isPad(context);
        return xlarge;
    }

    private static boolean isPad(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // Pixels divided by dpi gives inches. For example, 1080/400 = 2.7 and 2340/400 = 5.85 give
        // a diagonal of about 6.44, a phone; seven inches and more count as a pad.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        // 屏幕尺寸
        double screenInches = Math.sqrt(x + y);
        // The 7.0 threshold is inclusive, so a diagonal of exactly seven inches counts as a pad.
        return screenInches >= 7.0;
    }
}
