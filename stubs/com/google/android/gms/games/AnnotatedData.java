// Stand-in for Play Games v2's AnnotatedData (play-services-games-v2, a Google Maven AAR).
package com.google.android.gms.games;

public class AnnotatedData<T> {

    private final T data;

    public AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
