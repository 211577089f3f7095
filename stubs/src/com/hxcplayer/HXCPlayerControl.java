// Stand-in for the HXC player SDK's HXCPlayerControl (not served): this stand-in plays nothing and writes no logs.
package com.hxcplayer;

public class HXCPlayerControl {

    /** The folder the player SDK writes its own logs to; null, as the stand-in keeps none. */
    public static String getLogDirectory() {
        return null;
    }
}
