/*
 * Runs one download or upload job by splitting the file into byte-range Piece objects that
 * PieceLoader worker threads take from a shared pending list. Either constructor builds the task.
 * toStart then calls initDownload or initUpload on a background thread when the state is still
 * STATE_NONE, which builds the pieces and a Config. Next it calls loading, which starts the
 * workers and a 10-second Timer that saves piece progress through the Config. Workers report
 * progress through growReadBytes, addNewPiece and the free-loader methods. toPause, toStop,
 * toDelete and processWhenOk change the state and tidy up the files and the Config.
 */
package com.dralatro.bbs.loader;

import android.text.TextUtils;
import android.util.Log;

import com.dralatro.bbs.http.AsyncHttpClient;
import com.dralatro.bbs.http.RequestParams;
import com.dralatro.bbs.http.rbJSONObjectResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONObject;

/**
 * 加载任务类 该类负责
 * 1.下载
 * 2.上传
 * 下载任务文件的命名：
 * 		正在下载的文件：***_, 如ink5.stk_
 * 		下载完后：***.***, 如ink5.stk
 * 下载流程：
 * 		1.建立下载任务，此时状态为STATE_NONE
 * 		2.初始化下载，设置相关值，识别并创建配置文件，此时状态为STATE_READY
 * 		3.开启下载线程，此时状态为STATE_LOADING
 * 		4.在调用toStart()后会开启下载,并设置状态为已经开始，并配合timer开启计时器任务
 * 		5.在调用toPause()后设置状态为已经暂停，此时timer仍处于开启状态
 * 		6.在调用toStop()后会停止下载，并设置状态为已经停止，此时timer为关闭状态
 */
public class TaskLoader {

    private static final boolean DEBUG = true;
    private static final String TAG = "TaskLoader";

    private static final int DEFAULT_THREADS = 4; // 默认的工作线程数

    /**
     * The numeric order matters: toStart tests mState < STATE_READY, which only STATE_NONE
     * satisfies.
     */
    private static final int STATE_NONE = 0, STATE_READY = 1, STATE_LOADING = 2, STATE_PAUSED = 3, STATE_STOPPED = 4;
    private String mTaskId, mType, mName, mUrl, mSerialNo;
    private File mFileLocal, // 本地的文件路径
            mFileLoading; // 正在用于下载的临时文件，以_结尾
    private int mThreads; // 使用的线程数
    private long mTotalBytes, // 总字节数
            mLoadedBytes, // 已加载的字节数
            mLoadedBytesNow; // 当前已加载的字节数
    /**
     * Created by checkAndCreateDownloadConfig or checkAndCreateUploadConfig, or passed to the
     * restoring constructor; piece progress is written through it.
     */
    private Config mConfig; // 下载的配置内容
    private Timer timer; // 计时器 for　定期保存加载状态并输出网速

    // 待加载的任务组，所有任务组，空闲的Loader，所有的Loader
    private Vector<Piece> mPiecesNew = new Vector<Piece>();
    /**
     * mPiecesAll holds every piece and is what gets saved; mPiecesNew holds pieces not yet taken
     * and is the list every PieceLoader is given.
     */
    private Vector<Piece> mPiecesAll = new Vector<Piece>();
    /**
     * Vector and synchronized accessors are used because worker threads add and remove themselves
     * here.
     */
    private Vector<PieceLoader> mWorkersFree = new Vector<PieceLoader>();
    private List<PieceLoader> mWorkersAll = new ArrayList<PieceLoader>();

    private int mState = STATE_NONE;

    /**
     * Only stored and returned in this class.
     */
    private int repairCount;

