/*
 * Converts integer sizes between dp and pixels using the system-wide display density.
 */
package com.selrivia.coral.splash

import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * Adding 0.5 before truncating rounds positive results; at density 2.5, 3.dp gives 8.
 */
inline val Int.dp
    get() = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()


inline val Int.px
    get() =(this / Resources.getSystem().displayMetrics.density).roundToInt()
