/*
 * Converts every message in the activity's oneList and opens TUIForwardSelectActivity with them
 * for a result under request code 101.
 */
package com.selrivia.coral.collect

import android.content.Intent
import com.selrivia.phone.tuicore.TUIForwardMessageBean
import com.selrivia.phone.tuicore.TUIForwardMessageBeanList
import com.selrivia.phone.tuikit.tuichat.bean.message.TUIMessageBean
import com.selrivia.phone.tuikit.tuiconversation.ui.page.TUIForwardSelectActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.Serializable

internal suspend fun forwardMessages(activity: CollectActivity) = with(activity) {
    val list = TUIForwardMessageBeanList()
    val msgList = mutableListOf<TUIMessageBean>()
    // Messages whose conversion returns null are dropped, so three entries with one failure send
    // two.
    oneList.map { convertMessage(it) }.forEach { it?.let { msgList += it } }
    list.mForwardSelectMsgInfos =
        msgList.map { TUIForwardMessageBean(it.v2TIMMessage, it.groupId != null) }
    // Loading is dismissed on the main thread before the picker opens.
    withContext(Dispatchers.Main) {
        dismissLoading()
    }
    startActivityForResult(
        Intent(this, TUIForwardSelectActivity::class.java)
            .putExtra("forward_select_msg_infos", list as Serializable),
        101,
    )
}
