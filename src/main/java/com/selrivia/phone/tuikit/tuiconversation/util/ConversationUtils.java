package com.selrivia.phone.tuikit.tuiconversation.util;

import com.selrivia.phone.tuikit.tuiconversation.bean.ConversationInfo;
import com.tencent.imsdk.v2.V2TIMConversation;

/**
 * Turns the IM SDK's conversations into the kit's.
 */
public class ConversationUtils {

    /** The id is the group's for a group conversation, otherwise the other user's. */
    public static ConversationInfo convertV2TIMConversation(V2TIMConversation conversation) {
        ConversationInfo info = new ConversationInfo();
        info.setGroup(conversation.getType() == V2TIMConversation.V2TIM_GROUP);
        info.setId(info.isGroup() ? conversation.getGroupID() : conversation.getUserID());
        info.setTitle(conversation.getShowName());
        info.setIconUrl(conversation.getFaceUrl());
        return info;
    }
}
