/*
 * Gives event classes typed delegated properties whose writes are logged and copied into a
 * per-instance parameter map keyed by property name. Subclasses declare fields through int_(),
 * string() and the other factories, and each call returns a new InnerReadWriteProperty that starts
 * at that type's zero value. Reads return the held value and leave the map untouched.
 */
package com.selrivia.coral.bean

import android.util.Log
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseEventTrack {
    private val tag = "BaseEventTrack"

    /**
     * Keyed by Kotlin property name, so a later write to the same property replaces its entry; a
     * property never written has no entry, even though reading it returns its default.
     */
    private val paramsMap = hashMapOf<String, Any?>()

    abstract fun getEventTrackCategory(): String

    abstract fun getEventId(): String

    fun upload() {}

    protected fun int_(): ReadWriteProperty<BaseEventTrack, Int?> {
        return InnerReadWriteProperty(0)
    }

    protected fun string(): ReadWriteProperty<BaseEventTrack, String?> {
        return InnerReadWriteProperty("")
    }

    protected fun long_(): ReadWriteProperty<BaseEventTrack, Long?> {
        return InnerReadWriteProperty(0L)
    }

    protected fun boolean_(): ReadWriteProperty<BaseEventTrack, Boolean?> {
        return InnerReadWriteProperty(false)
    }

    protected fun float_(): ReadWriteProperty<BaseEventTrack, Float?> {
        return InnerReadWriteProperty(0f)
    }

    protected fun double_(): ReadWriteProperty<BaseEventTrack, Double?> {
        return InnerReadWriteProperty(0.0)
    }

    /**
     * Holds a property value and records every write into the event parameters.
     */
    inner class InnerReadWriteProperty<T, V>(defaultValue: V) : ReadWriteProperty<T, V> {

        private var currentValue: V = defaultValue

        override fun getValue(thisRef: T, property: KProperty<*>): V {
            Log.i(tag, "thisRef=$thisRef,property=$property")
            return currentValue
        }

        override fun setValue(thisRef: T, property: KProperty<*>, value: V) {
            Log.i(tag, "thisRef=$thisRef,property=$property,value=$value")
            currentValue = value
            paramsMap[property.name] = value
        }

    }

}
