package com.selrivia.phone.tuikit.tuichat.util;

import android.os.Build;

import com.blankj.utilcode.util.ActivityUtils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.util.List;

/**
 * Asks for a permission from the screen in front.
 */
public class PermissionHelper {

    /** Reading the user's pictures. */
    public static final int PERMISSION_STORAGE = 3;

    public static void requestPermission(int type, PermissionCallback callback) {
        String permission = null;
        if (type == PERMISSION_STORAGE) {
            permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Permission.READ_MEDIA_IMAGES : Permission.READ_EXTERNAL_STORAGE;
        }
        if (permission == null) {
            callback.onDenied();
            return;
        }
        XXPermissions.with(ActivityUtils.getTopActivity()).permission(permission).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                callback.onGranted();
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                callback.onDenied();
            }
        });
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }
}
