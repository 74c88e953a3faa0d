/*
 * Shares an image by uploading it, turning the uploaded URL into a share web page and opening the
 * system share sheet for that page, reporting each outcome as JSON through one callback. init has
 * to come first, because shareImage returns silently while configBean is null. The steps chain
 * asynchronously: shareImage merges config, shareImage2Link shows the loading view, then upload,
 * page lookup and shareHtml run one after another. Each failure branch dismisses the loading view
 * and reports its own code, built by buildJson.
 */
package com.obterex.fpsharesdk;

import android.text.TextUtils;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunJson;
import com.obterex.fpsharesdk.base.FPBaseShare;
import com.obterex.fpsharesdk.base.FPSystemShareHelper;
import com.obterex.fpsharesdk.bean.ConfigBean;
import com.obterex.fpsharesdk.http.ApiManager;
import com.obterex.fpsharesdk.interfaces.OnFunShareCallback;
import com.obterex.fpsharesdk.utils.ClickDelayUtil;
import com.obterex.fpsharesdk.view.FPLoadingView;
import com.obterex.sdk.upload.FunUploadListener;
import com.obterex.sdk.upload.bean.FPUploadFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 站外分享
 * 回调数据使用json格式
 */
public class FPShareSDK {
    public static final String _TAG = "[sdk-log-share]";

    /**
     * Value of the "type" field in every callback JSON.
     */
    private static final String SHARE_TYPE = "share";//callback type
    private static final int SUCCESS_CODE = 0;
    //权限
    private static final int PERMISSION_ERROR_CODE = 1001;
    //cdn 上传
    private static final int CDN_IMAGE_ERROR_CODE = 1002;
    //获取分享页数据
    private static final int GET_PAGE_ERROR_CODE = 1003;
    //打开系统分享页
    private static final int OPEN_SYSTEM_SHARE_ERROR_CODE = 2001;

    /**
     * Created on the first shareHtml call and reused after that.
     */
    private FPBaseShare fpBaseShare;

    private OnFunShareCallback onFunShareCallback;

    public ConfigBean configBean;

    private static FPShareSDK INSTANCE;

    /**
     * Created on the first call and returned on each call after that.
     */
    public static FPShareSDK Instance() {
        if (INSTANCE == null) {
            INSTANCE = new FPShareSDK();
        }
        return INSTANCE;
    }

    /**
     * 初始化基础信息
     *
     * @param base64           字典
     * @param shareUrlCallback 分享回调
     */
    public void init(JSONObject base64, OnFunShareCallback shareUrlCallback) {
        // Replaces any earlier configuration and callback.
        configBean = new ConfigBean(base64);
        this.onFunShareCallback = shareUrlCallback;
    }

    /**
     * 批量传入一些需要分享的数据
     *
     * @param imageJson 分享配置
     */
    public void shareImage(JSONObject imageJson) {
        if (configBean == null) {
            return;
        }
        //更新配置字典
        configBean.forJsonShare(imageJson);

        //逻辑处理
        shareImage2Link();
    }

    /**
     * 分享图片到H5里分享
     */
    private void shareImage2Link() {
        // A call judged a fast repeat click is dropped before any loading view appears.
        if (ClickDelayUtil.isFastClick()) {
            return;
        }
        //展示等待框
        FPLoadingView.showViewAutoClose(15 * 1000L);
        //获取 本地图片url
        String picUrl = configBean.getImageUrl();
        //上传图片
        uploadToImageForShare(picUrl);
    }

