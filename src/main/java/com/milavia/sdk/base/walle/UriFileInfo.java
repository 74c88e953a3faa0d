/*
 * Describes a file reached through an Android content Uri, with a display name and media type
 * supplied by the caller. Opening a stream goes to an injected stream provider when one is set,
 * otherwise to the app's ContentResolver.
 */
package com.milavia.sdk.base.walle;

import android.net.Uri;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.utils.MediaFileUtil;

import java.io.IOException;
import java.io.InputStream;

public class UriFileInfo  implements IFileInfo {
    private final Uri uri;
    private MediaFileUtil.MediaFileType fileType = null;

    private final String name;

    public UriFileInfo(Uri uri,String name, MediaFileUtil.MediaFileType fileType) {
        this.uri  = uri;
        this.fileType = fileType;
        this.name = name;
    }

    @Override
    public String getStringPath() {
        return uri.toString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMimeType() {
        // getMimeType and getFileType both read the media type passed to the constructor, so that
        // value must be non-null for them.
        return fileType.getMimeType();
    }

    @Override
    public int getFileType() {
        return fileType.getFileType();
    }

    private IFileInfoInputStream stream;

    @Override
    public InputStream openInputStream() throws IOException {
        if(stream !=null){
            return  stream.openInputStream(this);
        }
        // Returns null when the SDK has no application context. Callers must close the returned
        // stream themselves, because close() here does nothing.
        if (FunSdk.getAppContext() != null){
            return FunSdk.getAppContext().getContentResolver().openInputStream(uri);
        }
        return null;
    }

    @Override
    public void close() throws IOException {

    }

    public Uri getUri() {
        return uri;
    }

    public void setStream(IFileInfoInputStream stream) {
        this.stream = stream;
    }


}
