/*
 * Constants for the attendance heartbeat socket: an address template filled with a user id, the
 * reconnect delay step and cap, and the heartbeat message type.
 */
package com.selleria.ance.attendance;

/**
 * 签到心跳域级配置。
 *
 * 说明：
 * - 既包括连接常量（url / 时间间隔），也包括业务消息类型常量。
 */
public final class AttendanceConfig {

    /**
     * Constants only; the private constructor prevents instances.
     */
    private AttendanceConfig() { }

    /** WebSocket 终端类型标识。固定为 ANDROID。 */
    public static final String TERMINAL_ANDROID = "ANDROID";

    /** WebSocket 基础地址模板，占位：user_id。 */
    public static final String WS_URL_TEMPLATE =
            "wss://socket.service.example/ws?user_id=%d&terminal=" + TERMINAL_ANDROID;

    /** 重连基础间隔(ms) */
    public static final long RECONNECT_BASE_INTERVAL_MS = 3000L;

    /** 最大重连间隔(ms) */
    public static final long RECONNECT_MAX_INTERVAL_MS = 30000L;

    /** 签到视频心跳消息类型。 */
    public static final String MSG_TYPE_VIDEO_HEART = "video_heart";
}