    // 根据参考文件创建
    public TaskLoader(Config config) {
        // Restores a saved task. The first URL of the config is used, and the loaded count is
        // rebuilt from the pieces rather than read from storage.
        mConfig = config;
        mTaskId = mConfig.getId();
        mType = mConfig.getType();
        mName = mConfig.getName();
        mUrl = mConfig.getURLs().get(0);
        mSerialNo = mConfig.getSerialNumber();
        mFileLocal = new File(mConfig.getPath());
        mFileLoading = new File(mFileLocal.getAbsolutePath() + "_");
        mThreads = mConfig.getThreads();
        mTotalBytes = mConfig.getLength();
        List<Piece> pieces = mConfig.loadPieces();

        // 重置
        for (Piece p : pieces) {
            mPiecesAll.add(p);
            mPiecesNew.add(p);
        }
        // Each piece adds pos minus start. For example, a piece with start 0 and pos 300 counts
        // 300 bytes.
        for (Piece p : mPiecesAll)
            mLoadedBytes += p.getPos() - p.getStart();

        // An upload is resumable only if the local file still has the recorded length. Otherwise
        // the state stays STATE_NONE, so toStart runs initUpload again.
        if (!isDownLoad()) {
            // 上传的情况下，需要判断目标文件是否已经存在
            if (mFileLocal.exists() && mFileLocal.length() == mTotalBytes) {
                mState = STATE_READY;
            } else {
                if (DEBUG)
                    Log.e(TAG, mFileLocal + " isn't existed or size changed, upload task invalid");
            }
        } else {
            mState = STATE_READY;
        }

        if (DEBUG)
            Log.w(TAG, "create TaskLoader existed: " + mType + " " + mFileLocal.getAbsolutePath());
    }

    // 创建新的
    public TaskLoader(String taskid, String type, String name, String url, String path, int threads) {
        // A new task has no loading file, a total of 0 and state STATE_NONE, so toStart must run
        // initialisation first.
        mTaskId = taskid;
        mType = type;
        mName = name;
        mUrl = url;
        mFileLocal = new File(path);
        mFileLoading = null;

        // Zero or negative thread counts fall back to 4.
        if (threads <= 0) {
            mThreads = DEFAULT_THREADS;
        } else {
            mThreads = threads;
        }
        if (DEBUG)
            Log.w(TAG, "create TaskLoader new: " + mType + " " + mFileLocal.getAbsolutePath());
    }


