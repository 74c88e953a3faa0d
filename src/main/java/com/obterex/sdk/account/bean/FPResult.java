/*
 * Generic result holder: code and msg come from the server, and data is attached afterwards with
 * the chainable setData.
 */
package com.obterex.sdk.account.bean;

/**
 * A server answer: code 0 is success, msg the server's text, data what the call parsed.
 */
public class FPResult<T> {
    public int code;
    public String msg;
    public T data;

    public FPResult() {
    }

    public FPResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public FPResult<T> setData(T data) {
        this.data = data;
        return this;
    }
}
