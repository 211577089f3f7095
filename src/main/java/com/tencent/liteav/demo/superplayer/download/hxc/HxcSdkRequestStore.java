/*
 * Keeps download requests keyed by a verify-info string in a concurrent map and mirrors the whole
 * map into a JSON file under the app's files directory. init points the store at that file and
 * loads earlier entries. save and remove change the map and then rewrite the file, while get reads
 * only from memory. Until init gets a non-null context, file stays null, so changes live in memory
 * only. toJson flattens each request to a JSON object and fromJson rebuilds it, including one
 * optional nested child request.
 */
package com.tencent.liteav.demo.superplayer.download.hxc;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class HxcSdkRequestStore {

    /**
     * Lookups use only this map, and every write rebuilds the file from it; keys are non-empty
     * verify-info strings.
     */
    private final ConcurrentHashMap<String, HxcDownloadRequest> memory = new ConcurrentHashMap<>();
    /**
     * Null until init gets a context; load and persist do nothing while it is null.
     */
    private File file;

    void init(Context context) {
        if (context == null) {
            return;
        }
        File dir = new File(context.getFilesDir(), "hxc_downloads");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        file = new File(dir, "sdk_requests.json");
        // Loading runs after file is set, and saved entries replace any in-memory entries that
        // have the same key.
        load();
    }

    void save(String verifyInfo, HxcDownloadRequest request) {
        if (TextUtils.isEmpty(verifyInfo) || request == null) {
            return;
        }
        // A second save with the same key replaces the earlier request before the file is
        // rewritten.
        memory.put(verifyInfo, request);
        persist();
    }

    HxcDownloadRequest get(String verifyInfo) {
        if (TextUtils.isEmpty(verifyInfo)) {
            return null;
        }
        return memory.get(verifyInfo);
    }

    void remove(String verifyInfo) {
        if (TextUtils.isEmpty(verifyInfo)) {
            return;
        }
        // The file is rewritten only when an entry was actually removed.
        if (memory.remove(verifyInfo) != null) {
            persist();
        }
    }

    private void load() {
        if (file == null || !file.exists()) {
            return;
        }
        // Any read or parse failure is swallowed. A corrupt file is treated like an empty one and
        // is overwritten by the next persist.
        try {
            String content = readText(file);
            JSONObject root = new JSONObject(content);
            Iterator<String> iterator = root.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // optJSONObject returns null for values that are not objects, so those keys are
                // skipped.
                HxcDownloadRequest request = fromJson(root.optJSONObject(key));
                if (request != null) {
                    memory.put(key, request);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void persist() {
        if (file == null) {
            return;
        }
        try {
            // Serializes the full map and overwrites the file, so the file holds only current
            // entries. A failed write is ignored, and the change stays in memory.
            JSONObject root = new JSONObject();
            for (Map.Entry<String, HxcDownloadRequest> entry : memory.entrySet()) {
                root.put(entry.getKey(), toJson(entry.getValue()));
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null fields are stored as empty strings, so a null field reads back as an empty string after
     * a reload.
     */
    private static JSONObject toJson(HxcDownloadRequest request) throws Exception {
        JSONObject object = new JSONObject();
        object.put("url", safe(request.url));
        object.put("videoId", safe(request.videoId));
        object.put("userId", safe(request.userId));
        object.put("chapterId", safe(request.chapterId));
        object.put("courseId", safe(request.courseId));
        object.put("classId", safe(request.classId));
        object.put("fileId", safe(request.fileId));
        object.put("videoName", safe(request.videoName));
        object.put("courseName", safe(request.courseName));
        object.put("imagePath", safe(request.imagePath));
        object.put("fileSize", request.fileSize);
        object.put("duration", request.duration);
        object.put("isEncrypted", request.isEncrypted);
        object.put("secureFileId", safe(request.secureFileId));
        object.put("secureSign", safe(request.secureSign));
        object.put("secureSecretId", safe(request.secureSecretId));
        object.put("secureTimestamp", safe(request.secureTimestamp));
        if (request.child != null) {
            JSONObject child = new JSONObject();
            child.put("url", safe(request.child.url));
            child.put("fileId", safe(request.child.fileId));
            child.put("fileSize", request.child.fileSize);
            child.put("isEncrypted", request.child.isEncrypted);
            child.put("secureFileId", safe(request.child.secureFileId));
            child.put("secureSign", safe(request.child.secureSign));
            child.put("secureSecretId", safe(request.child.secureSecretId));
            child.put("secureTimestamp", safe(request.child.secureTimestamp));
            object.put("child", child);
        }
        return object;
    }

    private static HxcDownloadRequest fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        // The opt getters turn missing keys into empty strings, 0 or false, so partial entries
        // still load.
        HxcDownloadRequest request = new HxcDownloadRequest(
                object.optString("url"),
                object.optString("videoId"),
                object.optString("userId")
        )
                .chapterId(object.optString("chapterId"))
                .courseId(object.optString("courseId"))
                .classId(object.optString("classId"))
                .fileId(object.optString("fileId"))
                .videoName(object.optString("videoName"))
                .courseName(object.optString("courseName"))
                .imagePath(object.optString("imagePath"))
                .fileSize(object.optLong("fileSize"))
                .duration(object.optLong("duration"))
                .encrypted(object.optBoolean("isEncrypted"));
        // Credentials are restored only when secureFileId is non-empty. A request saved with a
        // null secureFileId reloads with no credential, even if its sign and secret were stored.
        if (!TextUtils.isEmpty(object.optString("secureFileId"))) {
            request.secureCredential(
                    object.optString("secureFileId"),
                    object.optString("secureSign"),
                    object.optString("secureSecretId"),
                    object.optString("secureTimestamp")
            );
        }
        JSONObject child = object.optJSONObject("child");
        if (child != null) {
            HxcDownloadRequest.ChildRequest childRequest = new HxcDownloadRequest.ChildRequest(
                    child.optString("url"),
                    child.optString("fileId")
            )
                    .fileSize(child.optLong("fileSize"))
                    .encrypted(child.optBoolean("isEncrypted"));
            // The child follows the same rule as the parent: its credential is kept only when its
            // secureFileId is non-empty.
            if (!TextUtils.isEmpty(child.optString("secureFileId"))) {
                childRequest.secureCredential(
                        child.optString("secureFileId"),
                        child.optString("secureSign"),
                        child.optString("secureSecretId"),
                        child.optString("secureTimestamp")
                );
            }
            request.child(childRequest);
        }
        return request;
    }

    /**
     * Reads the whole file in 4096-byte chunks and decodes it as UTF-8, the encoding persist
     * writes.
     */
    private static String readText(File file) throws Exception {
        try (FileInputStream fis = new FileInputStream(file);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            while (true) {
                int len = fis.read(buffer);
                if (len == -1) {
                    break;
                }
                bos.write(buffer, 0, len);
            }
            return bos.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
