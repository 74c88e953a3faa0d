/*
 * Holds process-wide upload settings and routes three kinds of upload input to a shared
 * preparation step. Callers set a Context and a Builder through init on the getInstance object,
 * then call one of the upload methods. Each upload method passes its list and listener to
 * FunUploadSDKImpl, along with the single FunUploadApi this object owns. The API layer reads its
 * server, identity and signing values from getInstance().getBuilder(), so calling init on an
 * object made with the public constructor has no effect on requests.
 */
package com.obterex.sdk.upload;

import android.content.Context;
import android.net.Uri;

import com.obterex.sdk.upload.api.FunUploadApi;
import com.obterex.sdk.upload.imp.FunUploadSDKImpl;

import java.util.List;

public class FunUploadSDK {

    public static final String VERSION = "1.0.0";

    private static FunUploadSDK instance;

    private Builder builder;

    private final FunUploadApi api;

    private final FunUploadSDKImpl impl;

    private Context mContext;

    /**
     * Creates the instance lazily on the first call and returns that same object afterwards; the
     * context and builder that init stores live on it.
     */
    public static FunUploadSDK getInstance() {
        if (instance == null) {
            instance = new FunUploadSDK();
        }
        return instance;
    }

    public Context getContext() {
        return mContext;
    }

    public FunUploadSDK() {
        this.api = new FunUploadApi();
        this.impl = new FunUploadSDKImpl();
    }

    /**
     * 初始化SDK
     *
     * @param context 上下文
     * @param builder 构造对象
     */
    public void init(Context context, Builder builder) {
        // The preparation layer uses this context for ContentResolver queries on URIs. The builder
        // must be set before any upload, because the API layer drops a request without calling the
        // listener when the builder is null.
        mContext = context;
        this.builder = builder;
    }

    public Builder getBuilder() {
        return builder;
    }

    /**
     * 文件上传
     *
     * @param filePaths 文件路径列表
     * @param listener  回调接口
     */
    public void uploadFiles(List<String> filePaths, FunUploadListener listener) {
        // Paths are checked by media type: images are compressed, videos are sent unchanged, and
        // other types are dropped.
        impl.upload(api, filePaths, listener);
    }

    /**
     * 文件上传
     *
     * @param uriList  文件uri列表
     * @param listener 回调接口
     */
    @Deprecated
    public void uploadUriFiles(List<Uri> uriList, FunUploadListener listener) {
        impl.uploadUri(api, uriList, listener);
    }

    public void uploadFilesByUri(List<String> uriList, FunUploadListener listener) {
        impl.uploadUriList(api, uriList, listener);
    }

    /**
     * Holds the request values: setters return this for chaining, and the API layer reads the
     * public fields directly when it sends.
     */
    public static class Builder {
        /**
         * 上传服务器地址
         */
        public String mServerUrl;

        public String mFpId;

        public String mAppId;

        public String mApiKey;

        public String mStorage;

        /**
         * 角色id
         */
        public String mUserId;

        public String mServerId;

        public String mGameId;

        public String mChannel;

        /**
         * 标准的语言语种标准（如en,ja,ko）
         */
        public String mLang;

        /**
         * 上传文件的最大值，-1表示不限制（default:1M）
         */
        public long maxSize = 1 * 1024 * 1024;

        public Builder setServerUrl(String serverUrl) {
            mServerUrl = serverUrl;
            return this;
        }

        public Builder setFpId(String fpId) {
            mFpId = fpId;
            return this;
        }

        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            mApiKey = apiKey;
            return this;
        }

        public Builder setStorage(String storage) {
            mStorage = storage;
            return this;
        }

        public Builder setUserId(String userId) {
            mUserId = userId;
            return this;
        }

        public Builder setServerId(String serverId) {
            mServerId = serverId;
            return this;
        }

        public Builder setGameId(String gameId) {
            mGameId = gameId;
            return this;
        }

        public Builder setChannel(String channel) {
            mChannel = channel;
            return this;
        }

        public Builder setLang(String lang) {
            mLang = lang;
            return this;
        }

        /**
         * Any value of zero or below turns the size checks off, because they test maxSize > 0; the
         * default is 1 * 1024 * 1024 = 1048576 bytes.
         */
        public Builder setMaxSize(long maxSize) {
            this.maxSize = maxSize;
            return this;
        }
    }
}
