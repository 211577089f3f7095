// Stand-in for ZoomPreviewPicture's preview builder (not served): opens GPreviewActivity on the chosen picture.
// Flinging, dragging and the page indicator are gestures of the real viewer that this one does not have.
package com.previewlibrary;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GPreviewBuilder {
    public enum IndicatorType { Dot }

    private final Activity activity;
    private final ArrayList<String> urls = new ArrayList<>();
    private int index;

    private GPreviewBuilder(Activity activity) {
        this.activity = activity;
    }

    public static GPreviewBuilder from(Activity activity) {
        return new GPreviewBuilder(activity);
    }

    public <T extends IThumbViewInfo> GPreviewBuilder setData(List<T> data) {
        for (T info : data) urls.add(info.getUrl());
        return this;
    }

    public GPreviewBuilder setCurrentIndex(int index) {
        this.index = index;
        return this;
    }

    public GPreviewBuilder setSingleFling(boolean singleFling) {
        return this;
    }

    public GPreviewBuilder setDrag(boolean drag) {
        return this;
    }

    public GPreviewBuilder setType(IndicatorType type) {
        return this;
    }

    public GPreviewBuilder setSingleShowType(boolean singleShow) {
        return this;
    }

    public void start() {
        activity.startActivity(new Intent(activity, GPreviewActivity.class)
                .putStringArrayListExtra("urls", urls).putExtra("index", index));
    }
}
