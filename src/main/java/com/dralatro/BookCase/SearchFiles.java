/*
 * Searches storage for files whose names end in given suffixes, on a low-priority background
 * thread, and reports progress to a subclass through onSearchMsg on the thread that built the
 * object. With a comma-separated folder list, each folder is resolved under the primary storage
 * root and under a removable card root, and their subfolders are walked breadth-first; with a null
 * list, audio file paths are read from MediaStore instead. Matches are appended to the caller's
 * list until a cap is reached. setSearchParameter or startSearch must run before start, since
 * start uses the stored list, folders and suffixes.
 */
package com.dralatro.BookCase;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

abstract public class SearchFiles implements Runnable {
    /**
     * onSearchMsg gets MSG_SEARCHING with the running count while a run is active and
     * MSG_SEARCH_END with the final count when run finishes.
     */
    public enum SearchMsg {MSG_SEARCHING, MSG_SEARCH_END}

    private static final String TAG = "SearchFiles";
    private static final int SEARCH_MAX_ITEM_NUM_DEFAULT = 1024;
    /**
     * Cap on files collected per run; dealOneFile refuses to add once mSearchFileTotal reaches it,
     * and the directory walk stops taking directories.
     */
    int SEARCH_MAX_ITEM_NUM = SEARCH_MAX_ITEM_NUM_DEFAULT;
    private static final int MSG_SEARCHING = 1;
    private static final int MSG_SEARCH_END = 2;
    private Context mContext;
    private ArrayList<String> mFilesArray;
    private String[] mFileSuffix;
    private Queue<String> mSdSearchPath;
    private Queue<String> mLocalSearchPath;

    /**
     * mSearchFileTotal counts files added in the current run; mSearchFileCurSendNUm holds the
     * count last posted, so progress is posted only when it has changed.
     */
    private int mSearchFileTotal, mSearchFileCurSendNUm;
    private Thread mSearchThread;
    String mSearchReg;
    /**
     * Set by stopSearch and cleared by start; the search thread checks it before each directory
     * and after each MediaStore row.
     */
    private boolean isSearchThreadStop;

