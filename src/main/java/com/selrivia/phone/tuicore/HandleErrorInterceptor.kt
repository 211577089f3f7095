/*
 * Checks each response body that passes through this interceptor as JSON. When its code is 100067
 * or 100068 and the user still holds a token, it logs out of TUILogin. The response itself is
 * always returned unchanged.
 */
package com.selrivia.phone.tuicore

import com.google.gson.Gson
import com.tencent.imsdk.v2.V2TIMCallback
import okhttp3.Response

class HandleErrorInterceptor : ResponseBodyInterceptor() {

    override fun intercept(response: Response, url: String?, body: String?): Response {
        // A body that is not JSON, or cannot be parsed, is caught and printed, so the response
        // still flows on.
        try {
            val baseData = Gson().fromJson<BaseData>(body, BaseData::class.java)
            if (baseData.code == 100067 || baseData.code == 100068) {
                val userBean = UserBean.getInstance()
                val userLoginStatus = userBean.token
                // The token check means a user who is already logged out does not trigger another
                // logout.
                if (userLoginStatus.isNotEmpty()) {
                    setLoginOut(baseData.code)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return response
    }


    private fun setLoginOut(code: Int) {
        // Both callbacks are empty, so the logout result is ignored.
        TUILogin.logout(object : V2TIMCallback {
            override fun onSuccess() {
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
            }
        })
    }


}
