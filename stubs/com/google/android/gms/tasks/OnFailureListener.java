// Stand-in for Google Play services' OnFailureListener (play-services-tasks, a Google Maven AAR).
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
