/*
 * Forwards the activity's selected messages by turning them into forward beans and opening the
 * conversation picker. The picker's result comes back to the activity under request code 101.
 */
package com.selrivia.coral.collect

import android.content.Intent
import com.selrivia.coral.collect.bean.BaseMessage
import com.selrivia.phone.tuicore.TUIForwardMessageBean
import com.selrivia.phone.tuicore.TUIForwardMessageBeanList
import com.selrivia.phone.tuikit.tuiconversation.ui.page.TUIForwardSelectActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendOneByOne(activity: CollectActivity) = with(activity) {
    // Messages for which convertMessage returns null are dropped. A null selectBean leaves
    // mForwardSelectMsgInfos null.
    val infoList: List<BaseMessage>? = adapter.selectBean
    val forwardList = TUIForwardMessageBeanList()
    forwardList.mForwardSelectMsgInfos = infoList?.mapNotNull { convertMessage(it) }
        ?.map { TUIForwardMessageBean(it.v2TIMMessage, it.groupId != null) }
    // The loading indicator is dismissed on the main thread. The picker is started afterwards, on
    // the caller's dispatcher.
    withContext(Dispatchers.Main) {
        dismissLoading()
    }
    startActivityForResult(Intent(this, TUIForwardSelectActivity::class.java)
        .putExtra("forward_select_msg_infos", forwardList),
        101)
}
