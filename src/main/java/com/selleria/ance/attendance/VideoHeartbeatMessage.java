package com.selleria.ance.attendance;

import com.google.gson.Gson;

/**
 * A video heartbeat sent over the attendance socket.
 */
public final class VideoHeartbeatMessage {

    public final String type = AttendanceConfig.MSG_TYPE_VIDEO_HEART;

    public String toJson() {
        return new Gson().toJson(this);
    }
}
