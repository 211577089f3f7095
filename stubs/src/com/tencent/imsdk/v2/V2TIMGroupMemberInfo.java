// Stand-in for the Tencent IM SDK's group member info: who sent a group message.
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberInfo {
    String userID;

    public String getUserID() {
        return userID;
    }
}