    public SearchFiles(Context context) {
        mContext = context;
        // Built without a Looper argument, so it binds to the constructing thread's Looper and
        // onSearchMsg runs there, not on the search thread; constructing on a thread without a
        // Looper throws.
        mMsgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_SEARCHING) {
                    onSearchMsg(SearchMsg.MSG_SEARCHING, msg.arg1);
                } else if (msg.what == MSG_SEARCH_END) {
                    onSearchMsg(SearchMsg.MSG_SEARCH_END, msg.arg1);
                }
            }
        };
    }

    public abstract void onSearchMsg(SearchMsg msg, int totalFiles);

    public interface OnCheckFileListener {
        /**
         * Consulted only after a path already matched a suffix; returning false leaves the file
         * out.
         */
        boolean OnCheckFile(String path);
    }

    public OnCheckFileListener mOnCheckFileListener;

    public void setOnCheckFileListener(OnCheckFileListener onCheckFileListener) {
        mOnCheckFileListener = onCheckFileListener;
    }

    /**
     * A value of zero or below makes a run add nothing, since 0 >= maxNum already holds in
     * dealOneFile and SearchDirIncludeSub returns at once.
     */
    public void SetSearchMaxNum(int maxNum) {
        SEARCH_MAX_ITEM_NUM = maxNum;
    }

    /**
     * Returns null when primary external storage is not mounted.
     */
    public String getInterStoragePathRootFolder() {
        String path = null;
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return path;
    }

    private ArrayList<String> storageDevicesList = null;

    /**
     * Rebuilds the volume list on every call; the list is created before the reflection call, so
     * after any failure it is empty rather than null and the card lookup simply finds nothing.
     */
    public void initStoragePathRootFolder(Context context) {
        try {
            storageDevicesList = new ArrayList<String>();
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Class<?> storageClass = StorageManager.class;
            try {
                // getVolumePaths is a hidden API, so it is called through reflection
                Method getVolumePathsMethod = storageClass.getMethod("getVolumePaths", new Class[]{});
                getVolumePathsMethod.setAccessible(true);
                Object invokes[] = new Object[]{};
                Object paths = getVolumePathsMethod.invoke(storageManager, invokes);
                for (int i = 0; i < ((String[]) paths).length; ++i) {
                    storageDevicesList.add(((String[]) paths)[i]);
                    System.out.println(((String[]) paths)[i]);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first volume that is not the primary storage path, contains "sd" and reports
     * nonzero total space; for example a mounted /storage/sdcard1 volume qualifies. Returns null
     * when none does.
     */
    public String getTFExtStoragePathRootFolder() {
        initStoragePathRootFolder(mContext);

        for (int iExtId = 0; iExtId < storageDevicesList.size(); iExtId++) {
            //查找外置sdcard
            if (!storageDevicesList.get(iExtId).equals(Environment.getExternalStorageDirectory().getPath()) && storageDevicesList.get(iExtId).contains("sd")) {
                File file = new File(storageDevicesList.get(iExtId));

                long availCount = file.getTotalSpace();
                if (availCount <= 0) {
                    continue;
                } else {
                    return storageDevicesList.get(iExtId);
                }
            }
        }
        return null;
    }

    /**
     * The card root gets a trailing slash because folder names are appended to it directly, while
     * the primary root gets "/" added per folder. If a detected card root no longer exists the
     * primary root is used; if none is detected or the lookup throws, /storage/sdcard1/ is used
     * when it exists, otherwise /mnt/extsd/ without checking.
     */
    void AnalyzeSearchPath(String pathString) {
        String pathStorageDirectory = null;

        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            pathStorageDirectory = Environment.getExternalStorageDirectory().getPath();
            System.out.println("pathStorageDirectory :" + pathStorageDirectory);
        }
        String pathSdDirectory = null;
        try {
            pathSdDirectory = getTFExtStoragePathRootFolder();
            if (pathSdDirectory != null) {
                File file = new File(pathSdDirectory);
                if (!file.exists()) {
                    pathSdDirectory = getInterStoragePathRootFolder();
                }
                if (pathSdDirectory != null && pathSdDirectory.endsWith("/") == false)
                    pathSdDirectory += "/";
            } else {
                pathSdDirectory = "/storage/sdcard1/";
                File file = new File(pathSdDirectory);
                if (!file.exists()) {
                    pathSdDirectory = "/mnt/extsd/";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            pathSdDirectory = "/storage/sdcard1/";
            File file = new File(pathSdDirectory);
            if (!file.exists()) {
                pathSdDirectory = "/mnt/extsd/";
            }
        }

        // Leaving both queues null is how run knows to query MediaStore instead of walking
        // folders.
        if (pathString == null) {
            mLocalSearchPath = null;
            mSdSearchPath = null;
            return;
        }
        mLocalSearchPath = new LinkedList<String>();
        mSdSearchPath = new LinkedList<String>();
        // For "Music,Books" the candidates are primary root + "/Music", card root + "Music", and
        // the same for Books; only existing ones are queued, and spaces after commas are not
        // trimmed.
        String paths[] = pathString.split(",");
        for (String path : paths) {
            File file;
            file = new File(pathStorageDirectory + "/" + path);
            if (file.exists())
                mLocalSearchPath.offer(file.getPath());
            file = new File(pathSdDirectory + path);
            if (file.exists())
                mSdSearchPath.offer(file.getPath());
        }

    }

    /**
     * The caller's list is kept by reference and filled in place by the search thread.
     */
    public boolean setSearchParameter(ArrayList<String> filesArray, String searchReg, String filesSuffix) {
        mFilesArray = filesArray;
        mSearchReg = searchReg;
        AnalyzeSearchPath(mSearchReg);
        // Lowercased to match checkSuffix, which lowercases the file name before comparing.
        mFileSuffix = filesSuffix.toLowerCase().split(",");
        return true;
    }

    public boolean restart() {
        return start();
    }

    public boolean start() {
        // Folders are resolved again here, so storage mounted or removed since setSearchParameter
        // is reflected in this run.
        AnalyzeSearchPath(mSearchReg);
        // Stops the previous run and drops its queued messages, so stale counts do not reach
        // onSearchMsg after the new thread starts. The list is emptied after that, so paths the
        // old run was still adding do not land in the new results.
        stopSearch();
        mFilesArray.clear();
        isSearchThreadStop = false;
        // Each start runs this same object on a new thread, which is why run resets the counters
        // before searching.
        mSearchThread = new Thread(this);
        mSearchThread.setName("SearchFiles");
        mSearchThread.setPriority(Thread.MIN_PRIORITY);
        mSearchThread.start();
        return true;
    }

    public boolean startSearch(ArrayList<String> filesArray, String searchReg, String filesSuffix) {
        setSearchParameter(filesArray, searchReg, filesSuffix);
        return start();
    }

    public void run() {

        try {
            Thread.sleep(1);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        Log.i(TAG, "SearchThread start. id = " + Thread.currentThread().getId());
        mSearchFileTotal = 0;
        mSearchFileCurSendNUm = 0;

        // mSdSearchPath is null only when the folder list was null, since AnalyzeSearchPath sets
        // both queues together.
        if (mSdSearchPath == null) {
            SearchMediaStore();
        } else {
            Log.e(TAG, "mLocalSearchPath:" + mLocalSearchPath);
            SearchDirIncludeSub(mLocalSearchPath);
            Log.e(TAG, "mSdSearchPath:" + mSdSearchPath);
            SearchDirIncludeSub(mSdSearchPath);
        }
        // Posted even after a stop or when the cap was hit; sendSeachMessage never suppresses
        // MSG_SEARCH_END.
        sendSeachMessage(MSG_SEARCH_END, false);
        Log.i(TAG, "SearchThread end mSearchFileTotal=" + mSearchFileTotal);
    }

    /**
     * Waits at most one second; if the thread is still running, the reference is dropped anyway
     * and that thread carries on until it next sees the flag. Messages already queued are then
     * removed.
     */
    public void stopSearch() {
        Log.i(TAG, "stopExplorer");
        if (mSearchThread != null) {
            Log.i(TAG, "stop 1");
            isSearchThreadStop = true;
            Log.i(TAG, "stop 2");
            if (mSearchThread.getState() != Thread.State.TERMINATED) {
                Log.i(TAG, "stop 3");
                try {
                    mSearchThread.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mSearchThread = null;
            Log.i(TAG, "stop 4");
        }
        if (mMsgHandler != null) {
            mMsgHandler.removeMessages(MSG_SEARCHING);
            mMsgHandler.removeMessages(MSG_SEARCH_END);
        }
        Log.i(TAG, "stopExplorer ok3!");
    }

    /**
     * Example: suffixes {".mp3", ".ogg"} and name "Track.MP3" give "track.mp3", which ends with
     * ".mp3", so true.
     */
    private boolean checkSuffix(String name, String[] Suffix) {
        String str = name.toLowerCase();
        for (int i = 0; i < Suffix.length; i++)
            if (str.endsWith(Suffix[i]))
                return true;
        return false;
    }

    private void sendSeachMessage(int what, boolean isDelay) {
        // A progress message is skipped when no file was added since the last post, such as after
        // a directory with no matches.
        if (mSearchFileCurSendNUm == mSearchFileTotal && what == MSG_SEARCHING) {
            return;
        }
        mSearchFileCurSendNUm = mSearchFileTotal;
        Message Msg = new Message();
        Msg.what = what;
        Msg.arg1 = mSearchFileTotal;
        mMsgHandler.sendMessage(Msg);
        // The 100 ms pause is requested only by dealOneFile, once per 20 files added.
        if (isDelay)
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
    }

    /**
     * Returns false only when a matching, accepted file arrives with the cap already reached;
     * non-matching files return true. With the cap at 1024 and 1024 added, the next matching file
     * returns false and is not added. Progress goes out at counts 20, 40, 60 and so on.
     */
    private boolean dealOneFile(String path) {
        if (checkSuffix(path, mFileSuffix) && (mOnCheckFileListener == null || mOnCheckFileListener.OnCheckFile(path))) {
            if (mSearchFileTotal >= SEARCH_MAX_ITEM_NUM)
                return false;
            mFilesArray.add(path);
            ++mSearchFileTotal;

            if (mSearchFileTotal % 20 == 0)
                sendSeachMessage(MSG_SEARCHING, true);
        }
        return true;
    }

    private void SearchMediaStore() {
        String curString;
        // Reads every row of external audio and feeds its DATA column, the file path, through
        // dealOneFile, so suffix, listener and cap still apply.
        Cursor cursor = mContext.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                null, null);
        mSearchFileTotal = 0;
        Log.i(TAG, "SearchThread cursor begin: cursor=" + cursor);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    curString = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    // Ends the scan on the first refused file or once stop is requested; the
                    // cursor is still closed below.
                    if (!dealOneFile(curString) || isSearchThreadStop)
                        break;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Breadth-first work queue shared by SearchDirIncludeSub and the filter in SearchDir;
     * recreated on each SearchDirIncludeSub call.
     */
    Queue<String> mSearchDirQueue;

    private void SearchDirIncludeSub(Queue<String> SearchPathFrom) {
        final int SEARCH_MAX_DIR_NUM = 1024;
        ArrayList<String> pathSearched = new ArrayList<String>();
        mSearchDirQueue = new LinkedList<String>();
        String pathString;
        String dirString;
        boolean isSearchedPath = false;
        // Copied so the stored root queue is not consumed by polling.
        Queue<String> SearchPath = new LinkedList<String>(SearchPathFrom);
        if (mSearchFileTotal >= this.SEARCH_MAX_ITEM_NUM)
            return;
        while (mSearchFileTotal < this.SEARCH_MAX_ITEM_NUM) {
            pathString = SearchPath.poll();
            if (pathString == null)
                break;
            mSearchDirQueue.offer(pathString);
            // At most 1024 directories are taken off the queue per root. Directories still queued
            // carry over to the next root, because the queue is only recreated once per call.
            for (int s = 0; s < SEARCH_MAX_DIR_NUM; s++) {
                if (mSearchFileTotal >= this.SEARCH_MAX_ITEM_NUM)
                    break;
                dirString = mSearchDirQueue.poll();
                if (dirString == null)
                    break;
                // Each dequeued directory is compared case-insensitively with roots finished
                // earlier in this call, so a root met again inside another root's walk is not
                // searched twice.
                for (String curpath : pathSearched) {
                    if (curpath.compareToIgnoreCase(dirString) == 0) {
                        isSearchedPath = true;
                        break;
                    }
                }
                // The flag is reset here so the next directory starts unmarked.
                if (isSearchedPath)
                    isSearchedPath = false;
                else {
                    SearchDir(dirString);
                    sendSeachMessage(MSG_SEARCHING, false);
                }
            }
            pathSearched.add(pathString);
            sendSeachMessage(MSG_SEARCHING, false);
        }


    }

    private void SearchDir(String SearchPath) {
        File dir;
        // Returning without queueing children lets the caller's loops drain quickly after a stop.
        if (isSearchThreadStop) {
            Log.i(TAG, "SearchDir is not start!");
            return;
        }
        dir = new File(SearchPath);
        if (dir.exists() == false) {
            Log.e(TAG, "SearchPath:" + SearchPath + " is not exit!");
            return;
        } else {
            // the filter walks the entries itself and never collects any
            dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    // Subdirectories go to the back of mSearchDirQueue for the breadth-first walk;
                    // files go through dealOneFile, whose cap result is ignored here, so the cap
                    // is checked by the caller between directories while dealOneFile still refuses
                    // extra files.
                    File file = new File(dir.getPath() + "/" + name);
                    if (file.isDirectory()) {
                        mSearchDirQueue.offer(file.getPath());
                    } else {
                        dealOneFile(file.getPath());
                    }
                    return false;
                }
            });
        }
    }

    private Handler mMsgHandler;

    /**
     * Reads a stream as UTF-8 line by line, logging each line prefixed by type, and closes the
     * reader at end of stream. Exceptions in the constructor and while reading are swallowed, so a
     * failed setup leaves bReader null and run ends silently.
     */
    class InputStreamRunnable implements Runnable {
        BufferedReader bReader = null;
        String type = null;

        public InputStreamRunnable(InputStream is, String _type) {
            try {
                bReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(is), "UTF-8"));
                type = _type;
            } catch (Exception e) {
            }

        }

        public void run() {
            String line;
            try {
                while ((line = bReader.readLine()) != null) {
                    Log.i(TAG, type + ">" + line);
                }
                bReader.close();
                return;
            } catch (Exception e) {
            }
        }
    }

}
