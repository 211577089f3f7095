/*
 * Describes a parsed playlist: its segment list, an optional key URL and header text, with totals
 * derived once at construction.
 */
package com.tencent.liteav.demo.superplayer.download.hxc.m3u8;

import java.util.List;

public class M3u8Info {
    public List<TsInfo> tsList;
    public boolean hasKey;
    public String keyUrl;
    public String header;
    public float totalDuration;

    public M3u8Info(List<TsInfo> tsList, String keyUrl, String header) {
        this.tsList = tsList;
        this.keyUrl = keyUrl;
        this.hasKey = keyUrl != null && !keyUrl.isEmpty();
        this.header = header;
        // The sum is fixed at construction, and tsList must be non-null. Segments of 10, 10 and
        // 4.5 give 24.5.
        float d = 0f;
        for (TsInfo ts : tsList) d += ts.duration;
        this.totalDuration = d;
    }
}
