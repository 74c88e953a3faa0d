/*
 * Shows a see-through overlay with two buttons, "Do Crash" and "Do ANR", that call
 * FPCrashActivity.doCrash and doANR straight from the click on the UI thread. Each panel adds
 * itself to a static set when attached to a window and drops out when detached, so removeAll can
 * find every panel on screen. equals and hashCode compare panels by their Context, so the set
 * holds at most one panel per activity.
 */
package com.obterex.sdk.crash.test;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class FPCrashView extends RelativeLayout implements View.OnClickListener {

    private static final Set<FPCrashView> SHOW_LIST = new HashSet<>();

    private final TextView tvCrash;
    private final TextView tvAnr;

    public FPCrashView(Context context, int scWidth, int scHeight) {
        super(context);
        // Both buttons sit half the given height down. For example, a height of 1920 gives a top
        // margin of 960 px.
        int top = scHeight / 2;

        tvCrash = new TextView(context);
        tvCrash.setId(View.generateViewId());
        tvCrash.setGravity(Gravity.START);
        // Alpha 50 out of 255 gives a faint white background, so the content behind stays visible.
        tvCrash.setBackgroundColor(Color.argb(50, 255, 255, 255));
        tvCrash.setText("Do Crash");
        tvCrash.setPadding(20, 15, 20, 15);
        LayoutParams lpCrash = new LayoutParams(-2, -2);
        lpCrash.topMargin = top;
        lpCrash.leftMargin = 50;
        lpCrash.rightMargin = 50;
        addView(tvCrash, lpCrash);

        tvAnr = new TextView(context);
        tvAnr.setId(View.generateViewId());
        tvAnr.setGravity(Gravity.START);
        tvAnr.setBackgroundColor(Color.argb(50, 255, 255, 255));
        tvAnr.setText("Do ANR");
        tvAnr.setPadding(20, 15, 20, 15);
        LayoutParams lpAnr = new LayoutParams(-2, -2);
        // Places the ANR button just after the crash button. This needs tvCrash's generated id,
        // which is set above.
        lpAnr.addRule(END_OF, tvCrash.getId());
        lpAnr.topMargin = top;
        lpAnr.leftMargin = 50;
        lpAnr.rightMargin = 50;
        addView(tvAnr, lpAnr);

        tvCrash.setOnClickListener(this);
        tvAnr.setOnClickListener(this);
    }

    public static void removeAll() {
        // iterate over a copy: removeView detaches the view, which removes it from SHOW_LIST
        for (FPCrashView crashView : new HashSet<>(SHOW_LIST)) {
            if (crashView.getParent() instanceof ViewGroup) {
                ((ViewGroup) crashView.getParent()).removeView(crashView);
            }
        }
        // Clears any panels that had no ViewGroup parent and so were not removed by the loop.
        SHOW_LIST.clear();
    }

    @Override
    public void onClick(View v) {
        if (v == tvCrash) {
            FPCrashActivity.doCrash();
        } else if (v == tvAnr) {
            FPCrashActivity.doANR();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FPCrashView)) {
            return false;
        }
        FPCrashView that = (FPCrashView) obj;
        // Two panels are equal when they share a Context. Adding a second panel from the same
        // activity to SHOW_LIST therefore leaves the set unchanged.
        return Objects.equals(getContext(), that.getContext());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SHOW_LIST.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Keeps SHOW_LIST limited to attached panels, so detached views are not held by the static
        // set.
        SHOW_LIST.remove(this);
    }
}