    private void initDownload() {
        if (DEBUG)
            Log.w(TAG, "init pieces: " + mType + " " + mFileLocal.getAbsolutePath());

        try {
            // 获取下载的文件总长度
            URL url = new URL(mUrl);
            URLConnection conn = url.openConnection();
            // getContentLength gives -1 when the length is unknown. The state then returns to
            // STATE_NONE and no pieces are built. An IOException also returns without changing the
            // state.
            mTotalBytes = conn.getContentLength();
            // Only the length is wanted, so the connection is released without reading the body.
            if (conn instanceof HttpURLConnection)
                ((HttpURLConnection) conn).disconnect();
            if (DEBUG)
                Log.w(TAG, "fileSize=" + mTotalBytes);
            if (mTotalBytes == -1) {
                mState = STATE_NONE;
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // 计算每个任务的大小，进而获得每个任务的起始点
        long offset = (long) Math.ceil((double) mTotalBytes / mThreads);
        mPiecesAll.clear();
        mPiecesNew.clear();
        for (int i = 0; i < mThreads; ++i) {
            long pStart = offset * i;
            long pEnd;
            if (i == mThreads - 1) // 如果是最后一个任务组，其结束点必定是文件的长度
                pEnd = mTotalBytes;
            else
                pEnd = pStart + offset;
            Piece piece = new Piece(pStart, pStart, pEnd); // 新建任务组
            mPiecesAll.add(piece);
            mPiecesNew.add(piece);
        }

        // The state becomes STATE_READY only when the loading file and the config were both
        // created.
        if (checkAndCreateDownloadConfig()) {
            mState = STATE_READY;
        }
    }

    /**
     * 初始化上传
     */
    private void initUpload() {
        if (DEBUG)
            Log.w(TAG, "init pieces: " + mType + " " + mFileLocal.getAbsolutePath());
        // The upload size is taken from the local file at this moment.
        mTotalBytes = mFileLocal.length();
        AsyncHttpClient client = getHttpClient();

        RequestParams params = new RequestParams();
        try {
            // The first request sends the file with command 2. The handler stores the returned
            // "serial" in mSerialNo, or null on failure.
            params.put("userfile", mFileLocal, 0L, 0L);
            params.put("command", 2);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        client.post(mUrl, params, new rbJSONObjectResponseHandler(true) {
            @Override
            public void onFailure(Throwable e) {
                TaskLoader.this.mSerialNo = null;
                e.printStackTrace();
            }

            @Override
            public void onSuccess(JSONObject response) {
                TaskLoader.this.mSerialNo = response.optString("serial");
            }
        });

        if (DEBUG)
            Log.w(TAG, "upload mSerialNo=" + mSerialNo);

        // mSerialNo is checked as soon as post returns. If it is empty, no pieces are built and
        // the state stays unchanged.
        if (TextUtils.isEmpty(mSerialNo)) {
            return;
        }


        // 计算每个任务的大小，进而获得每个任务的起始点
        long offset = (long) Math.ceil((double) mTotalBytes / mThreads);
        mPiecesAll.clear();
        mPiecesNew.clear();
        for (int i = 0; i < mThreads; ++i) {
            long pStart = offset * i;
            long pEnd;
            if (i == mThreads - 1)
                pEnd = mTotalBytes;
            else
                pEnd = pStart + offset;
            Piece piece = new Piece(pStart, pStart, pEnd);
            mPiecesAll.add(piece);
            mPiecesNew.add(piece);
        }

        if (checkAndCreateUploadConfig()) {
            mState = STATE_READY;
        }
    }

    /**
     * Picks a free name by adding "[n]" before the suffix until no local, loading or config file
     * exists. For example, /sd/ink5.stk becomes /sd/ink5[1].stk, and /sd/data becomes /sd/data[1].
     */
    private synchronized boolean checkAndCreateDownloadConfig() {
        int n = 0;
        String path = mFileLocal.getAbsolutePath();
        // The suffix is taken from the file name only; a name without one gets "[n]" at its end.
        int dot = path.lastIndexOf(".");
        if (dot <= path.lastIndexOf(File.separator))
            dot = path.length();
        String f_head = path.substring(0, dot);
        String f_suffix = path.substring(dot);
        File localFile = new File(path);
        File loadingFile = new File(path + "_");
        File configFile = new File(Config.makeConfigPath(path));

        // 如果下载已存在，则创建新的不重名文件供给重新下载
        while (localFile.exists() || loadingFile.exists() || configFile.exists()) {
            n++;
            path = f_head + "[" + n + "]" + f_suffix;
            localFile = new File(path);
            loadingFile = new File(path + "_");
            configFile = new File(Config.makeConfigPath(path));
        }
        mFileLocal = localFile;
        mFileLoading = loadingFile;
        try {
            // The empty loading file with the "_" ending is created here. On failure the method
            // returns false and the task stays un-ready.
            mFileLoading.createNewFile();
        } catch (Exception e) {
            Log.e(TAG, "出错：创建下载文件时遇到问题!");
            return false;
        }

        // 创建下载配置文件config
        mConfig = ConfigFactory.createConfig(mTaskId, mType, mName, mUrl, mFileLocal.getAbsolutePath(),
                        mTotalBytes, mThreads, mSerialNo);
        if (mConfig == null) {
            Log.e(TAG, "出错：创建配置文件时遇到问题!");
            // The loading file just made is removed so a failed setup leaves no partial file
            // behind.
            mFileLoading.delete();
            return false;
        } else {
            mConfig.savePieces(mPiecesAll);
            // n > 0 means the path changed, so the task list is updated with the new config.
            if (n > 0) {
                TaskManager.getInstance(null).updateTaskList(mConfig);
            }
        }
        return true;
    }

    private synchronized boolean checkAndCreateUploadConfig() {
        // Unlike downloads, no renaming is done, because the upload reads an existing file.
        mConfig = ConfigFactory.createConfig(mTaskId, mType, mName, mUrl, mFileLocal.getAbsolutePath(),
                        mTotalBytes, mThreads, mSerialNo);
        if (mConfig == null) {
            Log.e(TAG, "出错：创建配置文件时遇到问题!");
            return false;
        } else {
            mConfig.savePieces(mPiecesAll);
        }
        return true;
    }

    // 下载
    private void loading() {
        // One PieceLoader starts per thread, and all of them share mPiecesNew. The timer runs at
        // once and then every 10 s.
        mWorkersAll.clear();
        for (int i = 0; i < mThreads; ++i) {
            PieceLoader pl = new PieceLoader(this, mPiecesNew);
            pl.start();
            mWorkersAll.add(pl);
        }

        timer = new Timer();
        timer.schedule(new MyTimerTask(), 0, 10 * 1000);
    }

    /**
     * 是否是下载任务
     */
    public boolean isDownLoad() {
        // Any type other than "download" is treated as an upload.
        return mType.equals("download");
    }

    /**
     * 任务尚未初始化
     */
    public boolean isNone() {
        return mState == STATE_NONE;
    }

    /**
     * 正在加载的任务
     */
    public boolean isLoading() {
        return mState == STATE_LOADING;
    }

    /**
     * 准备就绪的任务
     */
    public boolean isReady() {
        return mState == STATE_READY;
    }

    /**
     * 暂停的任务
     */
    public boolean isPaused() {
        return mState == STATE_PAUSED;
    }

    /**
     * 停止的任务
     */
    public boolean isStopped() {
        return mState == STATE_STOPPED;
    }

    /**
     * 该任务是否已经结束
     */
    public synchronized boolean isFinished() {
        // Until initialisation sets mTotalBytes, both counts are 0 in a new task and this returns
        // true.
        return mLoadedBytes >= mTotalBytes;
    }

    /**
     * 启动任务
     */
    public void toStart() {
        if (isLoading()) {
            if (DEBUG)
                Log.w(TAG, "" + this + "正在运行中");
        } else if (isPaused()) {
            if (DEBUG)
                Log.w(TAG, "" + this + "暂停转为运行...");
            mState = STATE_LOADING;
            for (PieceLoader pl : mWorkersAll) {
                pl.toContinue();
            }
        } else {
            if (DEBUG)
                Log.w(TAG, "" + this + "直接运行");
            // Initialisation does network or file work, so it runs on its own thread. Loading
            // starts only if it left the task STATE_READY.
            if (mState < STATE_READY) {
                new Thread() {
                    @Override
                    public void run() {
                        // 初始化任务
                        if (isDownLoad()) {
                            initDownload();
                        } else {
                            initUpload();
                        }

                        //任务已经初始化完毕(注:上传时任务完成初始化,也可能也是失败的,此时状态会间接不处于初始完成状态)
                        if (isReady()) {
                            //如果任务初始化完毕则开始下载(或上传)
                            mState = STATE_LOADING;
                            loading();
                        }

                    }
                }.start();
            } else {
                // Reached for STATE_READY and STATE_STOPPED. It starts a new set of workers and a
                // new timer without building the pieces again.
                mState = STATE_LOADING;
                loading();
            }
        }
    }

    /**
     * 暂停任务
     */
    public void toPause() {
        // Only a loading task pauses, so toStop finds its timer. Only the state changes here. The
        // timer and the worker threads are not stopped.
        if (isLoading())
            mState = STATE_PAUSED;
    }

    /**
     * 停止任务
     */
    public synchronized void toStop() {
        // Only a loading or paused task is stopped. The pieces are saved before the workers are
        // interrupted, and any exception is ignored.
        try {
            if (isLoading() || isPaused()) {
                timer.cancel();
                mConfig.savePieces(mPiecesAll);
                mState = STATE_STOPPED;
                for (PieceLoader pl : mWorkersAll)
                    pl.interrupt();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 删除任务
     */
    public boolean toDelete() {
        // 停止全部的下载任务
        toStop();
        // 删除本地下载中文件(用_结尾的文件)
        if (mFileLoading != null && mFileLoading.exists()) {
            mFileLoading.delete();
        }
        //删除本地配置文件
        if (mConfig != null) {
            mConfig.delete();
            TaskManager.getInstance(null).deleteTaskList(mConfig.getId());
        }
        // Returns true in every case.
        return true;
    }

    /**
     * 任务完成时的处理方法
     */
    public synchronized void processWhenOk() {
        // 取消计时器,删除配置文件
        timer.cancel();

        // For a download, the finished loading file is renamed to the final path.
        if (isDownLoad())
            mFileLoading.renameTo(mFileLocal);
        else {
            AsyncHttpClient client = getHttpClient();

            RequestParams params = new RequestParams();
            try {
                // For an upload, a final request with command 0 and offset equal to the total
                // tells the server the upload is done. The "filename" in the reply replaces mName,
                // or mName becomes null on failure.
                params.put("userfile", mFileLocal, mTotalBytes, 0L);
                params.put("offset", mTotalBytes);
                params.put("command", 0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // An unreadable file returns here, before the config is deleted and before the
                // state changes.
                return;
            }

            client.post(mUrl, params, new rbJSONObjectResponseHandler(true) {
                @Override
                public void onFailure(Throwable e) {
                    TaskLoader.this.mName = null;
                    if (DEBUG)
                        Log.e(TAG, "set upload complete failed");
                    e.printStackTrace();
                }

                @Override
                public void onSuccess(JSONObject response) {
                    TaskLoader.this.mName = response.optString("filename");
                    if (DEBUG)
                        Log.e(TAG, "set upload complete success, response=" + response);
                }
            });
        }

        // The config and its task-list entry are deleted once the final download rename or upload
        // request has been made.
        mConfig.delete();

        TaskManager.getInstance(null).deleteTaskList(mConfig.getId());
        // The task leaves the loading state, so its row shows "Ok".
        mState = STATE_STOPPED;
    }

    //增加新的任务组
    public synchronized void addNewPiece(Piece piece) {
        // A new piece becomes available to workers at once, and the full list is saved straight
        // away.
        mPiecesAll.add(piece);
        mPiecesNew.add(piece);
        mConfig.savePieces(mPiecesAll);
        if (DEBUG)
            Log.w(TAG, "addNewPiece: mPiecesAll.size=" + mPiecesAll.size() + ", mPiecesNew.size=" + mPiecesNew.size());
    }

    /**
     * 增加读取的字节数
     */
    public synchronized void growReadBytes(long b) {
        // Both counters grow together. mLoadedBytesNow counts only bytes added in this session,
        // while mLoadedBytes includes restored progress.
        mLoadedBytesNow += b;
        mLoadedBytes += b;
    }

    /**
     * 是否有空闲的Loader
     */
    public synchronized boolean hasFreeLoader() {
        // Workers register here when idle so others can check whether an idle worker exists.
        return mWorkersFree.size() > 0;
    }

    /**
     * 添加空闲Loader
     */
    public synchronized void addFreeLoader(PieceLoader pl) {
        mWorkersFree.add(pl);
    }

    /**
     * 移除空闲Loader
     */
    public synchronized void removeFreeLoader(PieceLoader pl) {
        mWorkersFree.remove(pl);
    }

    public AsyncHttpClient getHttpClient() {
        return TaskManager.getInstance(null).getHttpClient();
    }

    public String getSerialNumber() {
        return mSerialNo;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public String getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public String getURL() {
        return mUrl;
    }

    public String getLocalPath() {
        return mFileLocal.getAbsolutePath();
    }

    public File getLocalFile() {
        return mFileLocal;
    }

    public File getFileLoading() {
        return mFileLoading;
    }

    public long getReadBytesNow() {
        return mLoadedBytesNow;
    }

    public long getReadBytes() {
        return mLoadedBytes;
    }

    public long getTotalBytes() {
        return mTotalBytes;
    }

    /**
     * 获取所有Loader的速率之和
     */
    public long getSpeed() {
        // Sums the current speed of every worker. Worker speeds are used as they are, with no
        // change of unit.
        long sp = 0;
        for (PieceLoader pl : mWorkersAll)
            sp += pl.getSpeed();
        return sp;
    }

    public String getSpeedString() {
        long speed = getSpeed();
        StringBuilder sb = new StringBuilder();
        // Values below 1024 are printed as they are with K/s. Anything else is divided by 1024, so
        // 2048 gives "2.00M/s" and a negative value such as -512 gives "-0.50M/s".
        if (speed >= 0 && speed < 1024) {
            sb.append(speed).append("K/s");
        } else {
            sb.append(String.format("%.2f", speed / 1024f)).append("M/s");
        }
        return sb.toString();
    }


    /**
     * Only stored and returned in this class.
     */
    private long offsetTotal;

    public long getOffsetTotal() {
        return offsetTotal;
    }

    public synchronized void setOffsetTotal(long offsetTotal) {
        this.offsetTotal = offsetTotal;
    }


    public int getRepairCount() {
        return repairCount;
    }

    public synchronized void setRepairCount(int repairCount) {
        this.repairCount = repairCount;
    }

    @Override
    public String toString() {
        return "Task: " + mType + " " + mFileLocal.getAbsolutePath();
    }

    private class MyTimerTask extends TimerTask {

        @Override
        public void run() { // 立即执行，之后每隔10s执行一次
            // Once isFinished is true the task cancels itself, without calling processWhenOk.
            // Otherwise it saves the pieces and logs progress; for example, 250 of 1000 bytes logs
            // 25.00%. Exceptions are ignored so the timer keeps running.
            try {
                if (isFinished()) {
                    this.cancel();
                } else {
                    //保存正在下载中的数据
                    mConfig.savePieces(mPiecesAll);
                    Log.i(TAG, mFileLocal.getName() +
                            String.format(": speed=%s, percent=%.2f%%", getSpeedString(), (float) (getReadBytes() * 100L) / getTotalBytes()));
                }
            } catch (Exception e) {

            }
        }
    }
}
