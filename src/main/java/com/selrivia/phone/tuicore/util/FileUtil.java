package com.selrivia.phone.tuicore.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.selrivia.phone.tuicore.TUIConfig;

import java.io.File;
import java.util.Locale;

/**
 * Files on the device.
 */
public class FileUtil {

    /**
     * Opens the file at path with an app that views its type, found from the extension of fileName
     * (or of the path); tells the user when no app can.
     */
    public static void openFile(String path, String fileName) {
        Context context = TUIConfig.getAppContext();
        String name = fileName != null && fileName.contains(".") ? fileName : path;
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type != null ? type : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.toastShortMessage("没有可以打开该文件的应用");
        }
    }

    /** A size in bytes as B, KB, MB or GB, for example 1536 as "1.50KB". */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }
}
