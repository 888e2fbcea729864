/*
 * Downloads a response body into a file on external storage and delivers it as a File.
 * setLocalPath must be called first: the body is written to dir plus downname, while onFailure
 * looks for dir plus name as an existing copy. parseResponse checks storage through getLocalFile
 * and streams the body with progress messages. On any error it deletes the partial file and maps
 * the error to an rbHttpException code; a finished file goes through upZipUpdateMD5. This class's
 * onFailure turns each failure into onSuccess, with the existing local file or null.
 */
package com.dralatro.bbs.http;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class rbFileResponseHandler extends AbsHttpResponseHandler<File> {

    private String mLocalDir;
    private String mLocalName;
    private String mLocalDownName;

    public rbFileResponseHandler() {
        this(false);
    }

    public rbFileResponseHandler(boolean useSynchronousMode) {
        super(useSynchronousMode);
    }

    public rbFileResponseHandler(String[] allowedContentTypes) {
        this();
        mAllowedContentTypes = allowedContentTypes;
    }

    public void setLocalPath(String dir, String name, String downname) {
        mLocalDir = dir;
        mLocalName = name;
        mLocalDownName = downname;
    }

    public String getLocalDir() {
        return mLocalDir;
    }

    public String getLocalName() {
        return mLocalName;
    }

    public String getLocalDownName() {
        return mLocalDownName;
    }

    /**
     * Plain concatenation, so mLocalDir must end with a separator for these paths to match the
     * File(dir, name) used by getLocalFile, e.g. "/sdcard/app/" + "a.zip".
     */
    public String getLocalFullPath() {
        return mLocalDir + mLocalName;
    }

    public String getLocalFullDownPath() {
        return mLocalDir + mLocalDownName;
    }

    @Override
    public void onFailure(Throwable error) {
        // 出错了，如果本地已有了，就认为是成功了
        boolean bNotRespond = true;
        // bNotRespond stays false once onSuccess is about to be called, so an exception thrown
        // from inside onSuccess does not trigger a second onSuccess(null).
        try {
            File file = new File(getLocalFullPath());
            if (file != null && file.exists() && file.isFile()) {
                bNotRespond = false;
                onSuccess(file);
            } else {
                bNotRespond = false;
                onSuccess(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (bNotRespond) {
                onSuccess(null);
            }
        }
    }

    /**
     * Each unmet precondition throws StorageException, which parseResponse maps to
     * LOCALSTORAGE_ERROR.
     */
    protected File getLocalFile() throws StorageException {
        // 检查本地存储状态
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new StorageException("本地磁盘不可用");
        }

        // 检查目录
        File dir = new File(mLocalDir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new StorageException("打开或创建文件夹失败");
        }

        // 检查本地存储空间
        if (dir.getFreeSpace() < 10 * 1024 * 1024) {
            throw new StorageException("本地磁盘空间不足");
        }

        // 返回本地文件路径
        return new File(dir, mLocalDownName);
    }

    @Override
    public File parseResponse(HttpEntity entity) throws rbHttpException {

        InputStream is = null;
        FileOutputStream os = null;

        File f = null;
        Exception error = null;
        try {
            // 获取http信息，创建本地文件
            is = entity.getContent();
            // The copy loop below stops at this many bytes, or at end of stream for a size of -1
            // (no Content-Length). A stream that ends sooner is an error.
            long fileSize = entity.getContentLength();
            f = getLocalFile();
            os = new FileOutputStream(f);

            // 写入数据
            long writeCount = 0;
            byte[] buffer = new byte[4096];
            int readBytes = 0;
            // Example: with Content-Length 10000 and full 4096-byte reads, the loop writes 4096,
            // 4096, then 1808 bytes, reports progress 4096, 8192 and 10000 of 10000, and stops
            // without another read.
            while ((fileSize < 0 || writeCount < fileSize) && (readBytes = is.read(buffer)) != -1) {
                os.write(buffer, 0, readBytes);
                writeCount += readBytes;
                sendProgressMessage(writeCount, fileSize);
            }
            os.flush();
            // With an unknown size of -1, this check never fires.
            if (writeCount < fileSize) {
                throw new IOException("connection closed after " + writeCount + " of " + fileSize + " bytes");
            }

        } catch (Exception e) {
            error = e;
        } finally {

            // 关闭数据流
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    System.out.println("downloadFile close inputStream failed");
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    System.out.println("downloadFile close outputStream failed");
                }
            }
        }

        if (error != null) {

            // 删除文件
            if (f != null) {
                f.delete();
            }

            // Storage problems get LOCALSTORAGE_ERROR; stream, read and short-body errors get
            // RESPONSEDATA_ERROR, with the original exception as cause.
            if (error instanceof StorageException) {
                throw new rbHttpException(rbHttpException.LOCALSTORAGE_ERROR, error);
            } else {
                throw new rbHttpException(rbHttpException.RESPONSEDATA_ERROR, error);
            }

        } else if (f != null) {
            // Only a completely written file reaches the hook, and whatever it returns, including
            // null, becomes the success result.
            f = upZipUpdateMD5(f);
        }

        return f;
    }
}
