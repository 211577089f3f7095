package com.selrivia.phone.tuicore;

import com.tencent.imsdk.v2.V2TIMMessage;

import java.io.Serializable;

/**
 * A message picked for forwarding, and whether it came from a group.
 */
public class TUIForwardMessageBean implements Serializable {

    public V2TIMMessage v2TIMMessage;
    public boolean isGroup;

    public TUIForwardMessageBean(V2TIMMessage v2TIMMessage, boolean isGroup) {
        this.v2TIMMessage = v2TIMMessage;
        this.isGroup = isGroup;
    }
}
