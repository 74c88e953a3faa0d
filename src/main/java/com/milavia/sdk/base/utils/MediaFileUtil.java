/*
 * Maps file extensions to a numeric media type and a MIME type, using a static table filled once
 * when the class loads. A lookup takes the text after the last dot of a path, lowercases it and
 * looks it up in the table. The image and video checks then test which numeric range the type
 * found falls in. Several extensions share one type; for example, jpg and jpeg both map to 1.
 */
package com.milavia.sdk.base.utils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Image and video types known by file extension. Image types are 1..99, video types 100..199.
 */
public final class MediaFileUtil {

    public interface MediaFileType {
        int getFileType();

        String getMimeType();
    }

    private static final int FIRST_IMAGE_FILE_TYPE = 1;
    private static final int LAST_IMAGE_FILE_TYPE = 99;
    private static final int FIRST_VIDEO_FILE_TYPE = 100;
    private static final int LAST_VIDEO_FILE_TYPE = 199;

    /**
     * Keyed by lowercase extension without the dot, and filled only by the static block below.
     */
    private static final HashMap<String, MediaFileType> FILE_TYPES = new HashMap<>();

    static {
        // Extensions that name the same format get the same type number and MIME type, so .jpg and
        // .jpeg give equal getFileType() values.
        add("jpg", 1, "image/jpeg");
        add("jpeg", 1, "image/jpeg");
        add("png", 2, "image/png");
        add("gif", 3, "image/gif");
        add("bmp", 4, "image/bmp");
        add("webp", 5, "image/webp");
        add("heic", 6, "image/heic");
        add("heif", 7, "image/heif");
        add("mp4", 100, "video/mp4");
        // m4v has its own type number but shares the MIME type of mp4.
        add("m4v", 101, "video/mp4");
        add("3gp", 102, "video/3gpp");
        add("3gpp", 102, "video/3gpp");
        add("3g2", 103, "video/3gpp2");
        add("webm", 104, "video/webm");
        add("mkv", 105, "video/x-matroska");
        add("ts", 106, "video/mp2ts");
        add("avi", 107, "video/avi");
        add("mov", 108, "video/quicktime");
        add("mpg", 109, "video/mpeg");
        add("mpeg", 109, "video/mpeg");
        add("wmv", 110, "video/x-ms-wmv");
        add("flv", 111, "video/x-flv");
    }

    private static void add(String extension, int fileType, String mimeType) {
        // Each entry is an anonymous object holding the captured fileType and mimeType; adding an
        // extension a second time replaces its earlier entry.
        FILE_TYPES.put(extension, new MediaFileType() {
            @Override
            public int getFileType() {
                return fileType;
            }

            @Override
            public String getMimeType() {
                return mimeType;
            }
        });
    }

    /**
     * The type of the path's extension, case-insensitive; null for an unknown one.
     */
    public static MediaFileType getFileType(String path) {
        if (path == null) return null;
        // Only the last dot counts. "clip.tar.mp4" gives "mp4", while "a.b/file", with a dot only
        // in the folder name, gives "b/file", which matches nothing.
        int dot = path.lastIndexOf('.');
        if (dot < 0) return null;
        // A path ending in a dot gives an empty extension, which matches nothing. Locale.ENGLISH
        // keeps the lowercasing stable in locales such as Turkish, where lowercasing "I" does not
        // give "i".
        return FILE_TYPES.get(path.substring(dot + 1).toLowerCase(Locale.ENGLISH));
    }

    /**
     * The MIME type of the path's extension; null for an unknown one.
     */
    public static String getFileMineType(String path) {
        MediaFileType type = getFileType(path);
        return type == null ? null : type.getMimeType();
    }

    public static boolean isImageFileType(String path) {
        MediaFileType type = getFileType(path);
        // An unknown extension is neither image nor video.
        return type != null && isImageFileType(type.getFileType());
    }

    public static boolean isImageFileType(int fileType) {
        // The bounds are inclusive: type 99 is an image and 100 is not.
        return fileType >= FIRST_IMAGE_FILE_TYPE && fileType <= LAST_IMAGE_FILE_TYPE;
    }

    public static boolean isVideoFileType(String path) {
        MediaFileType type = getFileType(path);
        return type != null && isVideoFileType(type.getFileType());
    }

    public static boolean isVideoFileType(int fileType) {
        return fileType >= FIRST_VIDEO_FILE_TYPE && fileType <= LAST_VIDEO_FILE_TYPE;
    }
}
