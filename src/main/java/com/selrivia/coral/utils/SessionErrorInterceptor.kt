/*
 * Checks response bodies that have already been read as text. It ends the local session on code
 * 100067 or 100068, but only when the request's token equals the current user's token, so replies
 * to requests sent under another token are ignored. The response is always returned unchanged.
 */
package com.selrivia.coral.utils

import com.google.gson.Gson
import com.selrivia.phone.tuicore.BaseData
import com.selrivia.phone.tuicore.ResponseBodyInterceptor
import com.selrivia.phone.tuicore.UserBean
import okhttp3.FormBody
import okhttp3.Response

class SessionErrorInterceptor : ResponseBodyInterceptor() {

    override fun intercept(originResponse: Response, url: String?, string: String?): Response {
        try {
            // For a null body string Gson returns null. Malformed JSON throws, and the catch below
            // swallows it.
            val response = Gson().fromJson(string, BaseData::class.java) ?: return originResponse
            if (response.code != 100067 && response.code != 100068) return originResponse
            val token = UserBean.getInstance().token
            if (token.isNullOrEmpty()) return originResponse
            val requestToken = requestToken(originResponse)
            if(requestToken.isEmpty() || requestToken!= token) return originResponse
            val tip = if (response.code == 100067) "学习权限已过期，如有疑问请联系老师"
            else "身份验证已失效,请重新登录"
            AppSession.end(requestToken, tip)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return originResponse
    }

    /**
     * Checks the query string first, then a form-encoded body. A query token=abc yields abc, and
     * any other body type yields an empty string.
     */
    private fun requestToken(response: Response): String {
        val request = response.request
        request.url.queryParameter("token")?.let {
            if (!it.isNullOrEmpty()) return it
        }

        val requestBody = request.body
        if (requestBody is FormBody) {
            (0 until requestBody.size).forEach {
                if (requestBody.name(it) == "token") return requestBody.value(it)
            }
        }

        return ""
    }
}
