/*
 * Keeps one WebSocket per process to the attendance heartbeat service and reopens it after close
 * or failure. connect(userId) sets the reconnect flags and calls doConnect, which opens a socket
 * and stores it in socketRef. Each callback first checks that its socket is still the stored one,
 * so events from a replaced socket are dropped. On close or failure the reference is cleared and
 * scheduleReconnectIfNeeded posts doConnect to the main thread with a growing delay. disconnect()
 * clears the flags, cancels that post and closes the socket. sendVideoHeartbeat writes only while
 * the state is OPEN and a socket is held.
 */
package com.selleria.ance.attendance;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * 函数说明：签到心跳域 WebSocket 连接管理器（单例）。
 *
 * 空间复杂度：O(1)
 * 备注：
 * - 独立建连与重连
 * - 业务动作对接入口：sendVideoHeartbeat(VideoHeartbeatMessage)
 */
public final class AttendanceSocketManager {
    /** 日志标签（统一） */
    private static final String TAG = "heart-socket";

    /** 状态常量 */
    public static final int STATE_IDLE = 0;
    /**
     * Only OPEN lets sendVideoHeartbeat write; FAILED follows onFailure, CLOSED follows onClosed
     * or disconnect.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_OPEN = 2;
    public static final int STATE_CLOSING = 3;
    public static final int STATE_CLOSED = 4;
    public static final int STATE_FAILED = 5;

    /** 单例实例 */
    private static volatile AttendanceSocketManager sInstance;

    /** 主线程 Handler */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** OkHttp 客户端（独立实例） */
    private final OkHttpClient client;

    /** 当前 WebSocket 实例（活动连接） */
    private final AtomicReference<WebSocket> socketRef = new AtomicReference<>(null);

    /** 是否自动重连标记 */
    private final AtomicBoolean shouldReconnect = new AtomicBoolean(false);

    /** 手动断开标记：true 表示调用了 disconnect() */
    private final AtomicBoolean manualDisconnect = new AtomicBoolean(false);

    /** 当前用户 id（-1 表示未设置） */
    private volatile long currentUserId = -1L;

    /** 当前状态 */
    private volatile int currentState = STATE_IDLE;

    /** 重连尝试计数（失败或关闭后递增） */
    private volatile int reconnectAttempts = 0;

    /** 重连任务 */
    private final Runnable reconnectRunnable = this::doConnect;

    /** 事件监听器（可选） */
    public interface AttendanceListener {
        void onStateChanged(int newState);
    }
    /**
     * Only one listener is kept: setListener replaces it, and null stops state callbacks.
     */
    private AttendanceListener listener;

