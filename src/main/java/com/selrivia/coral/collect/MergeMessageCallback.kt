/*
 * Turns the IM SDK's message-list callback into a coroutine result, wrapping the first message as
 * a MergeMessageBean or resuming with null.
 */
package com.selrivia.coral.collect

import com.selrivia.phone.tuikit.tuichat.bean.message.MergeMessageBean
import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ConvertMessageCallback(private val cont: Continuation<TUIMessageBean?>) : V2TIMValueCallback<List<V2TIMMessage>> {
    override fun onSuccess(list: List<V2TIMMessage>?) {
        var mergeMessageBean: MergeMessageBean? = null
        // Only the first entry is used: three messages yield one bean built from the first, and a
        // null or empty list yields null.
        list?.firstOrNull()?.let {
            mergeMessageBean = MergeMessageBean()
            mergeMessageBean?.setCommonAttribute(it)
            mergeMessageBean?.onProcessMessage(it)
        }
        cont.resume(mergeMessageBean)
    }

    override fun onError(code: Int, desc: String?) {
        cont.resume(null)
    }
}
