/*
 * Sends one message to one user or one group and suspends until the IM SDK callback reports the
 * outcome.
 */
package com.selrivia.coral.collect

import com.selrivia.phone.tuicore.util.ToastUtil
import com.selrivia.phone.tuikit.tuichat.bean.NimMessageEvent
import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMSendCallback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.greenrobot.eventbus.EventBus

/**
 * Resumes with true on success and false on error, so callers can tally results without handling
 * exceptions.
 */
internal suspend fun sendMessageTo(
    bean: TUIMessageBean, entry: Map.Entry<String, Boolean>
) = suspendCoroutine<Boolean> { pv ->
    // A true entry value marks the key as a group ID, otherwise it is a user ID
    V2TIMManager.getMessageManager().sendMessage(bean.v2TIMMessage,
        if (entry.value) null else entry.key,
        if (entry.value) entry.key else null,
        0,
        false,
        null,
        object : V2TIMSendCallback<V2TIMMessage?> {
            // On success, an event wrapping the sent bean is posted on the default EventBus before
            // the coroutine resumes.
            override fun onSuccess(v2TIMMessage: V2TIMMessage?) {
                EventBus.getDefault().post(NimMessageEvent("5", bean))
                pv.resume(true)
            }

            // The SDK's error text is shown in a short toast. The error code is not used.
            override fun onError(i: Int, s: String?) {
                ToastUtil.toastShortMessage(s)
                pv.resume(false)
            }

            // Progress updates are ignored, and only success or error resumes the coroutine.
            override fun onProgress(i: Int) {}
        })
}
