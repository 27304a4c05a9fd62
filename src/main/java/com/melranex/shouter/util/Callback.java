/*
 * Single-method callback that receives one result of type T.
 */
package com.melranex.shouter.util;

public interface Callback<T> {
    void onResult(T result);
}
