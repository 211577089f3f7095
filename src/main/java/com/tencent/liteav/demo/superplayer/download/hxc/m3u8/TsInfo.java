/*
 * Describes one playlist segment: its URL, local file name, duration, optional byte range and
 * downloaded flag.
 */
package com.tencent.liteav.demo.superplayer.download.hxc.m3u8;

public class TsInfo {
    public String url;
    public String rawUrl;
    public String localName;
    public float duration;
    /**
     * A value of -1 in either bound means the segment has no byte range.
     */
    public long rangeStart = -1;
    public long rangeEnd = -1;
    public boolean downloaded;

    public TsInfo(String url, String localName, float duration) {
        this.url = url;
        this.rawUrl = url;
        this.localName = localName;
        this.duration = duration;
    }

    /**
     * True only when start is set and end is not before it: 0 to 499 qualifies, 500 to 499 does
     * not.
     */
    public boolean hasByteRange() {
        return rangeStart >= 0 && rangeEnd >= rangeStart;
    }
}
