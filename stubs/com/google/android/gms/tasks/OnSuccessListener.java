// Stand-in for Google Play services' OnSuccessListener (play-services-tasks, a Google Maven AAR).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {

    void onSuccess(T result);
}
