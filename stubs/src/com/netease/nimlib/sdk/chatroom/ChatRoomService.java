// Stand-in for NetEase NIM's ChatRoomService (not served): the call the app makes.
package com.netease.nimlib.sdk.chatroom;

public interface ChatRoomService {
    void exitChatRoom(String roomId);
}
