/*
 * Download contract; ImgLoader.getDownloader supplies the loader's single Downloader through it.
 */
package com.lorlabex.tools.imgloader.interfaces;

import com.lorlabex.tools.imgloader.Request;

import java.io.File;

/**
 * Fetches the request's source into a local file, off the calling thread.
 */
public interface IDownloader {

    void download(Request request, SimpleTarget<File> simpleTarget);

    void downloadFileComplete(Request request, File file, SimpleTarget<File> simpleTarget);
}
