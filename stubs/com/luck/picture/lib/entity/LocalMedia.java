// Stand-in for PictureSelector's picked item (com.luck.picture.lib, an AAR not on Maven Central):
// a file path or content URI, and its size in bytes.
package com.luck.picture.lib.entity;

public class LocalMedia {

    private final String path;
    private final long size;

    public LocalMedia(String path, long size) {
        this.path = path;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }
}
