/*
 * Base for the share panel, which subclasses fill in through initView when the view is attached.
 * show builds the panel by reflection from a fixed implementation class with an (Activity,
 * JSONArray, Map) constructor. It tags the panel with the share window group and id, which
 * KGShareSDK uses to close it. It then slides the panel up from the bottom over 200 ms as a
 * full-screen child of the content view. The scale is computed once in the constructor and drives
 * every size conversion.
 */
package com.lorlabex.sharesdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.lorlabex.tools.ICalRealScale;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.widget.KGViewGroup;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.json.JSONArray;

public abstract class KGShareView extends KGViewGroup implements ICalRealScale {

    private float mScale;

    public static void show(JSONArray shareMode, Map<String, Object> pBody) {
        ViewGroup container = KGTools.getActivityContentView(KGTools.getActivity());
        // Posting runs the build on the UI thread after already queued work on the container.
        container.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> clazz = Class.forName("com.lorlabex.sharesdk.view.KGShareViewImpl");
                    Class[] parameterTypes = new Class[]{Activity.class, JSONArray.class, Map.class};
                    Constructor<?> constructor = clazz.getConstructor(parameterTypes);
                    KGShareView shareView = (KGShareView) constructor.newInstance(KGTools.getActivity(), shareMode, pBody);

                    shareView.setWindowGroup(KGShareSDK.WINDOW_GROUP_ID);
                    shareView.setWindowIdentifier(KGShareView.class.getName());

                    // Starts one container height below its place and moves up to 0, so the panel
                    // slides in from the bottom.
                    Animation animation = new TranslateAnimation(0, 0, container.getHeight(), 0);
                    animation.setDuration(200);
                    animation.setRepeatCount(0);
                    animation.setFillAfter(false);

                    shareView.startAnimation(animation);

                    // -1 is MATCH_PARENT in both directions, so the panel covers the whole content
                    // view.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
                    container.addView(shareView, params);

                } catch (Throwable e) {
                    // Catching Throwable means a missing class, a wrong constructor or a
                    // constructor failure is only logged, and no panel appears.
                    KGLog.e(KGShareSDK._TAG, "[KGShareView|show]==> show share view failed", e);
                }
            }
        });
    }

    public KGShareView(@NonNull Activity activity) {
        super(activity);

        // Computed once; later size calls reuse this value.
        mScale = calculateScale();
    }

    @Override
    protected void onAttached() {
        // Views are built on each attach, not in the constructor.
        initView();
    }

    protected abstract void initView();

    @Override
    public int realSize(float size) {
        // Truncates toward zero; for example, a scale of 1.5 turns 35 into 52.5, which becomes 52.
        return (int) (mScale * size);
    }

    @Override
    public float realSizeF(float size) {
        return mScale * size;
    }

    @Override
    public float currentScale() {
        return mScale;
    }

}
