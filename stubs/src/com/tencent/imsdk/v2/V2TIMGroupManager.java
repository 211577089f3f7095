// Stand-in for the Tencent IM SDK's group manager: the groups of the data file that the logged-in user is in.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMGroupManager {

    /** The members counted are those that joined in memory. */
    public void getGroupOnlineMemberCount(String groupID, V2TIMValueCallback<Integer> callback) {
        V2TIMManager.getInstance().memberCount(groupID, callback);
    }

    public void getJoinedGroupList(V2TIMValueCallback<List<V2TIMGroupInfo>> callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        List<V2TIMGroupInfo> joined = new ArrayList<>();
        synchronized (im) {
            for (V2TIMGroupInfo group : im.groups.values()) {
                if (group.members.contains(im.getLoginUser())) joined.add(group);
            }
        }
        V2TIMManager.post(() -> callback.onSuccess(joined));
    }
}
