/*
 * Reads every response body that has a content type and rebuilds the response around the same text
 * with status 200. When the JSON field code is 100067 or 100068, it also ends the session using
 * the current user's token.
 */
package com.selrivia.coral.utils

import android.text.TextUtils
import com.selrivia.phone.tuicore.UserBean
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection

class TokenInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
            val response = chain.proceed(chain.request())
            if (response.body == null || response.body?.contentType() == null) return response

            // string() consumes the original body, which is why a copy is built. The copy has no
            // content type and reports HTTP 200 whatever the server sent.
            val string = response.body!!.string()
            val jsonCode: String = try {
                // getString also turns a numeric code into text, so 100067 matches "100067". A
                // non-JSON body or a missing field gives an empty code.
                JSONObject(string).getString("code")
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            val buildCopy =
                response.newBuilder().body(string.toResponseBody(null)).code(HttpURLConnection.HTTP_OK)
                    .build()
            if (isTokenExpired(jsonCode)) {
                val token = UserBean.getInstance().token ?:""
                if (token.isNotEmpty()) {
                    val tip = if (TextUtils.equals(jsonCode,"100067")) "学习权限已过期，如有疑问请联系老师" else "身份验证已失效,请重新登录"
                    AppSession.end(token, tip)
                }
            }
            return buildCopy
    }

    private fun isTokenExpired(jsonCode: String) =
        TextUtils.equals(jsonCode, "100068") || TextUtils.equals(jsonCode, "100067")
}
