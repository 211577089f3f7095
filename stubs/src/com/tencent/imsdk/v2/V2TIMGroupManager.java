// Stand-in for the Tencent IM SDK's group manager: the members counted are those that joined in memory.
package com.tencent.imsdk.v2;

public class V2TIMGroupManager {
    public void getGroupOnlineMemberCount(String groupID, V2TIMValueCallback<Integer> callback) {
        V2TIMManager.getInstance().memberCount(groupID, callback);
    }
}
