// Stand-in for the Tencent IM SDK's group profile, with the members the server keeps.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMGroupInfo {
    String groupID;
    String groupName;
    final List<String> members = new ArrayList<>();

    public String getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return groupName;
    }
}
