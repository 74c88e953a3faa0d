/*
 * Defines the request-body contract used by the HTTP layer: a length, a content type and a writeTo
 * that streams the payload. Static factories return anonymous bodies for JSON, plain text,
 * gzip-compressed text or bytes, and multipart file uploads. The JSON and text bodies encode their
 * string to UTF-8 once and share those bytes between contentLength() and writeTo(). The gzip and
 * multipart bodies produce their bytes only while writing and report a length of 0. Each multipart
 * body fixes a random boundary when it is created, so its Content-Type header and the delimiters
 * it writes carry the same value.
 */
package com.milavia.sdk.base.http;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.FunChecker;
import com.milavia.sdk.base.utils.FunIOUtil;
import com.milavia.sdk.base.utils.MediaFileUtil;
import com.milavia.sdk.base.walle.IFileInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public abstract class FunRequestBody implements Closeable {
    /**
     * Template passed to FunLog.d: {0} is filled with a label such as "[FunFormBody] Form" and {1}
     * with the payload being sent.
     */
    protected static final String LOG_FORMAT = "{0}: ***************\n----->\n {1} \n<-----";

    public abstract long contentLength();

    public abstract String contentType();

    public abstract void writeTo(OutputStream os) throws IOException;

    /**
     * No-op by default, so bodies that hold no resources need not override it.
     */
    @Override
    public void close() {
    }

    public static FunRequestBody createJsonBody(final String json) {
        FunChecker.checkNotNull(json, "[FunRequestBody|createJsonBody] json is null");
        return new FunRequestBody() {
            // Lazily filled UTF-8 encoding of json. Whichever of contentLength() or writeTo() runs
            // first creates it, and later calls reuse it.
            private byte[] bytes;

            @Override
            public long contentLength() {
                if (bytes == null) {
                    bytes = json.getBytes(FunIOUtil.UTF8_CHARSET);
                }
                // The length counts UTF-8 bytes, not characters: a json of "é" gives 2.
                return bytes.length;
            }

            @Override
            public String contentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public void writeTo(OutputStream os) throws IOException {
                FunLog.d(LOG_FORMAT, "[FunRequestBody] Json", json);

                if (bytes == null) {
                    bytes = json.getBytes(FunIOUtil.UTF8_CHARSET);
                }
                os.write(bytes);
                os.flush();
            }

            @Override
            public String toString() {
                return "JsonBody{" +
                        "json=" + json +
                        ", contentType=" + contentType() +
                        '}';
            }
        };
    }

    public static FunRequestBody createGzipBody(final String input) {
        FunChecker.checkNotNull(input, "[FunRequestBody|createGzipBody] input is null");
        return new FunRequestBody() {
            @Override
            public long contentLength() {
                // Content length is unknown
                return 0;
            }

            @Override
            public String contentType() {
                return "text/plain; charset=UTF-8";
            }

            @Override
            public void writeTo(OutputStream os) throws IOException {
                // Each call wraps the target stream in a new gzip stream. The gzip trailer is
                // written only when that stream is finished or closed, so the close step, not the
                // flush, completes the compressed data.
                GZIPOutputStream gzip = new GZIPOutputStream(os);
                gzip.write(input.getBytes(FunIOUtil.UTF8_CHARSET));
                gzip.flush();
                FunIOUtil.close(gzip);
            }
        };
    }

    public static FunRequestBody createGzipBody(final byte[] bytes) {
        FunChecker.checkNotNull(bytes, "[FunRequestBody|createGzipBody] bytes is null");
        return new FunRequestBody() {
            @Override
            public long contentLength() {
                // Content length is unknown
                return 0;
            }

            @Override
            public String contentType() {
                return "text/plain; charset=UTF-8";
            }

            @Override
            public void writeTo(OutputStream os) throws IOException {
                // Uses the same compression path as the String overload, applied to the given
                // bytes as they are.
                GZIPOutputStream gzip = new GZIPOutputStream(os);
                gzip.write(bytes);
                gzip.flush();
                FunIOUtil.close(gzip);
            }
        };
    }

    @SuppressWarnings("SameParameterValue")
    public static FunRequestBody createFileBody(final List<File> files) {
        //设置分界线
        final String boundary = UUID.randomUUID().toString();
        FunChecker.checkNotNull(files, "[FunRequestBody|createFileBody] filePath is null");
        // The boundary is drawn once per body, before any write, so contentType() and every
        // delimiter from writeTo() agree. Each new body gets a new UUID.
        return new FunRequestBody() {
            @Override
            public long contentLength() {
                // Content length is unknown
                return 0;
            }

            @Override
            public String contentType() {
                return "multipart/form-data;charset=UTF-8;boundary=" + boundary;
            }

            @Override
            public void writeTo(OutputStream os) throws IOException {
                //定义数据分隔线
                final String prefix = "--";
                final String endLine = "\r\n";
                final byte[] endLineBytes = endLine.getBytes();

                StringBuilder sb = new StringBuilder(1024);
                final int size = files.size();
                // Writes one part per file in list order, all under the field name files[]. An
                // empty list writes only the closing delimiter.
                for (int i = 0; i < size; i++) {
                    final String fileKey = "files[]";
                    final File file = files.get(i);

                    //上传的表单参数部分 开始
                    sb.setLength(0);
                    // For a file photo.png, the part header is "--" plus the boundary and CRLF,
                    // then Content-Disposition with name files[] and filename photo.png, then
                    // Content-Type. An empty line then ends the headers.
                    sb.append(prefix).append(boundary).append(endLine);
                    sb.append("Content-Disposition: form-data; name=\"")//
                            .append(fileKey)//
                            .append("\"; filename=\"")//
                            .append(file.getName())//
                            .append('"')//
                            .append(endLine);

                    sb.append("Content-Type: ");
                    // Image and video files, judged from the path, get the MIME type that
                    // MediaFileUtil derives from that path. Any other file is sent as
                    // application/octet-stream.
                    if (MediaFileUtil.isImageFileType(file.getPath()) || MediaFileUtil.isVideoFileType(file.getPath())) {
                        sb.append(MediaFileUtil.getFileMineType(file.getPath()))//
                                .append("; charset=");
                    } else {
                        sb.append("application/octet-stream; charset=");
                    }
                    sb.append("UTF-8")
                            .append(endLine).append(endLine);
                    //header 与 file data 之间需要两个\r\n 隔开

                    //上传的表单参数部分 结束
                    FunLog.d("createFileBody", "sb:" + sb.toString());
                    FunLog.d("createFileBody", "file path:" + file.getAbsolutePath());

                    os.write(sb.toString().getBytes());
                    FileInputStream fis = new FileInputStream(file);
                    // Copies the file in chunks of up to 1024 bytes, writing only the len bytes
                    // that each read returned.
                    byte[] bytes = new byte[1024];
                    int len;
                    while ((len = fis.read(bytes)) != -1) {
                        os.write(bytes, 0, len);
                    }
                    // CRLF ends the part's data so that the next delimiter starts on its own line.
                    os.write(endLineBytes);
                    FunIOUtil.close(fis);
                }
                //定义最后数据分隔线
                byte[] end_data = (prefix + boundary + prefix + endLine).getBytes();
                // The closing delimiter has "--" on both sides of the boundary, which marks the
                // end of the multipart body.
                os.write(end_data);
                os.flush();
            }
        };
    }

    public static FunRequestBody createTextBody(final String text) {
        FunChecker.checkNotNull(text, "[FunRequestBody|createTextBody] text is null");
        return new FunRequestBody() {
            // Same lazy UTF-8 cache as the JSON body, shared by contentLength() and writeTo().
            private byte[] bytes;

            @Override
            public long contentLength() {
                if (bytes == null) {
                    bytes = text.getBytes(FunIOUtil.UTF8_CHARSET);
                }
                return bytes.length;
            }

            @Override
            public String contentType() {
                return "text/plain; charset=utf-8";
            }

            @Override
            public void writeTo(OutputStream os) throws IOException {
                FunLog.d(LOG_FORMAT, "[FunRequestBody] text", text);

                if (bytes == null) {
                    bytes = text.getBytes(FunIOUtil.UTF8_CHARSET);
                }
                os.write(bytes);
                os.flush();
            }

            @Override
            public String toString() {
                return "TextBody{" +
                        "text=" + text +
                        ", contentType=" + contentType() +
                        '}';
            }
        };
    }

    public static FunRequestBody createFileInfoBody(final List<IFileInfo> infoList) {
        //设置分界线
        final String boundary = UUID.randomUUID().toString();
        FunChecker.checkNotNull(infoList, "[FunRequestBody|createFileBody] infoList is null");
        // Builds a multipart body like createFileBody, except that each part's name, type, MIME
        // type and content come from an IFileInfo rather than a File. Every part uses the field
        // name infoList[].
        return new FunRequestBody() {
            @Override
            public long contentLength() {
                // Content length is unknown
                return 0;
            }

            @Override
            public String contentType() {
                return "multipart/form-data;charset=UTF-8;boundary=" + boundary;
            }

            @Override
            public void writeTo(OutputStream os) throws IOException {
                //定义数据分隔线
                final String prefix = "--";
                final String endLine = "\r\n";
                final byte[] endLineBytes = endLine.getBytes();

                StringBuilder sb = new StringBuilder(1024);
                infoList.size();
                for (IFileInfo file : infoList) {
                    final String fileKey = "infoList[]";
                    //上传的表单参数部分 开始
                    sb.setLength(0);
                    sb.append(prefix).append(boundary).append(endLine);
                    sb.append("Content-Disposition: form-data; name=\"")//
                            .append(fileKey)//
                            .append("\"; filename=\"")//
                            .append(file.getName())//
                            .append('"')//
                            .append(endLine);

                    // For image or video types, judged from getFileType(), the header carries the
                    // info's own getMimeType(). Everything else is sent as
                    // application/octet-stream.
                    sb.append("Content-Type: ");
                    //类型与 mime 均取自 FileInfo
                    if (MediaFileUtil.isImageFileType(file.getFileType()) || MediaFileUtil.isVideoFileType(file.getFileType())) {
                        sb.append(file.getMimeType())//
                                .append("; charset=");
                    } else {
                        sb.append("application/octet-stream; charset=");
                    }
                    sb.append("UTF-8")
                            .append(endLine).append(endLine);
                    //header 与 file data 之间需要两个\r\n 隔开

                    //上传的表单参数部分 结束
                    FunLog.d("createFileBody", "sb:" + sb.toString());
                    FunLog.d("createFileBody", "file path:" + file.getStringPath());

                    os.write(sb.toString().getBytes());
                    // Each part opens its own stream from the info. After copying, both that
                    // stream and the info itself are passed to FunIOUtil.close.
                    final InputStream fis = file.openInputStream();
                    byte[] bytes = new byte[1024];
                    int len;
                    while ((len = fis.read(bytes)) != -1) {
                        os.write(bytes, 0, len);
                    }
                    os.write(endLineBytes);
                    FunIOUtil.close(fis, file);
                }
                //定义最后数据分隔线
                byte[] end_data = (prefix + boundary + prefix + endLine).getBytes();
                os.write(end_data);
                os.flush();
            }
        };
    }
}
