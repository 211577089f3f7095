/*
 * Puts text followed by tag into a TextView with two click regions. Everything before the last
 * three characters calls normalClickListener. The last three characters are drawn blue and call
 * clickListener. Setting LinkMovementMethod lets the spans receive taps.
 */
package com.selrivia.phone.tuikit.tuichat.ui.view.input.inputmore

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

class TextClickUtils {
    companion object{
        @JvmStatic
        fun setTextClickStyle(tv:TextView, text: String, tag: String, clickListener: View.OnClickListener, normalClickListener: View.OnClickListener){
            // The split is a fixed three characters from the end, not the tag length. For example,
            // text "Read" with tag "more" gives "Readmore", where "Readm" is the normal region and
            // "ore" is the link.
            val s = "$text$tag"
            val builder = SpannableStringBuilder()
            builder.append(s)
            val span2 : ClickableSpan = object :ClickableSpan(){
                override fun onClick(widget: View) {
                    clickListener.onClick(widget)
                }

                override fun updateDrawState(ds: TextPaint) {
                    // This does not call super, so the link is blue without the default underline.
                    ds.color = Color.parseColor("#066fff")
                    /*
                        这一句是去除点击span文字时文字的背景色
                     */
                    tv.highlightColor = Color.parseColor("#00000000")
                }
            }
            builder.setSpan(object :ClickableSpan(){
                override fun onClick(widget: View) {
                    normalClickListener.onClick(widget)
                }

                // This is left empty so the first region keeps the TextView's own colour and has
                // no underline.
                override fun updateDrawState(ds: TextPaint) {
                }
            }, 0, s.length - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(span2, s.length - 3, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            tv.text = builder
            /*
                设置这个，textview才能响应点击事件
             */
            tv.movementMethod = LinkMovementMethod.getInstance()

        }
    }
}
