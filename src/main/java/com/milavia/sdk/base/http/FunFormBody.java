/*
 * Builds an application/x-www-form-urlencoded request body from name/value pairs. The Builder
 * collects the pairs into one flat list, with the name at each even index and its value at the
 * next odd index. It either URL-encodes them through FunHttpHelper.encode or takes them as already
 * encoded, and build() copies the list into a fixed array. Both contentLength() and writeTo() go
 * through writeOrCountBytes, which joins the pairs and encodes them as UTF-8, so the reported
 * length matches the bytes written.
 */
package com.milavia.sdk.base.http;

import com.milavia.sdk.base.http.helper.FunHttpHelper;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunChecker;
import com.milavia.sdk.base.utils.FunIOUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FunFormBody extends FunRequestBody {
    /**
     * The pairs are copied when build() runs, so later Builder calls do not change a body that is
     * already built. The length is always even because each add appends two entries.
     */
    private final String[] namesAndValues;

    private FunFormBody(Builder builder) {
        namesAndValues = new String[builder.encodedNamesAndEncodedValues.size()];
        builder.encodedNamesAndEncodedValues.toArray(namesAndValues);
    }

    @Override
    public long contentLength() {
        try {
            // Passing null builds the whole string only to count its bytes. Any failure is logged
            // and the length falls back to 0.
            return writeOrCountBytes(null);
        } catch (Exception e) {
            FunLog.w("[FunFormBody|contentLength] get content length failed", e);
        }
        return 0L;
    }

    @Override
    public String contentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        writeOrCountBytes(os);
    }

    @Override
    public String toString() {
        return "FunFormBody{" //
                + Arrays.toString(namesAndValues) //
                + ", contentType=" + contentType() //
                + '}';
    }

    private long writeOrCountBytes(OutputStream os) throws IOException {
        final StringBuilder sb = new StringBuilder();
        final String[] array = namesAndValues;
        // Steps two at a time over the name/value pairs, putting '&' only between pairs. For
        // example, pairs (a,1) and (b,"") give "a=1&b=".
        for (int i = 0, size = array.length; i < size; i += 2) {
            if (i > 0) {
                sb.append('&');
            }
            sb.append(array[i]);
            sb.append('=');
            sb.append(array[i + 1]);
        }

        final String params = sb.toString();
        FunLog.d(LOG_FORMAT, "[FunFormBody] Form", params);
        byte[] bytes = params.getBytes(FunIOUtil.UTF8_CHARSET);

        // A null stream means count only, which is how contentLength() calls this method.
        if (os != null) {
            os.write(bytes);
            os.flush();
        }
        return bytes.length;
    }

    public static final class Builder {
        private final List<String> encodedNamesAndEncodedValues = new ArrayList<>(20);

        public Builder add(String name, String value) {
            FunChecker.checkNotEmpty(name, "[FunFormBody.Builder.add] name is empty");
            value = checkValue(name, value);

            encodedNamesAndEncodedValues.add(FunHttpHelper.encode(name));
            encodedNamesAndEncodedValues.add(FunHttpHelper.encode(value));
            return this;
        }

        /**
         * Stores the name and value unchanged, so the caller must have encoded them already.
         * Otherwise a raw '&' or '=' inside a value would split the pair.
         */
        public Builder addEncoded(String name, String value) {
            FunChecker.checkNotEmpty(name, "[FunFormBody.Builder.addEncoded] name is empty");
            value = checkValue(name, value);

            encodedNamesAndEncodedValues.add(name);
            encodedNamesAndEncodedValues.add(value);
            return this;
        }

        private String checkValue(String name, String value) {
            // A null value is kept as an empty value, so add("k", null) yields "k=" instead of
            // failing.
            if (value == null) {
                FunLog.d("[FunFormBody.Builder.checkValue] {0} is null, auto converts to empty", name);
                value = "";
            }
            return value;
        }

        public FunFormBody build() {
            return new FunFormBody(this);
        }
    }
}
