/*
 * Fetches an HLS playlist with OkHttp and turns it into an M3u8Info for download. parse follows
 * #EXT-X-STREAM-INF entries until it reaches a media playlist, which parseMedia then reads line by
 * line. Tag lines such as #EXTINF and #EXT-X-BYTERANGE are held in local state until the next URI
 * line turns them into a TsInfo. attribute pulls the key URI out of a tag, and fetch does the
 * blocking HTTP GET that both steps rely on.
 */
package com.tencent.liteav.demo.superplayer.download.hxc.m3u8;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads an HLS playlist for download. A master playlist is followed to its first variant. Each
 * segment's URI is resolved against the playlist's URL and named by its index; an
 * #EXT-X-BYTERANGE gives an inclusive range, continuing after the previous one when it has no
 * offset. The header keeps #EXTM3U and the playlist-wide tags for the local copy.
 */
public class M3u8Parser {
    /**
     * Bounds how many master playlists are followed: with 5, hops 0 through 5 allow up to six
     * fetches before parse gives up.
     */
    private static final int MAX_REDIRECTS = 5;
    private final OkHttpClient client;

    public M3u8Parser(OkHttpClient client) {
        this.client = client;
    }

    public M3u8Info parse(String url) throws IOException {
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            // HttpUrl.get throws IllegalArgumentException, not IOException, when the URL is
            // malformed.
            HttpUrl base = HttpUrl.get(url);
            String[] lines = fetch(url).split("\r?\n");
            String variant = null;
            // Stops at the first variant, taking the first non-blank, non-comment line after the
            // first #EXT-X-STREAM-INF; later variants are ignored.
            for (int i = 0; i < lines.length && variant == null; i++) {
                if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
                    for (int j = i + 1; j < lines.length && variant == null; j++) {
                        if (!lines[j].trim().isEmpty() && !lines[j].startsWith("#")) variant = lines[j].trim();
                    }
                }
            }
            if (variant == null) return parseMedia(base, lines);
            // The variant may be relative, so it is resolved against the playlist that listed it,
            // and the next pass fetches the result.
            url = base.resolve(variant).toString();
        }
        throw new IOException("too many nested playlists: " + url);
    }

    private M3u8Info parseMedia(HttpUrl base, String[] lines) throws IOException {
        StringBuilder header = new StringBuilder("#EXTM3U\n");
        List<TsInfo> segments = new ArrayList<>();
        String keyUrl = "";
        float duration = 0;
        long rangeLength = -1;
        long rangeOffset = -1;
        // Tracks where the previous byte range ended, so a BYTERANGE with no @offset can continue
        // from it.
        long nextOffset = 0;
        boolean seenSegment = false;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.equals("#EXTM3U") || line.equals("#EXT-X-ENDLIST")) continue;
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring(8);
                int comma = value.indexOf(',');
                // For "#EXTINF:9.97,Intro" the text before the comma gives 9.97; a non-numeric
                // value throws NumberFormatException out of parse.
                duration = Float.parseFloat((comma >= 0 ? value.substring(0, comma) : value).trim());
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String[] parts = line.substring(17).split("@");
                rangeLength = Long.parseLong(parts[0].trim());
                // Given "1000@0" and then "500", the first segment spans 0–999 and nextOffset
                // becomes 1000, so the second spans 1000–1499.
                rangeOffset = parts.length > 1 ? Long.parseLong(parts[1].trim()) : nextOffset;
            } else if (line.startsWith("#EXT-X-KEY:")) {
                // Only the last non-NONE key is kept; a METHOD=NONE line leaves any earlier keyUrl
                // as it was.
                if (!line.contains("METHOD=NONE")) keyUrl = attribute(base, line, "URI");
            } else if (line.startsWith("#")) {
                // Only #EXT-X- tags that appear before the first segment URI go into the header,
                // and #EXT-X-MAP is left out; tags found later are dropped.
                if (!seenSegment && line.startsWith("#EXT-X-") && !line.startsWith("#EXT-X-MAP")) header.append(line).append('\n');
            } else {
                seenSegment = true;
                // resolve returns null when the line cannot form a URL against the base, and the
                // raw line is kept in that case.
                String uri = base.resolve(line) == null ? line : base.resolve(line).toString();
                // Local names come from the segment's index, zero-padded to five digits, so the
                // fifth segment is "00004.ts".
                TsInfo ts = new TsInfo(uri, String.format("%05d.ts", segments.size()), duration);
                if (rangeLength >= 0) {
                    ts.rangeStart = rangeOffset;
                    ts.rangeEnd = rangeOffset + rangeLength - 1;
                    nextOffset = rangeOffset + rangeLength;
                }
                segments.add(ts);
                // Reset so that the next URI does not inherit this segment's duration or range;
                // rangeOffset is only read while rangeLength is non-negative.
                duration = 0;
                rangeLength = -1;
            }
        }
        // A media playlist with no URI lines is rejected here rather than returning an empty
        // download.
        if (segments.isEmpty()) throw new IOException("no segments in playlist " + base);
        return new M3u8Info(segments, keyUrl, header.toString());
    }

    private static String attribute(HttpUrl base, String line, String name) {
        int at = line.indexOf(name + "=\"");
        if (at < 0) return "";
        // Skips past the name, the '=' and the opening quote; for URI="k.bin" the value is k.bin,
        // which is then resolved against the playlist URL.
        int start = at + name.length() + 2;
        String value = line.substring(start, line.indexOf('"', start));
        HttpUrl resolved = base.resolve(value);
        return resolved == null ? value : resolved.toString();
    }

    private String fetch(String url) throws IOException {
        // try-with-resources closes the response, and with it the body, even when the status check
        // below throws.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new IOException("HTTP " + response.code() + " url=" + url);
            return response.body().string();
        }
    }
}
