/*
 * Bridges the IM SDK's send callback to a suspended coroutine. An error shows a short toast and
 * resumes with false. A success posts an event carrying the sent bean on EventBus and resumes with
 * true.
 */
package com.selrivia.coral.collect

import com.selrivia.phone.tuicore.util.ToastUtil
import com.selrivia.phone.tuikit.tuichat.bean.NimMessageEvent
import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSendCallback

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import org.greenrobot.eventbus.EventBus

class SendMessageCallback(val bean: TUIMessageBean, val continuation: Continuation<Boolean>) : V2TIMSendCallback<V2TIMMessage> {
    /**
     * Progress updates are ignored, so only a final outcome resumes the waiting caller.
     */
    override fun onProgress(i: Int) {
    }

    override fun onError(code: Int, desc: String?) {
        ToastUtil.toastShortMessage(desc)
        // Each outcome resumes once, since resuming a Continuation a second time throws.
        continuation.resume(false)
    }

    override fun onSuccess(p0: V2TIMMessage?) {
        EventBus.getDefault().post(NimMessageEvent("5", bean))
        continuation.resume(true)
    }
}
