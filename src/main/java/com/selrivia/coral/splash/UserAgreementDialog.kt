/*
 * Shows a full-screen consent dialog over the given activity. Two hard-coded character ranges in
 * its message act as links to the user agreement and privacy policy pages. Refusing only finishes
 * the host activity. Agreeing does five things in order: it writes first_start = false through
 * SPUtils, runs StudyApplication's lazyInit, finishes the activity, starts SplashActivity again
 * and dismisses the dialog. isNoticeEnabled is a separate query that reports whether the app may
 * post notifications.
 */
package com.selrivia.coral.splash

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import com.blankj.utilcode.util.SPUtils
import com.selrivia.coral.R
import com.selrivia.coral.SplashActivity
import com.selrivia.coral.StudyApplication
import com.selrivia.phone.tuikit.tuichat.ui.WebViewActivity
import android.os.Bundle

class UserAgreementDialog(val activity: Activity) : Dialog(activity) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_agreement_dialog)
        val dialogWindow = window
        if (dialogWindow != null) {
            val metrics = activity.resources.displayMetrics
            val lp = dialogWindow.attributes
            // Sizes the window to the activity's full display metrics. The transparent
            // ColorDrawable replaces the default dialog background, so only the layout's own
            // drawing shows.
            lp.width = metrics.widthPixels
            lp.height = metrics.heightPixels
            dialogWindow.attributes = lp
            dialogWindow.setBackgroundDrawable(ColorDrawable(0))
        }
        val tvMsg = findViewById<TextView>(R.id.tv_msg)
        val tvTip = findViewById<TextView>(R.id.tv_tip)
        tvTip.text = "欢迎您使用" + activity.resources.getString(R.string.app_name)
        setAgreementStyle(tvMsg)
        //拒绝按钮点击事件
        findViewById<View>(R.id.tv_exit).setOnClickListener { activity.finish() }
        //同意按钮点击事件
        findViewById<View>(R.id.tv_agree).setOnClickListener {
            SPUtils.getInstance().put("first_start", false)
            //初始化
            activity.runOnUiThread { StudyApplication.instance().lazyInit() }
            activity.finish()
            activity.startActivity(Intent(activity, SplashActivity::class.java))
            dismiss()
        }
    }

    /**
     * Any exception from the notification manager is printed and reported as false, so a failed
     * check looks the same as notifications being turned off.
     */
    fun isNoticeEnabled(context: Context): Boolean {
        return try {
            val manager = NotificationManagerCompat.from(context)
            manager.areNotificationsEnabled()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 用户协议和隐私政策点击事件
     */
    private fun setAgreementStyle(tv: TextView) {
        val ssb = SpannableStringBuilder()
        //然后是Text整体内容
        val text =
            "为了更好地保障您的个人权益，请认真阅读《用户协议》《隐私政策》的全部内容，同意并接受全部条款后开始使用我们的产品和服务。"
        ssb.append(text)
        //接着添加用户协议
        //然后设置点击事件
        //用户协议点击
        val userAgree: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.start(
                    activity,
                    "http://download-app.example/appweb/SHKT/userxy.html",
                    "",
                    true
                )
            }

            // Not calling super keeps ClickableSpan's default underline and link colour off. The
            // link is drawn in a fixed colour, and the TextView's tap highlight is made fully
            // transparent.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#00D1FF")
                tv.highlightColor = Color.parseColor("#00000000")
            }
        }
        //隐私政策点击
        val privacyClick: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.start(
                    activity,
                    "http://download-app.example/appweb/SHKT/privacy.html",
                    "",
                    true
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.parseColor("#00D1FF")
                tv.highlightColor = Color.parseColor("#00000000")
            }
        }
        // The offsets are fixed indexes into text. 19 is the 《 before 用户协议 and 25 is the 《 before
        // 隐私政策. Each end-exclusive span covers that bracket and the four-character title, so
        // editing the sentence means recomputing both ranges.
        ssb.setSpan(userAgree, 19, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.setSpan(privacyClick, 25, 30, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = ssb
        //开始响应点击事件
        tv.movementMethod = LinkMovementMethod.getInstance()
    }
}
