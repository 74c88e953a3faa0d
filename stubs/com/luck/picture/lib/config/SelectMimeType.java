// Stand-in for PictureSelector's media kinds (com.luck.picture.lib, an AAR not on Maven Central).
package com.luck.picture.lib.config;

public final class SelectMimeType {

    public static int ofAll() {
        return 0;
    }

    public static int ofImage() {
        return 1;
    }

    public static int ofVideo() {
        return 2;
    }
}