    /**
     * 上传图片到服务器
     *
     * @param localUrl 本地url
     */
    private void uploadToImageForShare(String localUrl) {
        // The upload API takes a list; only this one local path goes in.
        List<String> picFiles = new ArrayList<>();
        picFiles.add(localUrl);
        ApiManager.uploadFile(picFiles, new FunUploadListener() {
            @Override
            public void process(double percent) {

            }

            //成功
            @Override
            public void onComplete(List<FPUploadFile> fpUploadFiles) {
                // Only the first uploaded file's URL is used; a null or empty list goes to onFail
                // instead.
                if (fpUploadFiles != null && fpUploadFiles.size() > 0) {
                    FPUploadFile fpUploadFile = fpUploadFiles.get(0);
                    String url = fpUploadFile.getUrl();
                    getHtmlPageUrl(url);
                } else {
                    // This calls the listener's own onFail, which dismisses, logs and reports
                    // 1002; the view is then dismissed again.
                    onFail("cdn data is null");
                    FPLoadingView.dismissView();
                }
            }

            @Override
            public void onFail(String s) {
                FPLoadingView.dismissView();
                FunLog.i(_TAG, "[from-unity|uploadFile]  onFail==> ", s);
                if (onFunShareCallback != null) {
                    onFunShareCallback.onFunShareCallback(buildJson(CDN_IMAGE_ERROR_CODE, SHARE_TYPE, s, null));
                }
            }
        });
    }

    //图片分享到web page
    private void getHtmlPageUrl(String imageUrl) {
        ApiManager.getShareInfo(imageUrl, new ApiManager.OnGetShareListener() {
            @Override
            public void onGetShareFinish(JSONObject shareJson) {
                FPLoadingView.dismissView();
                // A response without a non-empty share_url is sent to onGetShareFail with -1,
                // which reports 1003.
                if (shareJson != null && !TextUtils.isEmpty(shareJson.optString("share_url"))) {
                    String htmlUrl = shareJson.optString("share_url");
                    // Title and description are read from configBean when the response arrives.
                    shareHtml(htmlUrl, configBean.getTitle(), configBean.getDescription());
                } else {
                    onGetShareFail(-1, "page info is null");
                }
            }

            @Override
            public void onGetShareFail(int csCode, String msg) {
                FPLoadingView.dismissView();
                FunLog.i(_TAG, "[from-unity|getHtmlPageUrl]  onGetShareFail==> ", "code：" + csCode + "，msg：" + msg);
                if (onFunShareCallback != null) {
                    onFunShareCallback.onFunShareCallback(buildJson(GET_PAGE_ERROR_CODE, SHARE_TYPE, msg, null));
                }
            }
        });
    }

    //分享H5页面
    private void shareHtml(String htmlUrl, String title, String description) {
        //图片分享方式
        if (fpBaseShare == null) {
            fpBaseShare = new FPSystemShareHelper();
        }
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("share_url", htmlUrl);
        parameter.put("share_title", title);
        parameter.put("share_content", description);
        // A helper result code of 1 maps to 0 and any other to 2001; platform and code are put in
        // the data.
        fpBaseShare.share(parameter, (platform, code) -> {
            FPLoadingView.dismissView();
            if (onFunShareCallback != null) {
                JSONObject data = new JSONObject();
                FunJson.put(data, "platform", platform);
                FunJson.put(data, "code", code);
                onFunShareCallback.onFunShareCallback(buildJson(code == 1 ? SUCCESS_CODE : OPEN_SYSTEM_SHARE_ERROR_CODE, SHARE_TYPE, "code:" + code, data));
            }
        });
    }

    /**
     * 构造json数据
     *
     * @param code callback 类型 0 1002 1003 2001
     * @param type 类型 share
     * @param msg  回调 msg
     * @param data 数据 json
     * @return data json
     */
    private JSONObject buildJson(int code, String type, String msg, JSONObject data) {
        // Callback shape: code, type, message and data, where data is null for the upload and page
        // failures.
        JSONObject jsonObject = new JSONObject();
        FunJson.put(jsonObject, "code", code);
        FunJson.put(jsonObject, "type", type);
        FunJson.put(jsonObject, "message", msg);
        FunJson.put(jsonObject, "data", data);
        return jsonObject;
    }

}
