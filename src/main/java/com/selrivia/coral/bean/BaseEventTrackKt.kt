@file:JvmName("BaseEventTrackKt")

package com.selrivia.coral.bean

import android.util.Log

/**
 * Creates an event of type [T] through its no-arg constructor, fills it with [block] and uploads it.
 */
inline fun <reified T : BaseEventTrack> uploadEvent(
    block: T.() -> Unit
) {
    // Any failure, such as no no-arg constructor or a throw inside block, is only logged and skips
    // the upload.
    runCatching {
        T::class
            .java
            .getDeclaredConstructor()
            .apply { isAccessible = true }
            .newInstance()
            .also(block)
            .upload()
    }.onFailure {
        Log.w("EventTrack", "upload event error,message=${it.message}")
    }
}
