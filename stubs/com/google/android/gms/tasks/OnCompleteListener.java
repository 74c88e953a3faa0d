// Stand-in for Google Play services' OnCompleteListener (play-services-tasks, a Google Maven AAR).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
