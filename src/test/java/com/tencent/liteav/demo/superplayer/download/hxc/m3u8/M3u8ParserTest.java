/*
 * Feeds playlists to M3u8Parser through the stub backend. parse stores the text under a media path
 * and then parses that path on the stub's media host with the shared OkHttp client. The server
 * starts once for the class and stops after it. The tests check master-to-variant resolution,
 * relative and absolute segment addresses, byte ranges, key addresses and the two refusal cases.
 */
package com.tencent.liteav.demo.superplayer.download.hxc.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;

import stubs.BackendServer;

public class M3u8ParserTest {
    static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static M3u8Info parse(String path, String playlist) throws IOException {
        JsonObject media = server.data().getAsJsonObject("download").getAsJsonObject("media");
        // The playlist is registered before parsing so the client's request for it is answered
        // from the stub's media map.
        media.addProperty(path, playlist);
        return new M3u8Parser(OkHttpUtils.getInstance().getOkHttpClient()).parse("https://media.example" + path);
    }

    @Test
    public void aMasterPlaylistLeadsToItsFirstVariantWhoseSegmentsAndByteRangesAreResolved() throws Exception {
        // The variant is registered first because the master only names it, and parsing the master
        // fetches hd/list.m3u8 relative to /t/.
        parse("/t/hd/list.m3u8", "#EXTM3U\n#EXT-X-VERSION:4\n#EXT-X-TARGETDURATION:10\n#EXT-X-KEY:METHOD=NONE\n"
                + "#EXTINF:10.0,\n#EXT-X-BYTERANGE:1000@0\nall.ts\n#EXTINF:4.5,intro\n#EXT-X-BYTERANGE:500\nall.ts\n"
                + "#EXTINF:6,\nhttps://cdn.example/x/last.ts\n#EXT-X-ENDLIST\n");
        M3u8Info info = parse("/t/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2000000\nhd/list.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=500000\nsd/list.m3u8\n");
        // hd/list.m3u8 is the first variant in the master, so its three segments come back and the
        // sd variant is never fetched.
        assertEquals(3, info.tsList.size());
        // The header keeps the lines before the first segment but not the METHOD=NONE key line,
        // and no key is reported.
        assertEquals("#EXTM3U\n#EXT-X-VERSION:4\n#EXT-X-TARGETDURATION:10\n", info.header);
        assertFalse(info.hasKey);
        // The segment durations add up: 10.0 + 4.5 + 6 = 20.5.
        assertEquals(20.5f, info.totalDuration, 0.001f);
        TsInfo first = info.tsList.get(0);
        TsInfo second = info.tsList.get(1);
        TsInfo third = info.tsList.get(2);
        assertEquals("https://media.example/t/hd/all.ts", first.url);
        assertEquals(0, first.rangeStart);
        // 1000@0 covers bytes 0 to 999, the end being inclusive.
        assertEquals(999, first.rangeEnd);
        // a range without an offset goes on after the one before
        assertEquals("https://media.example/t/hd/all.ts", second.url);
        // 500 with no offset starts where the previous range ended: 1000 to 1499.
        assertEquals(1000, second.rangeStart);
        assertEquals(1499, second.rangeEnd);
        assertEquals(4.5f, second.duration, 0.001f);
        assertEquals("https://cdn.example/x/last.ts", third.url);
        assertFalse(third.hasByteRange());
        // Local names differ even for the two segments that share all.ts, so each is saved as its
        // own file.
        assertTrue(!first.localName.equals(second.localName) && !second.localName.equals(third.localName));
    }

    @Test
    public void aKeyIsResolvedAgainstThePlaylistAndAPlaylistWithoutSegmentsIsRefused() throws Exception {
        M3u8Info info = parse("/t/enc/list.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"../keys/k1.key\",IV=0x01\n"
                + "#EXTINF:10,\ns0.ts\n#EXT-X-ENDLIST\n");
        assertTrue(info.hasKey);
        // ../keys/k1.key is resolved against /t/enc/ and gives /t/keys/k1.key.
        assertEquals("https://media.example/t/keys/k1.key", info.keyUrl);
        // A playlist with no segments raises IOException, and so does a path that was never
        // registered.
        assertThrows(IOException.class, () -> parse("/t/empty.m3u8", "#EXTM3U\n#EXT-X-ENDLIST\n"));
        assertThrows(IOException.class, () -> new M3u8Parser(OkHttpUtils.getInstance().getOkHttpClient())
                .parse("https://media.example/t/missing.m3u8"));
    }
}
