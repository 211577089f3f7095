// Stand-in for ExoPlayer 2's data source (not served).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSource {

    public static class Factory {
        public Factory(Context context) {
        }
    }
}
