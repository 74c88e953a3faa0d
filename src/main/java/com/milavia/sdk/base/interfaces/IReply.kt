/*
 * A single-method result callback; being a fun interface, it lets Kotlin callers pass a lambda.
 */
package com.`milavia`.sdk.base.interfaces

import com.`milavia`.sdk.base.data.FunReply

/**
 * Receives the outcome of an SDK call.
 */
fun interface IReply<T> {
    fun onReply(reply: FunReply<T>)
}
