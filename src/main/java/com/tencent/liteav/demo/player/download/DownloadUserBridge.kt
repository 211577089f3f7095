/*
 * Reads the current user from a UserBean singleton found by reflection, trying the first class
 * name and falling back to the second. Each class is loaded by name, its instance comes from a
 * static getInstance method, and public String fields are read off it. Any reflection failure
 * yields an empty or false result instead of an exception.
 */
package com.tencent.liteav.demo.player.download

import com.tencent.liteav.demo.player.expand.model.InterVideoPlayBean

object DownloadUserBridge {

    @JvmStatic
    fun resolveFansId(): String {
        // A blank fansId in the first class counts as missing; if both classes give nothing, the
        // result is an empty string.
        return readField("com.selrivia.phone.tuicore.UserBean", "fansId")?.takeIf { it.isNotEmpty() }
            ?: readField("com.wanzi.phone.tuicore.UserBean", "fansId")?.takeIf { it.isNotEmpty() }
            ?: ""
    }

    fun fillPlayBean(jumpBean: InterVideoPlayBean) {
        if (fillFrom("com.selrivia.phone.tuicore.UserBean", jumpBean)) {
            return
        }
        fillFrom("com.wanzi.phone.tuicore.UserBean", jumpBean)
    }

    /**
     * The return false statements exit fillFrom directly, so a missing instance or empty token
     * falls through to the next class; only a non-empty token fills the bean.
     */
    private fun fillFrom(className: String, jumpBean: InterVideoPlayBean): Boolean {
        return runCatching {
            val clazz = Class.forName(className)
            val instance = readInstance(clazz) ?: return false
            val token = readString(clazz, instance, "token")
            if (token.isEmpty()) {
                return false
            }
            jumpBean.token = token
            jumpBean.orgId = readString(clazz, instance, "org_id")
            jumpBean.fans_id = readString(clazz, instance, "fansId")
            jumpBean.nick_name = readString(clazz, instance, "nick_name")
            jumpBean.stu_note = readString(clazz, instance, "stu_note")
            true
        }.getOrDefault(false)
    }

    private fun readField(className: String, fieldName: String): String? {
        return runCatching {
            val clazz = Class.forName(className)
            val instance = readInstance(clazz) ?: return@runCatching null
            readString(clazz, instance, fieldName)
        }.getOrNull()
    }

    private fun readInstance(clazz: Class<*>): Any? {
        // Invoked with a null receiver, which works only when getInstance is a static method.
        return clazz.getMethod("getInstance").invoke(null)
    }

    /**
     * A missing field or a non-String value gives an empty string.
     */
    private fun readString(clazz: Class<*>, instance: Any, fieldName: String): String {
        return runCatching {
            clazz.getField(fieldName).get(instance) as? String ?: ""
        }.getOrDefault("")
    }
}
