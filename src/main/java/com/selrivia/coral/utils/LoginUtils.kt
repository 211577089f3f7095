/*
 * Turns a TextView into the login screen's consent line. The two bracketed titles in a fixed
 * sentence become clickable links, and each link passes the given activity and a page address to
 * WebViewActivity.start.
 */
package com.selrivia.coral.utils

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity

object LoginUtils {

    fun setAgreementStyle(tv: TextView, activity: AppCompatActivity) {
        val ssb = SpannableStringBuilder()
        //然后是Text整体内容
        val text = "我已阅读并同意《用户协议》《隐私政策》"
        ssb.append(text)
        //接着添加用户协议
        //然后设置点击事件
        //用户协议点击
        val userRuleClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.start(
                    activity,
                    "http://download-app.example/appweb/SHKT/userxy.html",
                    "",
                    true
                )
            }

            // Skipping super drops ClickableSpan's default underline. Each link is drawn in a
            // fixed blue, and the tap highlight is transparent.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#1872ED")
                tv.highlightColor = Color.parseColor("#00000000")
            }
        }
        //隐私政策点击
        val privateRuleClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.start(
                    activity,
                    "http://download-app.example/appweb/SHKT/privacy.html",
                    "",
                    true
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#1872ED")
                tv.highlightColor = Color.parseColor("#00000000")
            }
        }
        // The ranges are end-exclusive indexes into the 19-character text. 7..13 covers 《用户协议》 and
        // 13..19 covers 《隐私政策》, both brackets included, so they must be recomputed if the sentence
        // changes.
        ssb.setSpan(userRuleClickableSpan, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.setSpan(privateRuleClickableSpan, 13, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = ssb
        //开始响应点击事件
        tv.movementMethod = LinkMovementMethod.getInstance()
    }
}
