/*
 * A one-method callback that hands a single value of type T on.
 */
package com.selrivia.coral.utils;

public interface Action<T> {
    void call(T t);
}
