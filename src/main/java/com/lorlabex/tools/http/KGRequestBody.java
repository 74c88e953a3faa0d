/*
 * Holds what a KGRequest sends (name/value fields, File or Uri parts, or a JSON text) and sets the
 * content type as parts are added. The type is last-write-wins: addFile or addUri sets multipart
 * and json sets JSON, so json() after addFile leaves JSON while the parts stay in fileParams.
 */
package com.lorlabex.tools.http;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

/**
 * The body of a KGRequest: form fields, files, or a JSON text. The content type follows what was
 * added: files make it multipart, json() makes it JSON, fields alone are form-urlencoded.
 */
public class KGRequestBody {

    static final String FORM = "application/x-www-form-urlencoded; charset=UTF-8";
    static final String MULTIPART = "multipart/form-data";
    static final String JSON = "application/json; charset=UTF-8";

    /**
     * Stays form-urlencoded for a body built only with add(), and for the empty body
     * KGRequest.build() creates.
     */
    String contentType = FORM;
    /** Flat list of name, value pairs. */
    protected final ArrayList<String> params = new ArrayList<>();
    /** Flat list of name, File or Uri pairs. */
    final ArrayList<Object> fileParams = new ArrayList<>();
    String json;

    public KGRequestBody add(String key, String value) {
        params.add(key);
        params.add(value);
        return this;
    }

    public KGRequestBody addFile(String key, File file) {
        return addPart(key, file);
    }

    public KGRequestBody addUri(String key, Uri uri) {
        return addPart(key, uri);
    }

    private KGRequestBody addPart(String key, Object data) {
        fileParams.add(key);
        fileParams.add(data);
        contentType = MULTIPART;
        return this;
    }

    public KGRequestBody json(String json) {
        this.json = json;
        contentType = JSON;
        return this;
    }
}
