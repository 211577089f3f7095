/*
 * Downloads a URL to a local path with OkHttp, blocking the calling thread. If the file already
 * exists, a HEAD request fetches Content-Length, and the download is skipped when the local size
 * matches. Otherwise a GET streams the body over the file in 4 KB chunks. A non-2xx response on
 * either request becomes an IOException.
 */
package com.selrivia.coral.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FileDownloader {

    /**
     * One client serves both the HEAD and the GET requests of this instance.
     */
    private OkHttpClient client = new OkHttpClient();

    public void downloadFile(String url, String localPath) throws IOException {
        File file = new File(localPath);

        if (file.exists()) {
            long localSize = file.length();
            long remoteSize = getRemoteFileSize(url);

            // A missing Content-Length yields -1, which no real file length equals, so the file is
            // fetched again.
            if (localSize == remoteSize) {
                System.out.println("File already downloaded. Skipping download.");
                return;
            } else {
                System.out.println("File exists but sizes differ. Downloading again.");
            }
        }

        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }

            ResponseBody responseBody = response.body();
            // With a null body nothing is written, and an existing file is left as it was.
            if (responseBody != null) {
                saveToFile(responseBody.byteStream(), localPath);
            }
        }
    }

    private long getRemoteFileSize(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .head()
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }

            String contentLength = response.header("Content-Length");
            return contentLength != null ? Long.parseLong(contentLength) : -1;
        }
    }

    /**
     * FileOutputStream without append truncates the file first, so an earlier partial copy is
     * overwritten rather than extended. The input stream is not closed here; closing the Response
     * in downloadFile releases it.
     */
    private void saveToFile(InputStream inputStream, String localPath) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesRead;
        try (FileOutputStream fos = new FileOutputStream(new File(localPath))) {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Runs one download from the command line and prints any IOException.
     */
    public static void main(String[] args) {
        FileDownloader downloader = new FileDownloader();
        try {
            downloader.downloadFile("https://example.com/file.zip", "/path/to/local/file.zip");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
