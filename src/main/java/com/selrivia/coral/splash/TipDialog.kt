/*
 * Builds a two-button confirmation dialog. The setters only store the title, message, button
 * labels, colours and click listeners, and onCreate applies them to the layout once, so every
 * setter must run before the dialog is first shown. A button is visible only when a listener was
 * set for it, and a click just runs that listener: nothing here dismisses the dialog. The window
 * width comes from the screen width through the top-level getDp helper, which with getPx converts
 * between dp and pixels using the system display density.
 */
package com.selrivia.coral.splash

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.selrivia.coral.R
import kotlin.math.roundToInt

class TipDialog(context: Context) : Dialog(context, R.style.CustomDialog) {
    /**
     * Assigned only in onCreate, so reading it before the dialog has been created throws because
     * it is lateinit.
     */
    private lateinit var mPositive: TextView
    private var onPositiveClickListener: View.OnClickListener? = null
    private var onNegateClickListener: View.OnClickListener? = null
    private var title: String? = null
    private var isTitleVisible: Boolean = true
    private var content: CharSequence? = null
    private var mCancel: String? = null
    private var mSure: String? = null
    /**
     * These are the default label colours. A value of 0 means no override and keeps the colour
     * from the layout.
     */
    private var mNoButton = Color.parseColor("#A1A1A3")
    private var mYesButton = Color.parseColor("#00D1FF")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_tip)
        val dialogWindow = window
        if (dialogWindow != null) {
            val d = dialogWindow.windowManager.defaultDisplay // 获取屏幕宽、高用
            val lp = dialogWindow.attributes
            // Leaves 90dp of margin in total. On a 1080px-wide screen at density 3.0, 1080 - 270
            // gives 810px.
            lp.width = (d.width - getDp(90));
            dialogWindow.attributes = lp
        }
        val tvTitle: TextView = findViewById(R.id.tv_title)
        val tvMessage: TextView = findViewById(R.id.tv_content)
        // A null or empty title keeps the text already set in the layout.
        if (!TextUtils.isEmpty(title)) {
            tvTitle.text = title
        }
        if (!isTitleVisible) {
            tvTitle.visibility = View.GONE
        } else {
            tvTitle.visibility = View.VISIBLE
        }
        tvMessage.text = content
        val mNegative: TextView = findViewById(R.id.tv_no)
        if (onNegateClickListener != null) {
            mNegative.visibility = View.VISIBLE
            mNegative.setOnClickListener(onNegateClickListener)
        } else {
            mNegative.visibility = View.GONE
        }
        if (mNoButton != 0) {
            mNegative.setTextColor(mNoButton)
        }
        mPositive = findViewById(R.id.tv_yes)
        if (onPositiveClickListener != null) {
            mPositive.visibility = View.VISIBLE
            mPositive.setOnClickListener(onPositiveClickListener)
        } else {
            mPositive.visibility = View.GONE
        }
        if (mYesButton != 0) {
            mPositive.setTextColor(mYesButton)
        }
        if (!TextUtils.isEmpty(mSure)) {
            mPositive.text = mSure
        }
        if (!TextUtils.isEmpty(mCancel)) {
            mNegative.text = mCancel
        }
    }

    /**
     * Only stores the text for onCreate and does not pass it to Dialog's own setTitle.
     */
    fun setTitle(title: String?) {
        this.title = title
    }

    /**
     * No setter turns the title back on.
     */
    fun setTitleGone() {
        this.isTitleVisible = false
    }

    fun setContent(content: CharSequence?) {
        this.content = content
    }

    fun setSureText(sure: String?, yesButton: Int) {
        this.mYesButton = yesButton
        this.mSure = sure
    }

    fun setSureText(sure: String) {
        this.mSure = sure
    }

    fun setCancelText(cancel: String?, noButton: Int) {
        this.mNoButton = noButton
        this.mCancel = cancel
    }

    fun setCancelText(cancel: String) {
        this.mCancel = cancel
    }

    fun setOnPositiveListener(onPositiveClickListener: View.OnClickListener?) {
        this.onPositiveClickListener = onPositiveClickListener
    }

    fun setOnNegateListener(onNegateClickListener: View.OnClickListener?) {
        this.onNegateClickListener = onNegateClickListener
    }
}

/**
 * Adding 0.5 before truncating rounds half up for positive input: 90 at density 2.75 gives 247.5 +
 * 0.5, so the result is 248.
 */
fun getDp(values: Int): Int {
    val scale = Resources.getSystem().displayMetrics.density
    return (values * scale + 0.5f).toInt()
}

/**
 * Reverses getDp with nearest rounding: 270 at density 3.0 gives 90.
 */
fun getPx(values: Int): Int {
    val scale = Resources.getSystem().displayMetrics.density
    return (values / scale).roundToInt()
}
