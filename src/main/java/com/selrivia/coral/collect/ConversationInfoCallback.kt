/*
 * Bridges the IM SDK's conversation lookup callback into a suspended coroutine, resuming it with a
 * converted ConversationInfo on success or with null on error.
 */
package com.selrivia.coral.collect

import com.selrivia.phone.tuikit.tuiconversation.bean.ConversationInfo
import com.selrivia.phone.tuikit.tuiconversation.util.ConversationUtils
import com.tencent.imsdk.v2.V2TIMConversation
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ConversationInfoCallback(private val cont: Continuation<ConversationInfo?>) : V2TIMValueCallback<V2TIMConversation> {
    override fun onSuccess(conversation: V2TIMConversation?) {
        cont.resume(ConversationUtils.convertV2TIMConversation(conversation))
    }

    /**
     * Errors are folded into null, so callers treat a failed lookup the same as a missing
     * conversation.
     */
    override fun onError(code: Int, desc: String) {
        cont.resume(null)
    }
}
