/*
 * Builds the privacy dialog (KGLocalPrivacyPopView), shows it and returns it so the caller keeps a
 * handle, in three variants. Each variant sets the same window group and window id, title,
 * message, two button texts, asset backgrounds and click listeners through chained setters. It
 * centers the message when asked and calls show() last, after every setting is in place. The
 * variants differ in the window type, the first button's image, and whether a close listener and a
 * checkable policy list are attached.
 */
package com.lorlabex.privacy.util;

import android.view.Gravity;

import com.lorlabex.common.view.KGHintView;
import com.lorlabex.common.view.interfaces.OnKGClickListener;
import com.lorlabex.privacy.KGPrivacy;
import com.lorlabex.privacy.impl.view.KGLocalPrivacyPopView;

import org.json.JSONArray;

public class PopWindowUtil {

    /**
     *
     * @param msg 弹框内容
     * @param isCenter 消息是否居中显示
     * @param firstBtStr 按钮1 文案
     * @param firstBtListener 按钮1 点击事件
     * @param secondBtStr 按钮2 文案
     * @param secondBtListener 按钮2 点击事件
     */
    public static KGLocalPrivacyPopView showPrivacyView(String title, CharSequence msg,
                                                        boolean isCenter,
                                                        String firstBtStr, String secondBtStr,
                                                        OnKGClickListener<KGHintView> firstBtListener,
                                                        OnKGClickListener<KGHintView> secondBtListener,
                                                        OnKGClickListener<KGHintView> closeBtListen) {

        KGLocalPrivacyPopView popView = new KGLocalPrivacyPopView();
        // Only this variant sets window type 1. The others keep the view's default windowType.
        popView.setWindowType(1);
        popView.setWindowGroupId(KGPrivacy.class.getName())
               .setWindowId(KGLocalPrivacyPopView.class.getName())
               .setTitleText(title)
               .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
               .setFirstBtnText(firstBtStr)
               .setSecondBtnBackground("android_asset://kg-common-view/sdk__pop_btn_2.png")
               .setSecondBtnText(secondBtStr)
               .setMessage(msg)
               .setFirstBtnClickListener(firstBtListener)
               .setSecondBtnClickListener(secondBtListener);

        // When isCenter is false the message keeps the base view's start-aligned, vertically
        // centered gravity.
        if (isCenter) {
            popView.setMessageGravity(Gravity.CENTER);
        }

        // A null closeBtListen leaves the close button listener unset here.
        if (closeBtListen != null) {
            popView.setCloseBtnClickListener(closeBtListen);
        }

        popView.show();
        return popView;
    }

    /**
     * This variant behaves like the first, except that it sets no window type and attaches no
     * close listener.
     */
    public static KGLocalPrivacyPopView showPrivacyView(String title, CharSequence msg, String agreeThenConfirm,
                                                        boolean isCenter,
                                                        String firstBtStr, String secondBtStr,
                                                        JSONArray privacyList,
                                                        OnKGClickListener<KGHintView> firstBtListener,
                                                        OnKGClickListener<KGHintView> secondBtListener) {

        KGLocalPrivacyPopView popView = new KGLocalPrivacyPopView();
        popView.setWindowGroupId(KGPrivacy.class.getName())
               .setWindowId(KGLocalPrivacyPopView.class.getName())
               .setTitleText(title)
               .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_3.png")
               .setFirstBtnText(firstBtStr)
               .setSecondBtnBackground("android_asset://kg-common-view/sdk__pop_btn_2.png")
               .setSecondBtnText(secondBtStr)
               .setMessage(msg)
               .setFirstBtnClickListener(firstBtListener)
               .setSecondBtnClickListener(secondBtListener);

        if (isCenter) {
            popView.setMessageGravity(Gravity.CENTER);
        }

        popView.show();
        return popView;
    }

    /**
     * This variant uses sdk__pop_btn_1.png for the first button instead of sdk__pop_btn_3.png.
     */
    public static KGLocalPrivacyPopView showKrPrivacyView(String title, CharSequence msg, String agreeThenConfirm,
                                                        boolean isCenter,
                                                        String firstBtStr, String secondBtStr,
                                                        JSONArray privacyList,
                                                        OnKGClickListener<KGHintView> firstBtListener,
                                                        OnKGClickListener<KGHintView> secondBtListener,
                                                        OnKGClickListener<KGHintView> closeLister) {

        KGLocalPrivacyPopView popView = new KGLocalPrivacyPopView();
        popView.setWindowGroupId(KGPrivacy.class.getName())
                .setWindowId(KGLocalPrivacyPopView.class.getName())
                .setTitleText(title)
                .setFirstBtnBackground("android_asset://kg-common-view/sdk__pop_btn_1.png")
                .setFirstBtnText(firstBtStr)
                .setSecondBtnBackground("android_asset://kg-common-view/sdk__pop_btn_2.png")
                .setSecondBtnText(secondBtStr)
                .setMessage(msg)
                .setFirstBtnClickListener(firstBtListener)
                .setSecondBtnClickListener(secondBtListener);

        if (isCenter) {
            popView.setMessageGravity(Gravity.CENTER);
        }

        // The policy list and the close listener are attached together, and only when the array
        // has at least one entry. With a null or empty array neither is set, so closeLister is
        // also ignored. Both are set before show().
        if (privacyList != null && privacyList.length() > 0) {
            popView.setPrivacyList(privacyList);
            popView.setCloseBtnClickListener(closeLister);
        }

        popView.show();
        return popView;
    }
}
