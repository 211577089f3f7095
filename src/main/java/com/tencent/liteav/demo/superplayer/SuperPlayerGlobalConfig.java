package com.tencent.liteav.demo.superplayer;

/**
 * Player switches shared by every player screen.
 */
public class SuperPlayerGlobalConfig {
    private static final SuperPlayerGlobalConfig INSTANCE = new SuperPlayerGlobalConfig();

    /** A long press on the video plays faster (right side) or steps back (left side). */
    public boolean enableFingerTapFastPlay = true;

    public static SuperPlayerGlobalConfig getInstance() {
        return INSTANCE;
    }
}
