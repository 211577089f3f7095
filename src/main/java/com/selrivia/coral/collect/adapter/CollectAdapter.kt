/*
 * Shows saved messages as list rows, picking one of six row layouts from each message's type and
 * filling in the sender, the date and content specific to that type. Two properties decide how
 * rows respond to taps. When selectBean is set, each row shows a checkbox that adds the item to
 * that shared list or removes it. When selectBean is null, a tap goes to callBack if one is set,
 * and otherwise opens CollectDetailsActivity with the item as JSON. Assigning either property
 * redraws every row.
 */
package com.selrivia.coral.collect.adapter

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.blankj.utilcode.util.GsonUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.selrivia.coral.R
import com.selrivia.coral.collect.CollectDetailsActivity
import com.selrivia.coral.collect.bean.AudioMessage
import com.selrivia.coral.collect.bean.BaseMessage
import com.selrivia.coral.collect.bean.FileMessage
import com.selrivia.coral.collect.bean.ImageMessage
import com.selrivia.coral.collect.bean.MultipleMessage
import com.selrivia.coral.collect.bean.TextMessage
import com.selrivia.coral.collect.bean.VideoMessage
import com.selrivia.phone.tuicore.TUICore
import com.selrivia.phone.tuicore.component.imageEngine.impl.GlideEngine
import com.selrivia.phone.tuicore.util.DateUtils
import com.selrivia.phone.tuicore.util.FileUtil
import com.selrivia.phone.tuicore.util.ToastUtil
import com.selrivia.phone.tuikit.tuichat.bean.message.MergeMessageBean
import com.selrivia.phone.tuikit.tuichat.component.face.FaceManager
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage
import com.tencent.imsdk.v2.V2TIMValueCallback

class CollectAdapter(data: MutableList<BaseMessage>?) : BaseMultiItemQuickAdapter<BaseMessage, BaseViewHolder>(data) {

    /**
     * These type codes must match BaseMessage.type values, and convert casts on them, so type 3
     * must always be an ImageMessage, type 4 a VideoMessage, and so on.
     */
    init {
        addItemType(1, R.layout.item_collect_text)
        addItemType(2, R.layout.item_collect_doc)
        addItemType(3, R.layout.item_collect_image)
        addItemType(4, R.layout.item_collect_video)
        addItemType(5, R.layout.item_collect_audio)
        addItemType(6, R.layout.item_collect_rec)
    }

    /**
     * Rows are recycled, so each bind sets the checkbox visibility and the click listeners again
     * rather than relying on what an earlier item left behind.
     */
    override fun convert(holder: BaseViewHolder, item: BaseMessage) {
        if (selectBean == null) {
            holder.getView<CheckBox>(R.id.cb_select).visibility = View.GONE
            holder.itemView.setOnClickListener {
                if (callBack != null) {
                    callBack!!.onSuccess(item)
                } else {
                    context.startActivity(
                        Intent(context, CollectDetailsActivity::class.java)
                            .putExtra("bean", GsonUtils.toJson(item))
                    )
                }
            }
        } else {
            holder.getView<CheckBox>(R.id.cb_select).visibility = View.VISIBLE
            // The old listener is cleared before isChecked is set, so restoring the check state of
            // a recycled row does not add or remove an item.
            holder.getView<CheckBox>(R.id.cb_select).setOnCheckedChangeListener(null)
            holder.getView<CheckBox>(R.id.cb_select).isChecked =
                selectBean?.find { it.id == item.id } != null
            holder.getView<CheckBox>(R.id.cb_select).setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    selectBean?.add(item)
                } else {
                    selectBean?.remove(item)
                }
            }

            holder.itemView.setOnClickListener {
                // A tap anywhere on the row toggles the box, which fires the listener above, so
                // both kinds of tap update selectBean in the same way.
                holder.getView<CheckBox>(R.id.cb_select).performClick()
            }
        }
        when (item.type) {
            3 -> {
                item as ImageMessage
                GlideEngine.loadImage(
                    holder.getView(R.id.tv_collect_image), item.imgUrl
                )
            }

            4 -> {
                item as VideoMessage
                GlideEngine.loadImage(
                    holder.getView(R.id.tv_collect_image), item.imgPath
                )
            }

            1 -> {
                item as TextMessage
                FaceManager.handlerEmojiText(holder.getView(R.id.tv_collect_text), item.text, false)
            }

            2 -> {
                item as FileMessage
                holder.getView<TextView>(R.id.tv_collect_doc_name).text = item.fileName
                holder.getView<TextView>(R.id.tv_collect_size).text =
                    FileUtil.formatFileSize(item.fileSize.toLong())
            }

            5 -> {
                item as AudioMessage
                // For example, a duration of 12 is shown as 12s".
                holder.getView<TextView>(R.id.tv_collect_audio_time).text = "${item.duration}s\""
            }

            6 -> {
                item as MultipleMessage
                holder.getView<TextView>(R.id.tv_collect_rec_title).text = item.title
                val content = StringBuilder()
                // Each entry goes on its own line, and a newline also follows the last entry.
                item.list.forEach {
                    content.append(it).append("\n")
                }
                holder.getView<TextView>(R.id.tv_collect_rec_content).text = content.toString()
                // Outside selection mode this replaces the row listener set earlier, so merged
                // records never reach callBack or CollectDetailsActivity.
                if (selectBean == null) {
                    holder.itemView.setOnClickListener {
                        // The lookup passes a single ID, and only the first result is used. An
                        // error shows a toast, while a null or empty result does nothing.
                        V2TIMManager.getMessageManager().findMessages(listOf(item.msgID), object :
                            V2TIMValueCallback<List<V2TIMMessage>> {
                            override fun onError(code: Int, desc: String?) {
                                ToastUtil.toastShortMessage("未找到相关消息")
                            }

                            override fun onSuccess(v2TIMMessages: List<V2TIMMessage>?) {
                                v2TIMMessages?.firstOrNull()?.let { timMessage ->
                                    val bundle = Bundle()
                                    val forwardMsg = MergeMessageBean()
                                    // The bean is built from the stored message and then passed as
                                    // a Serializable under the forward-merge key to the forward
                                    // chat screen.
                                    forwardMsg.setCommonAttribute(timMessage)
                                    forwardMsg.onProcessMessage(timMessage)
                                    bundle.putSerializable(
                                        "forward_merge_message_key",
                                        forwardMsg
                                    )
                                    TUICore.startActivity("TUIForwardChatActivity", bundle)
                                }
                            }
                        })
                    }
                }
            }
        }
        holder.getView<TextView>(R.id.tv_collect_sender).text = item.name
        // time is stored in seconds
        holder.getView<TextView>(R.id.tv_collect_time).text =
            DateUtils.parseDate((item.time?.toLongOrNull() ?: 0L) * 1000, "yyyy年MM月dd日")
    }

    /**
     * A null value means normal browsing. Any non-null value, even an empty list, turns on
     * selection mode, and the checkboxes change this list in place.
     */
    var selectBean: MutableList<BaseMessage>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * This is only used outside selection mode, and only for rows whose type is not 6.
     */
    var callBack: V2TIMValueCallback<BaseMessage>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

}
