package com.tencent.liteav.demo.superplayer.model;

import com.tencent.liteav.demo.superplayer.http.api.GetSubtitleApi;

import java.util.List;

/**
 * One paragraph of the transcript: its start time as a title, its lines, and their texts joined.
 */
public class SubtitleNodeItem {
    public String startTimeItemTitle;
    public String allTextItem;
    public List<GetSubtitleApi.Bean> itemData;
}
