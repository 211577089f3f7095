package com.selrivia.coral.profile.annex

import com.selrivia.coral.utils.MD5

/** The MD5 hex of [text], through the app's MD5; null for a null text. */
fun getMD5(text: String?): String? = text?.let { MD5.md5Password(it) }
