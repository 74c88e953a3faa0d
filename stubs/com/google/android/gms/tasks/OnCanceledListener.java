// Stand-in for Google Play services' OnCanceledListener (play-services-tasks, a Google Maven AAR).
package com.google.android.gms.tasks;

public interface OnCanceledListener {

    void onCanceled();
}
