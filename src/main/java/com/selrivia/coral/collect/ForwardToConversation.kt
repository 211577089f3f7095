/*
 * Forwards one collected message to the conversation identified by contactId: it looks the
 * conversation up through the IM SDK, converts the message, then shows a confirmation dialog on
 * the main thread. Every early exit dismisses the loading indicator on the main thread before
 * returning. Confirming hands the choice to onActivityResult with request code 101, the same code
 * forwardMessages passes to startActivityForResult, so both forwarding paths reach one result
 * handler.
 */
package com.selrivia.coral.collect

import android.content.Intent
import android.view.View
import com.selrivia.coral.collect.bean.BaseMessage
import com.selrivia.phone.tuicore.TUIForwardMessageBean
import com.selrivia.phone.tuicore.TUIForwardMessageBeanList
import com.selrivia.phone.tuicore.util.ToastUtil
import com.selrivia.phone.tuikit.tuiconversation.bean.ConversationInfo
import com.selrivia.phone.tuikit.tuiconversation.util.ForwardOneDialog
import com.tencent.imsdk.v2.V2TIMManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.suspendCoroutine

internal suspend fun BaseMessage.onSuccessMessage(activity: CollectActivity) = activity.forwardToConversation(this)

internal suspend fun CollectActivity.forwardToConversation(message: BaseMessage?) {
    // The coroutine stays suspended until ConversationInfoCallback resumes it, and a null result
    // covers both an SDK error and no conversation.
    val conversationInfo = suspendCoroutine<ConversationInfo?> { cont ->
        V2TIMManager.getConversationManager()
            .getConversation(contactId, ConversationInfoCallback(cont))
    } ?: run {
        withContext(Dispatchers.Main) { dismissLoading() }
        ToastUtil.toastShortMessage("未找到会话")
        return
    }
    val list = TUIForwardMessageBeanList()
    if (message == null) {
        withContext(Dispatchers.Main) { dismissLoading() }
        return
    }
    val tuiMessageBean = convertMessage(message) ?: run {
        withContext(Dispatchers.Main) { dismissLoading() }
        return
    }
    list.mForwardSelectMsgInfos =
        listOf(TUIForwardMessageBean(tuiMessageBean.v2TIMMessage, tuiMessageBean.groupId != null))
    withContext(Dispatchers.Main) {
        dismissLoading()
        ForwardOneDialog(this@forwardToConversation, list, conversationInfo).apply {
            setOnNegateListener(View.OnClickListener {
                dismiss()
            })
            setOnPositiveListener { _ ->
                oneList = mutableListOf(message)
                val data = Intent().apply {
                    putExtra(
                        "forward_select_conversation_key",
                        hashMapOf(conversationInfo.id to conversationInfo.isGroup),
                    )
                    putExtra("forward_select_conversation_text", etText.toString())
                }
                onActivityResult(101, 101, data)
                dismiss()
            }
        }.show()
    }
}
