/*
 * Carries an SDK call's result and lets callers branch on it with the chained onSuccess and
 * onFailure extensions.
 */
package com.`milavia`.sdk.base.data

/**
 * The outcome of an SDK call as handed to its IReply: a success flag, a code, a message and the
 * call's data.
 */
class FunReply<T>(
    val success: Boolean,
    val code: Int,
    val msg: String?,
    val data: T?,
) {
    override fun toString(): String = "FunReply(success=$success, code=$code, msg=$msg, data=$data)"

    companion object {
        /**
         * Thanks to the defaults, FunReply.success<T>() gives a success with code 0 and no message
         * or data.
         */
        fun <T> success(code: Int = 0, msg: String? = null, data: T? = null): FunReply<T> =
            FunReply(true, code, msg, data)

        /**
         * Unlike success, a failure must be given a code and a message; data still defaults to
         * null.
         */
        fun <T> failure(code: Int, msg: String?, data: T? = null): FunReply<T> =
            FunReply(false, code, msg, data)

        /** Runs block with the data when the reply is a success; returns the reply for chaining. */
        fun <T> FunReply<T>.onSuccess(block: (T?) -> Unit): FunReply<T> {
            // data can be null even on success, so block must accept null.
            if (success) block(data)
            return this
        }

        /** Runs block with the reply when it is a failure; returns the reply for chaining. */
        fun <T> FunReply<T>.onFailure(block: (FunReply<T>) -> Unit): FunReply<T> {
            if (!success) block(this)
            return this
        }
    }
}
