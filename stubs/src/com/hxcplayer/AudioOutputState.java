// Stand-in for the HXC player SDK's audio output state (not served).
package com.hxcplayer;

public enum AudioOutputState {
    IDLE, PLAYING, STALLED, ERROR
}
