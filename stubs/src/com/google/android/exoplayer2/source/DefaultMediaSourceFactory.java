// Stand-in for ExoPlayer 2's media source factory (not served).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.upstream.DefaultDataSource;

public class DefaultMediaSourceFactory {
    public DefaultMediaSourceFactory(DefaultDataSource.Factory dataSourceFactory) {
    }
}