    /**
     * 函数说明：获取单例实例
     * 时间复杂度：O(1)
     * 空间复杂度：O(1)
     * 备注：DCL 单例
     */
    public static AttendanceSocketManager getInstance() {
        // Double-checked locking: the volatile field lets the unlocked check see a fully built
        // instance, and the second check under the class lock keeps it to one instance.
        if (sInstance == null) {
            synchronized (AttendanceSocketManager.class) {
                if (sInstance == null) {
                    sInstance = new AttendanceSocketManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 函数说明：私有构造，初始化 OkHttpClient（独立配置）
     * 时间复杂度：O(1)
     * 空间复杂度：O(1)
     * 备注：retryOnConnectionFailure=true；ping 间隔 15s
     */
    private AttendanceSocketManager() {
        // The 15s ping makes a dead link fail through onFailure, and that failure schedules a
        // reconnect. It starts from the app's HTTP client, so the app's client settings apply to it too.
        this.client = OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                .retryOnConnectionFailure(true)
                .pingInterval(15, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 函数说明：设置监听器
     * 时间复杂度：O(1)
     * 空间复杂度：O(1)
     * 备注：可为空，内部在主线程回调
     */
    public void setListener(AttendanceListener l) {
        this.listener = l;
    }

    /**
     * 函数说明：获取当前连接状态
     * 时间复杂度：O(1)
     * 空间复杂度：O(1)
     * 备注：用于上层判断是否可发送与展示
     */
    public int getState() {
        return currentState;
    }

    /**
     * 函数说明：是否已连接可发送
     * 时间复杂度：O(1)
     * 空间复杂度：O(1)
     * 备注：同时检查当前 socket 实例与状态
     */
    public boolean isConnected() {
        return currentState == STATE_OPEN && socketRef.get() != null;
    }

    /**
     * 函数说明：连接到 WebSocket
     * 时间复杂度：O(1)
     * 空间复杂度：O(1)
     * 备注：若已存在活动连接且状态为 OPEN/CONNECTING 则忽略；随时调用可安全触发尝试
     * @param userId 当前登录用户 id
     */
    public void connect(long userId) {
        // Non-positive ids are rejected before any flag changes, so a bad call leaves a running
        // connection and its reconnect schedule as they were.
        if (userId <= 0) {
            Log.w(TAG, "connect: invalid userId=" + userId);
            return;
        }
        currentUserId = userId;
        manualDisconnect.set(false);
        shouldReconnect.set(true);
        // Reset so that after the next drop the backoff starts again at 3000 ms.
        reconnectAttempts = 0;
        // If a socket is already OPEN or CONNECTING, doConnect returns without opening another, so
        // the new user id is used only by the next socket it opens.
        doConnect();
    }

    /**
     * 函数说明：主动断开连接（不再自动重连）
     * 时间复杂度：O(1)
     * 空间复杂度：O(1)
     * 备注：将手动断开标志置为 true，取消重连任务，关闭当前 socket
     */
    public void disconnect() {
        manualDisconnect.set(true);
        shouldReconnect.set(false);
        reconnectAttempts = 0;
        mainHandler.removeCallbacks(reconnectRunnable);
        // Clearing socketRef first makes the later onClosed or onFailure of this socket fail
        // isCurrent, so they neither change state nor schedule a reconnect.
        WebSocket ws = socketRef.getAndSet(null);
        if (ws != null) {
            try {
                updateState(STATE_CLOSING);
                // 1000 is the WebSocket normal-closure code; an exception from close is ignored so
                // the state still ends as CLOSED.
                ws.close(1000, "client disconnect");
            } catch (Exception ignored) { }
        }
        updateState(STATE_CLOSED);
    }

    /**
     * 函数说明：发送视频心跳消息
     * 时间复杂度：O(1)
     * 空间复杂度：O(1)
     * 备注：持有 WebSocket 引用,在建连时赋值
     * @param msg 视频心跳消息体
     * @return boolean true=已入队发送；false=未发送（连接未就绪或入队失败）
     */
    public boolean sendVideoHeartbeat(VideoHeartbeatMessage msg) {
        if (msg == null) return false;
        WebSocket ws = socketRef.get();
        // OPEN alone is not enough. socketRef is filled when a connection starts and is cleared on
        // close or failure.
        if (ws != null && currentState == STATE_OPEN) {
            String json = msg.toJson();
            boolean ok = false;
            try {
                // OkHttp returns false when the socket is closing or its outgoing queue is too
                // full; true only means queued, not delivered.
                ok = ws.send(json);
            } catch (Exception e) {
                Log.e(TAG, "sendVideoHeartbeat error: " + e.getMessage());
            }
            if (!ok) {
                Log.w(TAG, "sendVideoHeartbeat enqueue failed, msg=" + json);
            }
            return ok;
        }
        Log.d(TAG, "sendVideoHeartbeat skipped, state=" + currentState);
        return false;
    }

    /**
     * 函数说明：实际执行连接（内部使用）
     * 时间复杂度：O(1)
     * 空间复杂度：O(1)
     * 备注：使用签到心跳域 URL；忽略重复连接请求；失败后自动计划重连
     */
    private synchronized void doConnect() {
        // Runs both from connect and from the posted reconnectRunnable, so the flags are checked
        // again here: a disconnect between posting and running stops the retry.
        if (!shouldReconnect.get() || manualDisconnect.get()) return;
        if (currentUserId <= 0) return;

        WebSocket existing = socketRef.get();
        // A socket still held while CLOSING is replaced by a new one; its later callbacks then
        // fail isCurrent and are ignored.
        if (existing != null && (currentState == STATE_OPEN || currentState == STATE_CONNECTING)) {
            return;
        }

        updateState(STATE_CONNECTING);
        // %d takes the long user id, so id 42 gives user_id=42.
        String url = String.format(AttendanceConfig.WS_URL_TEMPLATE, currentUserId);
        Log.d(TAG, "doConnect url=" + url + ", attempt=" + reconnectAttempts);

        Request request = new Request.Builder().url(url).build();
        // newWebSocket returns at once and connects on OkHttp's threads; the callbacks below run
        // there and reach the listener only through the post in updateState.
        socketRef.set(client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                if (!isCurrent(webSocket)) return;
                // A successful open resets the backoff, so the next drop waits only 3000 ms.
                reconnectAttempts = 0;
                updateState(STATE_OPEN);
                Log.d(TAG, "onOpen");
            }

            // Incoming messages are only logged and never change state.
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.d(TAG, "onMessage: " + text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                Log.d(TAG, "onMessage bytes, len=" + bytes.size());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                if (!isCurrent(webSocket)) return;
                updateState(STATE_CLOSING);
                Log.d(TAG, "onClosing: code=" + code + ", reason=" + reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                // compareAndSet clears the reference only if it still holds this socket, so a
                // socket that disconnect already cleared does not change state or schedule a
                // reconnect.
                if (!isCurrent(webSocket) || !socketRef.compareAndSet(webSocket, null)) return;
                updateState(STATE_CLOSED);
                Log.d(TAG, "onClosed: code=" + code + ", reason=" + reason);
                scheduleReconnectIfNeeded();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // Covers handshake errors and, with the 15 s ping, a link whose pong does not come
                // back.
                if (!isCurrent(webSocket) || !socketRef.compareAndSet(webSocket, null)) return;
                updateState(STATE_FAILED);
                Log.e(TAG, "onFailure: " + (t == null ? "" : t.getMessage()));
                scheduleReconnectIfNeeded();
            }
        }));
    }

    /** 判断回调所属 socket 是否为当前连接（与 doConnect 同锁，确保引用已写入） */
    private synchronized boolean isCurrent(WebSocket ws) {
        return socketRef.get() == ws;
    }

    /**
     * 函数说明：计划在必要时进行重连
     * 时间复杂度：O(1)
     * 空间复杂度：O(1)
     * 备注：若设置 shouldReconnect=false 或 manualDisconnect=true，则不会发起重连
     */
    private void scheduleReconnectIfNeeded() {
        if (!shouldReconnect.get() || manualDisconnect.get()) return;
        reconnectAttempts++;
        // The delay grows by 3000 ms per attempt: attempt 1 waits 3000 ms and attempt 4 waits
        // 12000 ms. From attempt 10 on the product is 30000 ms, equal to the cap, so it stays
        // there.
        long baseDelay = Math.min(reconnectAttempts, 10) * AttendanceConfig.RECONNECT_BASE_INTERVAL_MS;
        long delayMs = Math.min(baseDelay, AttendanceConfig.RECONNECT_MAX_INTERVAL_MS);
        Log.d(TAG, "scheduleReconnect after " + delayMs + "ms, attempt=" + reconnectAttempts);
        // The reconnect then runs on the main thread; disconnect removes this same Runnable to
        // cancel it.
        mainHandler.postDelayed(reconnectRunnable, delayMs);
    }

    /**
     * 函数说明：更新状态并在主线程回调
     * 时间复杂度：O(1)
     * 空间复杂度：O(1)
     * 备注：用于统一分发状态变化
     */
    private void updateState(int newState) {
        // Written before the post, so getState shows the new state at once while the listener
        // hears it later on the main thread, in posting order.
        currentState = newState;
        final AttendanceListener l = this.listener;
        if (l != null) {
            mainHandler.post(() -> l.onStateChanged(newState));
        }
    }
}
