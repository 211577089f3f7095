/*
 * Shows an app-update dialog and, when the user confirms, downloads the new APK with AppUpdater
 * while posting download progress over EventBus. showAlertDialog builds the shared customDialog.
 * Its positive button asks for notification permission on Android 13 and later, then calls
 * downloadApk. downloadApk checks the URL and external storage before startDoad configures and
 * starts the download. A mandatory update keeps the dialog open after the download begins, and an
 * optional one dismisses it.
 */
package com.selrivia.coral.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.galdalor.common.MessageEvent
import com.king.app.updater.AppUpdater
import com.king.app.updater.callback.AppUpdateCallback
import com.king.app.updater.http.OkHttpManager
import com.selrivia.coral.R
import com.selrivia.coral.splash.UpdateVersionDialog
import org.greenrobot.eventbus.EventBus

object UpdateHelp {

    /**
     * Holds the most recently built dialog. It is lateinit, so reading it before showAlertDialog
     * has run throws, which isShowDialog lets callers check first.
     */
    lateinit var customDialog: UpdateVersionDialog

    /**
     * This is true once any dialog has been created, even if it was dismissed since; it does not
     * check whether the dialog is visible.
     */
    fun isShowDialog(): Boolean {
        return ::customDialog.isInitialized
    }

    /**
     * The version is shown wrapped in dashes, so "2.1" is displayed as "-v2.1-"; must decides both
     * the cancel button and whether the dialog closes on confirm.
     */
    fun showAlertDialog(version: String, size: String, hint: String, must: Boolean,
        versionCode: Int,url: String,activity: FragmentActivity) {
        customDialog = UpdateVersionDialog(activity, R.style.CustomDialog)
        customDialog.setVersionCode("-v${version}-")
        customDialog.setSize(size)
        customDialog.setVersionHitn(hint)
        // The cancel button is offered only for optional updates.
        customDialog.showCancle(!must)
        customDialog.setOnPositiveListener {
            // The permission request is asynchronous, and the download starts right away without
            // waiting for the user's answer.
            requestNotificationPermissionIfNeeded(activity)
            downloadApk(activity,url, versionCode)
            customDialog.setBtnBackground()
            // A mandatory update leaves the dialog showing after the download starts.
            if (!must) customDialog.dismiss()
        }
        customDialog.setOnNegateListener {
            customDialog.dismiss()
        }
        customDialog.show()
    }

    /**
     * 下载apk文件。
     */
    fun downloadApk(mContext: Context, downUrl: String, versionCode: Int) {
        // An empty URL returns silently, with no toast and no download.
        if (TextUtils.isEmpty(downUrl)) {
            return
        }

        val state: String = Environment.getExternalStorageState()
        // The download only runs while external storage is mounted; otherwise a short toast is
        // shown instead.
        if (state == Environment.MEDIA_MOUNTED) {
            // Any exception from building or starting the updater is printed and swallowed, so the
            // caller never sees a failure.
            try {
                startDoad(mContext, downUrl, versionCode)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            ToastUtils.showShort("没有sdcard，请安装上再试")
        }
    }

    private fun requestNotificationPermissionIfNeeded(activity: FragmentActivity) {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU), so older
        // versions have nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) return
        // The user's answer arrives in the activity's onRequestPermissionsResult under
        // REQUEST_CODE_NOTIFICATION_UPDATE.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_CODE_NOTIFICATION_UPDATE
        )
    }

    fun startDoad(mContext: Context, downUrl: String, versionCode: Int) {
        // The filename uses the installed app's version name, so version "1.0" saves as
        // "lkk_v1.0.apk".
        val version = AppUtils.getAppVersionName()
        AppUpdater.Builder()
            .setUrl(downUrl)
            .setVersionCode(versionCode)
            .setFilename(String.format("lkk_v%s.apk", version))
            .build(mContext)
            .setHttpManager(OkHttpManager.getInstance())
            // Each whole percent goes to the update dialog as a "4" event with the percent as its value.
            .setUpdateCallback(object : AppUpdateCallback() {
                override fun onProgress(progress: Long, total: Long, isChanged: Boolean) {
                    // Integer division truncates the percent: 512 of 2048 bytes gives "25". The
                    // isChanged flag keeps repeated values from being posted.
                    if (isChanged) EventBus.getDefault().post(MessageEvent("4").apply { value = (progress * 100 / total).toString() })
                }
            })
            .start()
    }

    /**
     * Identifies the notification-permission request when its result comes back to the activity.
     */
    private const val REQUEST_CODE_NOTIFICATION_UPDATE = 13328
}
