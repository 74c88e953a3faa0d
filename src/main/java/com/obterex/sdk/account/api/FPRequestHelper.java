/*
 * Builds POST requests whose JSON parameters are sent AES-CBC encrypted and signed, and installs
 * an interceptor that decrypts the reply. Encryption and signing happen when the builder is made,
 * while the reply body is Base64-decoded and decrypted lazily, on first read. Both sides read the
 * key, IV, secret and ids from the FPAccountSDK singleton's fp info. That info must be filled
 * before building and must still hold the same key and IV when a reply body is first read.
 */
package com.obterex.sdk.account.api;

import android.util.Base64;

import com.milavia.sdk.base.http.FunRequest;
import com.milavia.sdk.base.http.FunRequestBody;
import com.milavia.sdk.base.http.FunResponse;
import com.milavia.sdk.base.http.interfaces.IFunResponseBody;
import com.milavia.sdk.base.http.interfaces.IFunResponseInterceptor;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunEncrypt;
import com.milavia.sdk.base.utils.FunIOUtil;
import com.obterex.sdk.account.FPAccountSDK;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public final class FPRequestHelper {

    /**
     * AES Request
     * Header AUTH is HmacSHA256Encrypt
     * Body is AesEncrypt
     */
    public static FunRequest.Builder buildAesRequestBuilder(String url, JSONObject jsonObject) {
        // build json
        String paramsText = jsonObject.toString();
        FunLog.d("[FPRequestHelper|buildAesRequestBuilder] paramsText:[{0}]", paramsText);

        // body
        String bodyText = FunEncrypt.aesCBCEncrypt(
                FPAccountSDK.getInstance().getFpInfo().ApiKey,
                FPAccountSDK.getInstance().getFpInfo().ApiIV,
                paramsText);
        FunLog.d("[FPRequestHelper|buildAesRequestBuilder] bodyText:[{0}]", bodyText);

        // build request
        FunRequestBody body = FunRequestBody.createTextBody(bodyText);
        // AUTH is the HMAC-SHA256 of the plaintext JSON under AppSecret, not of the encrypted body
        // text. Sec-Tag joins AppId and ApiVersion with a dash, so AppId 100 and ApiVersion 2 give
        // "100-2".
        return new FunRequest.Builder()
                .url(url)
                .post(body)
                .addHeader("AUTH", FunEncrypt.hmacSHA256Encrypt(
                        FPAccountSDK.getInstance().getFpInfo().AppSecret, paramsText))
                .addHeader("Sec-Tag", FPAccountSDK.getInstance().getFpInfo().AppId
                        + "-" + FPAccountSDK.getInstance().getFpInfo().ApiVersion)
                // fp device token header
                .addHeader("fp_device_token", FPAccountSDK.getInstance().getFpInfo().fpDeviceToken)
                .setResponseInterceptor(obtainAesDecryptResponseInterceptor());
    }

    private static IFunResponseInterceptor obtainAesDecryptResponseInterceptor() {
        return new IFunResponseInterceptor() {
            @Override
            public FunResponse handleResponse(final FunResponse old) {
                // The replacement response keeps the original request, HTTP code and message, and
                // only swaps the body.
                FunResponse.Builder builder = new FunResponse.Builder()
                        .request(old.request())
                        .httpCode(old.httpCode())
                        .msg(old.msg());
                // -1 marks a failed request without a body
                if (old.httpCode() == -1) {
                    return builder.build();
                }
                return builder.body(new IFunResponseBody() {
                    private byte[] bytes;

                    @Override
                    public long contentLength() {
                        // Length and type describe the body as received, before Base64 decoding
                        // and decryption, so they need not match bytes().length.
                        return old.bodyContentLength();
                    }

                    @Override
                    public String contentType() {
                        return old.bodyContentType();
                    }

                    @Override
                    public String string() {
                        return new String(bytes(), FunIOUtil.UTF8_CHARSET);
                    }

                    @Override
                    public byte[] bytes() {
                        // The result is cached in the field, so decoding and decryption run once
                        // per response however often string(), bytes() or byteStream() are called.
                        if (bytes == null) {
                            try {
                                byte[] src = old.bodyBytes();
                                FunLog.d("[FPRequestHelper] src: {0}", new String(src));
                                // The reply is read as Base64 text without line breaks and decoded
                                // to cipher bytes, which are then decrypted with the same key and
                                // IV used for the request.
                                src = Base64.decode(src, Base64.NO_WRAP);
                                FunLog.d("[FPRequestHelper] decodeSrc: {0}", new String(src));
                                bytes = FunEncrypt.aesCBCDecryptToBytes(
                                        FPAccountSDK.getInstance().getFpInfo().ApiKey,
                                        FPAccountSDK.getInstance().getFpInfo().ApiIV,
                                        src);
                            } catch (Exception e) {
                                FunLog.w("[FPRequestHelper|bytes] get bytes failed", e);
                                // Any decoding or decryption failure becomes an empty body rather
                                // than an exception. That empty result is cached too, so string()
                                // returns "" and later reads do not retry.
                                bytes = new byte[0];
                            }
                        }
                        return bytes;
                    }

                    @Override
                    public InputStream byteStream() {
                        return new ByteArrayInputStream(bytes());
                    }

                    @Override
                    public void close() {
                    }
                }).build();
            }
        };
    }
}
