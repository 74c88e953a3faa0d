/*
 * Immutable record of one stored file as the upload server returns it. The three fields are set
 * once in the constructor and are only read through the getters.
 */
package com.obterex.sdk.upload.bean;

/**
 * One uploaded file as the server answers it: its stored name, type and URL.
 */
public class FPUploadFile {

    private final String name;
    private final String type;
    private final String url;

    public FPUploadFile(String name, String type, String url) {
        this.name = name;
        this.type = type;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
