// Stand-in for Fetch 2 (not served by Maven Central): a download's request, state and bytes so far.
package com.tonyodev.fetch2;

public class Download {
    final int id;
    final String url;
    final String file;
    volatile Status status = Status.ADDED;
    volatile long downloaded;
    volatile long total = -1;

    Download(Request request) {
        id = request.getId();
        url = request.getUrl();
        file = request.getFile();
    }

    Download copy() {
        Download d = new Download(new Request(url, file));
        d.status = status;
        d.downloaded = downloaded;
        d.total = total;
        return d;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public Status getStatus() {
        return status;
    }

    /** Percent done, 0 while the size is unknown. */
    public int getProgress() {
        return total > 0 ? (int) (downloaded * 100 / total) : 0;
    }
}
