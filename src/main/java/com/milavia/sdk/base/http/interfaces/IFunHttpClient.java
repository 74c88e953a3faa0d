/*
 * The HTTP client contract: give it an executor, then send requests either asynchronously with a
 * callback or synchronously for a returned response.
 */
package com.milavia.sdk.base.http.interfaces;

import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunResponse;

import java.util.concurrent.ExecutorService;

public interface IFunHttpClient {

    /**
     * The executor that asynchronous calls run on.
     */
    void initClient(ExecutorService executor);

    void call(FunRequest request, FunCallback callback);

    FunResponse callSync(FunRequest request);
}
