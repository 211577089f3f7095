// Stand-in for the Tencent IM SDK's friend group (a tag on friends).
package com.tencent.imsdk.v2;

import java.util.List;

public class V2TIMFriendGroup {
    String name;
    List<String> friendIDList;

    public String getName() {
        return name;
    }

    public List<String> getFriendIDList() {
        return friendIDList;
    }
}
