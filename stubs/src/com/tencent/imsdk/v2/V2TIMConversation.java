// Stand-in for the Tencent IM SDK's conversation: with one user ("c2c_" + ID) or in one group ("group_" + ID).
package com.tencent.imsdk.v2;

public class V2TIMConversation {
    public static final int V2TIM_C2C = 1;
    public static final int V2TIM_GROUP = 2;
    final int type;
    final String id;
    String showName;
    String faceUrl;

    V2TIMConversation(int type, String id) {
        this.type = type;
        this.id = id;
        this.showName = id;
    }

    public String getConversationID() {
        return (type == V2TIM_GROUP ? "group_" : "c2c_") + id;
    }

    public int getType() {
        return type;
    }

    public String getUserID() {
        return type == V2TIM_C2C ? id : null;
    }

    public String getGroupID() {
        return type == V2TIM_GROUP ? id : null;
    }

    public String getShowName() {
        return showName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }
}
