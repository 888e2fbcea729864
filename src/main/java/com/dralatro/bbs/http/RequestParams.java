/*
 * Keeps string fields and file slices in insertion order and writes them for AsyncHttpClient. The
 * client calls getContentType and writeTo with one shared boundary. Any file part switches the
 * whole body to multipart. In that body all string fields come first, then the file parts, then
 * the closing delimiter. Putting the same key twice replaces the earlier value.
 */
package com.dralatro.bbs.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a POST. Without a file part they are sent form-encoded; with one, as
 * multipart/form-data where each file part carries a slice of its file.
 */
public class RequestParams {

    /**
     * Every multipart header line and part ends with CRLF.
     */
    private static final String CRLF = "\r\n";

    private final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, FilePart> mFiles = new LinkedHashMap<String, FilePart>();

    /**
     * A file slice: length bytes starting at byte offset of file.
     */
    private static class FilePart {
        File file;
        long offset;
        long length;
    }

    public RequestParams() {
    }

    /**
     * A null value is left out.
     */
    public void put(String key, String value) {
        // A null key is dropped as well.
        if (key != null && value != null) {
            mParams.put(key, value);
        }
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    /**
     * Sends length bytes of the file from offset as the part key. A length of 0 sends an empty
     * part.
     */
    public void put(String key, File file, long offset, long length) throws FileNotFoundException {
        // The file is checked only here; it is opened again in writeTo.
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        FilePart part = new FilePart();
        part.file = file;
        part.offset = offset;
        part.length = length;
        // A LinkedHashMap keeps a replaced key in its first position.
        mFiles.put(key, part);
    }

    boolean isMultipart() {
        return !mFiles.isEmpty();
    }

    String getContentType(String boundary) {
        if (isMultipart()) {
            return "multipart/form-data; boundary=" + boundary;
        }
        // The charset is declared because writeTo encodes the pairs as UTF-8.
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    void writeTo(OutputStream out, String boundary) throws IOException {
        if (!isMultipart()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : mParams.entrySet()) {
                // For example, {a=1, b="x y"} gives "a=1&b=x+y", since URLEncoder writes a space
                // as '+'.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            out.write(sb.toString().getBytes("UTF-8"));
            return;
        }
        for (Map.Entry<String, String> e : mParams.entrySet()) {
            // Names and values go into the part as they are, with no escaping.
            out.write(("--" + boundary + CRLF
                    + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + CRLF + CRLF
                    + e.getValue() + CRLF).getBytes("UTF-8"));
        }
        // One 8 KB buffer is reused for every file part.
        byte[] buffer = new byte[8 * 1024];
        for (Map.Entry<String, FilePart> e : mFiles.entrySet()) {
            FilePart part = e.getValue();
            out.write(("--" + boundary + CRLF
                    + "Content-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
                    + part.file.getName() + "\"" + CRLF
                    + "Content-Type: application/octet-stream" + CRLF + CRLF).getBytes("UTF-8"));
            RandomAccessFile raf = new RandomAccessFile(part.file, "r");
            try {
                // If offset+length runs past the end of the file, readFully throws EOFException,
                // which AsyncHttpClient reports as NETWORK_ERROR.
                raf.seek(part.offset);
                long left = part.length;
                while (left > 0) {
                    // For example, a length of 20000 is copied as 8192, 8192, then 3616 bytes.
                    int len = (int) Math.min(buffer.length, left);
                    raf.readFully(buffer, 0, len);
                    out.write(buffer, 0, len);
                    left -= len;
                }
            } finally {
                raf.close();
            }
            // The CRLF ends the file bytes before the next boundary line.
            out.write(CRLF.getBytes("UTF-8"));
        }
        // The closing delimiter is the boundary followed by "--".
        out.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
    }
}
