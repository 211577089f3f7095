/*
 * Turns the IM SDK's callback-based message send into a suspending call: the caller waits until
 * SendMessageCallback resumes it with true on success or false on error.
 */
package com.selrivia.coral.collect

import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean
import com.tencent.imsdk.v2.V2TIMManager

import kotlin.coroutines.suspendCoroutine

/**
 * The entry's value picks the target: true passes the key as the group ID, false passes it as the
 * receiver user ID, so ("g1", true) sends to group g1.
 */
private suspend fun sendMessageAndAwait(bean: TUIMessageBean, it: Map.Entry<String, Boolean>): Boolean {
    //发送消息
    return suspendCoroutine { continuation ->
        V2TIMManager.getMessageManager().sendMessage(bean.v2TIMMessage, if (it.value) null else it.key, if (it.value) it.key else null, 0, false, null, SendMessageCallback(bean, continuation))
    }
}
