package com.tencent.liteav.demo.superplayer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The transcript search: the keyword, its matches and which one is selected.
 */
public class SearchResultModel {
    public List<Integer> arrayList = new ArrayList<>();
    public List<Integer> nodeList = new ArrayList<>();
    public int countAll;
    public String txt;
    public int curIndex;
}
