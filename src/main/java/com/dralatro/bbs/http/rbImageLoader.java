/*
 * Loads images from URLs into ImageViews or LoadListener callbacks through a per-process singleton
 * that checks three tiers in turn: a size-keyed memory LRU, then local storage (an LRU disk cache
 * or plain files in a cache directory), then an HTTP download. loadImage runs on the main thread
 * and either answers at once from memory, joins an in-flight NetImage with the same cache key, or
 * creates a NetImage and queues it on a small thread pool. Each NetImage does its lookup on a
 * worker thread and posts its outcome to a Handler on the main thread, which updates bound views
 * and listeners. mTasks holds in-flight NetImages and is shared by loadImage, the pool's rejection
 * handler and each task's completion or cancel path. close() cancels every task and drops the
 * caches and pool, so the next getInstance builds a fresh loader.
 */
package com.dralatro.bbs.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.dralatro.bbs.util.BitmapLruCache;
import com.dralatro.bbs.util.DiskLruImageCache;
import com.dralatro.bbs.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;

/**
 * Singleton; all state hangs off the one instance that getInstance creates and close() discards.
 */
public class rbImageLoader {

    private static final String TAG = "rbImageLoader";
    private static final boolean DEBUG = true;

    /**
     * 10 MiB bound for the memory LRU, also reused as the minimum free space demanded before
     * writing a downloaded file.
     */
    private static final int MAX_MEM_CACHE_SIZE = 10 * 1024 * 1024;
    /**
     * 100 MiB bound handed to the disk LRU when it is first created.
     */
    private static final int MAX_DISK_CACHE_SIZE = 100 * 1024 * 1024;
    /**
     * A decoded bitmap enters the memory cache only when its pixel bytes are below this 256 KiB.
     */
    private static final int MAX_IMAGE_SIZE = 256 * 1024;

    /**
     * Capacity of the pool's work queue; once it is full, extra threads start and then the oldest
     * queued load is dropped.
     */
    private static final int MAX_LOADING_IAMGE = 64;

    // View tag key under which the bound NetImage is stored
    private static final int IMAGE_TAG_KEY = 0xff << 24;
    private static final String IMAGE_CACHE_SUFFIX = ".img";

    private Context mContext;
    private AsyncHttpClient mClient;

    /**
     * Null or empty selects the disk LRU and, for plain files, the external cache directory.
     */
    private String mCacheDir;
    private DiskLruImageCache mDiskCache;
    private BitmapLruCache mMemCache;

    /**
     * Recomputed by setCacheDirectory, which the constructor always calls, so the initial true is
     * always overwritten.
     */
    private boolean useDiskCache = true;

    /**
     * In-flight NetImages keyed by name plus size; entries leave on success, failure or cancel,
     * and a second request for the same key joins the existing entry.
     */
    private ConcurrentHashMap<String, NetImage> mTasks;

    private static rbImageLoader mInstance = null;

    private rbImageLoader(Context context, AsyncHttpClient client, String path) {
        mContext = context;
        mClient = client;
        mCacheDir = path;
        // Runs before the caches exist, but it only sets the path and the disk-cache flag.
        setCacheDirectory(mCacheDir);
        mMemCache = new BitmapLruCache(MAX_MEM_CACHE_SIZE);
        mTasks = new ConcurrentHashMap<String, NetImage>();
    }

    private rbImageLoader(Context context, AsyncHttpClient client) {
        this(context, client, null);
    }

    /**
     * The two-argument form passes a null path, which selects the disk LRU.
     */
    public static rbImageLoader getInstance(Context context,
            AsyncHttpClient client) {
        return getInstance(context, client, null);
    }

    public static rbImageLoader getInstance(Context context,
            AsyncHttpClient client, String path) {
        // Only the first call's context, client and path are used; later arguments are ignored
        // until close() clears the instance.
        if (mInstance == null) {
            mInstance = new rbImageLoader(context, client, path);
        }
        return mInstance;
    }

    /**
     * Each cancel() calls removeLoadingTask and so removes entries while values() is being
     * iterated; ConcurrentHashMap iterators tolerate that.
     */
    private void innerClose() {
        if (mTasks != null) {
            Collection<NetImage> values = mTasks.values();
            if (values != null) {
                for (NetImage value : values) {
                    if (value != null) {
                        value.cancel(true);
                    }
                }
            }
            mTasks.clear();
            // Nulling the map stops later removeLoadingTask calls, which check for null.
            mTasks = null;
        }
        if (mThreadPool != null) {
            // shutdownNow interrupts running loads and discards queued ones.
            mThreadPool.shutdownNow();
            mThreadPool = null;
            Log.w(TAG, "rbImageLoader threadpool is closed");
        }
        if (mMemCache != null) {
            mMemCache.evictAll();
            Log.w(TAG,"rbImageLoader memory cache size=" + mMemCache.size());
            mMemCache = null;
        }
        if (mDiskCache != null) {
            mDiskCache.close();
            mDiskCache = null;
        }
    }

    public static void close() {
        if (mInstance != null) {
            mInstance.innerClose();
            mInstance = null;
            Log.w(TAG, "rbImageLoader is closed");
        }
    }

    // The LRU disk cache is used only when no explicit cache directory is set
    public void setCacheDirectory(String path) {
        mCacheDir = path;
        useDiskCache = TextUtils.isEmpty(mCacheDir);
    }

    /**
     * An empty path means the app's external cache directory, available only when external storage
     * is mounted; otherwise a StorageException is thrown.
     */
    private String getCacheDirectory() throws StorageException {
        String dir;
        if (TextUtils.isEmpty(mCacheDir)) {
            if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
                dir = mContext.getExternalCacheDir().getAbsolutePath();
            } else {
                throw new StorageException("存储器不可用");
            }
        } else {
            dir = mCacheDir;
        }
        return dir;
    }

    /**
     * Created lazily on first use; if construction throws IOException the field stays null,
     * callers skip the disk tier, and the next call tries again.
     */
    private DiskLruImageCache ensureDiskCache() {
        if (mDiskCache == null) {
            try {
                mDiskCache = new DiskLruImageCache(mContext, "imageCache", MAX_DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG, 100);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mDiskCache;
    } 

    /**
     * The raw downloaded bytes are stored under the bare name, not the size-qualified key, so one
     * entry serves every requested size.
     */
    private void putDiskCache(String fileName, byte[] data) {
        DiskLruImageCache diskCache = ensureDiskCache();
        if (diskCache != null) {
            diskCache.put(fileName, data); 
        }
    }

    /**
     * Decodes the named entry at the requested size and also promotes the result into memory under
     * the size-qualified key; a null result is not cached.
     */
    private Bitmap getDiskCache(String fileName, int width, int height) {
        Bitmap bitmap = null;
        DiskLruImageCache diskCache = ensureDiskCache();
        if (diskCache != null) {
            bitmap = diskCache.getBitmap(fileName, width, height);
            putMemoryCache(getImageCacheKey(fileName, width, height), bitmap);
        }
        return bitmap;
    }

    /**
     * An existing entry is never replaced. Example: a 200x300 ARGB_8888 bitmap takes 800 row bytes
     * times 300 = 240000 bytes and is cached, while 256x256 takes exactly 262144 and is not,
     * because the test is strictly less than.
     */
    private void putMemoryCache(String key, Bitmap bitmap) {
        if (mMemCache != null && bitmap != null && mMemCache.get(key) == null
                && bitmap.getRowBytes() * bitmap.getHeight() < MAX_IMAGE_SIZE) {
            mMemCache.put(key, bitmap);
        }
    }

    private Bitmap getMemoryCache(String key) {
        if (mMemCache != null) {
            return mMemCache.get(key);
        }
        return null;
    }

    /**
     * Synchronous lookup, memory first then the disk LRU; with a cache directory set, the disk
     * lookup still uses the LRU rather than the plain files.
     */
    public Bitmap getBitmapCache(String fileName, int width, int height) {
        String key = getImageCacheKey(fileName, width, height);
        Bitmap bitmap = getMemoryCache(key);
        if (bitmap == null) {
            bitmap = getDiskCache(fileName, width, height);
        }
        return bitmap;
    }

    /**
     * A bitmap is recycled unless it is the very object held in memory under that key, so a cached
     * bitmap that other views may share is never recycled here.
     */
    public void recycleBitmapCache(String fileName, int width, int height, Bitmap bitmap) {
        String key = getImageCacheKey(fileName, width, height);
        Bitmap cache = getMemoryCache(key);
        if (cache == null || !cache.equals(bitmap)) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * For example, ("avatar", 120, 80) gives "avatar_120x80"; the unsized overloads use 0x0, so
     * sized and unsized requests for one name are cached separately.
     */
    public static String getImageCacheKey(String fileName, int width, int height) {
        return fileName + "_" + width + "x" + height;
    }

    /**
     * Reads the NetImage that bindView stored on the view. If it loads the same name, it is
     * returned so the caller reuses it; the match is on name only, not size. Otherwise the view is
     * detached from it, which may cancel that load if nothing else waits on it.
     */
    private NetImage cancelPrevLoadingIfExists(String name, ImageView view) {
        Object value = view.getTag(IMAGE_TAG_KEY);
        if (value != null && value instanceof NetImage) {
            NetImage prev = (NetImage) value;
            if(prev.getName().equals(name)){
                return prev;
            }
            Log.d(TAG,"unbindView: viewId=" 
                   + view.getTag() + ", newName=" + name + ", oldName=" + prev.getName());
            prev.unbindView(view);
        }
        return null;
    }

    /**
     * The overloads fill in zero width and height, no view, no placeholder or error resource, or
     * no listener, and all delegate to the eight-argument form.
     */
    public NetImage loadImage(String url, String name, LoadListener listener) {
        return loadImage(url, name, 0, 0, null, 0, 0, listener);
    }

    public NetImage loadImage(String url, String name, int width, int height, LoadListener listener) {
        return loadImage(url, name, width, height, null, 0, 0, listener);
    }

    public NetImage loadImage(String url, String name, ImageView view) {
        return loadImage(url, name, 0, 0, view, 0, 0, null);
    }

    public NetImage loadImage(String url, String name, int width, int height, ImageView view) {
        return loadImage(url, name, width, height, view, 0, 0, null);
    }

    public NetImage loadImage(String url, String name, int width, int height, ImageView view,
            int drawableResId, int errorResId) {
        return loadImage(url, name, width, height, view, drawableResId, errorResId, null);
    }

    /**
     * Must run on the main thread: it touches views, and the NetImage constructor throws
     * elsewhere. Returns null when there was nothing to load or the answer came straight from
     * memory; otherwise it returns the task doing the work.
     */
    public NetImage loadImage(String url, String name, int width, int height, ImageView view,
            int drawableResId, int errorResId, LoadListener listener) {
        NetImage task = null;

        // With no name or URL, the view gets the placeholder and no listener is called.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url)) {
            if (view != null && drawableResId > 0) {
                view.setImageResource(drawableResId);
            }
            Log.i(TAG, "set default photo: name or url is empty");
            return task;
        }

        // A view already bound to a load of this name keeps that load; a view bound to another
        // name is detached before any new work is chosen.
        if (view != null) {
            task = cancelPrevLoadingIfExists(name, view);
            if (task != null) {
                if (listener != null) {
                    task.addLoadListener(listener);
                }
                return task;
            }
        }

        // A memory hit answers synchronously, before this method returns, and creates no task.
        Bitmap bitmap = getMemoryCache(getImageCacheKey(name, width, height));
        if (bitmap != null) {
            if (view != null) {
                view.setImageBitmap(bitmap);
            }
            if (listener != null) {
                listener.onLoadSuccess(bitmap);
            }
            if (DEBUG)
                Log.d(TAG, name + " find in memory");
            return task;
        }

        // Joining an in-flight task: the placeholder is set here first, and bindView sets it again
        // only if the view was not already bound.
        task = mTasks.get(getImageCacheKey(name, width, height));
        if (task != null) {
            if (listener != null) {
                task.addLoadListener(listener);
            }
            if (view != null) {
                if (drawableResId > 0) {
                    view.setImageResource(drawableResId);
                }
                task.bindView(view);
            }
            Log.i(TAG, name + " is already in loading queue");
            return task;
        }

        // The new task binds the view and listener in its constructor, so the placeholder shows
        // before queuing.
        task = new NetImage(url, name, width, height, view, drawableResId, errorResId, listener);
        addLoadingTask(task);

        return task;
    }

    /**
     * Callbacks run on the main thread, from the task's Handler or directly inside loadImage on a
     * memory hit. Progress totals are -1 when the server sent no length.
     */
    public interface LoadListener {
        public void onLoadSuccess(Bitmap bitmap);
        public void onLoadFailure(rbHttpException error);
        public void onLoadProgress(long now, long all);
    }

    /**
     * Bounded at 64 entries; it is part of the instance and not static, despite its name.
     */
    private final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(MAX_LOADING_IAMGE);
    /**
     * Created on the first queued load and shut down by close().
     */
    private ExecutorService mThreadPool = null;

    private void addLoadingTask(NetImage task) {
        MyAsyncTask asyncTask = new MyAsyncTask();
        task.setLoader(asyncTask);
        // Before Honeycomb the NetImage runs through AsyncTask's static execute; the MyAsyncTask
        // set as its loader is never started on that path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (mThreadPool == null) {
                ThreadFactory threadFactory = new ThreadFactory() {
                    private final AtomicInteger mCount = new AtomicInteger(1);

                    public Thread newThread(Runnable r) {
                        return new Thread(r, TAG + " #" + mCount.getAndIncrement());
                    }
                };
                // With a queue bounded at 64, threads beyond the first start only once the queue
                // is full, up to 3; past that the oldest queued task is dropped without running
                // and fails, so its views and listeners get an answer. Idle extra threads end
                // after 15 seconds.
                mThreadPool = new ThreadPoolExecutor(1, 3, 15, TimeUnit.SECONDS,
                        sPoolWorkQueue, threadFactory,
                        new ThreadPoolExecutor.DiscardOldestPolicy() {
                            @Override
                            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                                // Once the pool is shut down, a rejected load is ignored.
                                if (!e.isShutdown()) {
                                    Runnable dropped = e.getQueue().poll();
                                    e.execute(r);
                                    // The new task is not in mTasks yet at this point, because
                                    // addLoadingTask adds it only after executeOnExecutor returns.
                                    for (NetImage image : mTasks.values()) {
                                        if (image.mQueued == dropped) {
                                            image.notifyLoadFailure(new rbHttpException("加载队列已满"));
                                        }
                                    }
                                }
                            }
                        });
            }
            final NetImage image = task;
            // The wrapper records the exact runnable the pool will queue before handing it over,
            // so the rejection handler can find the NetImage it dropped.
            asyncTask.executeOnExecutor(new Executor() {
                public void execute(Runnable r) {
                    image.mQueued = r;
                    mThreadPool.execute(r);
                }
            }, task);
        } else {
            AsyncTask.execute(task);
        }
        // Added after queuing, but the task's own removal on success or failure goes through the
        // main-thread Handler, which cannot run before this main-thread method returns.
        mTasks.put(task.getCacheKey(), task);
        Log.i(TAG, "addTask: loading size=" + mTasks.size() + ", " + task.mName);
    }

    /**
     * Also called from cancel(), possibly after close() has nulled the map.
     */
    private void removeLoadingTask(NetImage task) {
        if (mTasks != null) {
            mTasks.remove(task.getCacheKey());
            Log.i(TAG, "removeTask: loading size=" + mTasks.size() + ", " + task.mName);
        }
    }

    /**
     * Thin AsyncTask shell that runs a NetImage on the pool thread; cancelling it is how cancel()
     * reaches a load still queued or running.
     */
    static class MyAsyncTask extends AsyncTask<NetImage, Void, NetImage> {

        private final static String TAG = "MyAsyncTask";

        @Override
        protected NetImage doInBackground(NetImage... params) {
            // executeOnExecutor is always given exactly one NetImage, so only the first parameter
            // is read.
            NetImage image = params[0];
            if (image != null) {
                image.run();
            }
            return image;
        }

        @Override
        protected void onPostExecute(NetImage result) {
            if (DEBUG)
                Log.v(TAG, (result != null ? result.mName : " nothing") + " is done");
        }

        @Override
        public void onCancelled(NetImage result) {
            if (DEBUG)
                Log.v(TAG, (result != null ? result.mName : " nothing") + " is cancelled");
        }
    }

    /**
     * One load for one name-and-size key, shared by every view and listener that asked for it
     * while it was in flight. Fields are read and written on the main thread, except the status,
     * which run() sets on a worker thread under the same lock as cancel().
     */
    public class NetImage implements Runnable {
        private final static String TAG = "NetImage";

        /**
         * The order matters: every check of whether the task still accepts views and listeners is
         * mStatus < STATUS_CANCEL, which admits only WAITING and LOADING.
         */
        public final static int STATUS_WAITING = 0;
        public final static int STATUS_LOADING = 1;
        public final static int STATUS_CANCEL  = 2;
        public final static int STATUS_DONE    = 3;

        /**
         * what codes for messages posted from worker threads to mHandler.
         */
        private final static int LOAD_SUCCESS_MESSAGE = 1;
        private final static int LOAD_FAILURE_MESSAGE = 2;
        private final static int LOAD_PROGRESS_MESSAGE = 3;

        private String mUrl;
        private String mName;
        private int mWidth = 0;
        private int mHeight = 0;
        private int mDefResId = 0;
        private int mErrResId = 0;

        /**
         * Bound to the main looper at construction, so every perform* method runs on the main
         * thread.
         */
        private Handler mHandler = null;

        private int mStatus = STATUS_WAITING;

        /**
         * Weak references keep a pending load from holding views alive; a cleared reference is
         * skipped when results are delivered.
         */
        private ArrayList<WeakReference<ImageView>> mViewRefs = null;
        private ArrayList<LoadListener> mListeners = null;

        private MyAsyncTask mLoader = null;
        // What the pool queues for this task, so a dropped one can be told apart.
        private Runnable mQueued = null;
        /**
         * Returned by the HTTP client, so cancel() can abort a download in progress.
         */
        private RequestHandle mRequestHandle = null;

        @SuppressWarnings("unused")
        public NetImage(String url, String name, int width, int height, ImageView imageView) {
            init(url, name, width, height, imageView, 0, 0, null);
        }

        public NetImage(String url, String name, int width, int height,
                ImageView imageView, int defResId, int errResId, LoadListener listener) {
            init(url, name, width, height, imageView, defResId, errResId, listener);
        }

        @SuppressWarnings("unused")
        public NetImage(String url, String name, int width, int height, LoadListener listener) {
            init(url, name, width, height, null, 0, 0, listener);
        }

        private void init(String url, String name, int width, int height,
                ImageView imageView, int defResId, int errResId, LoadListener listener) {

            // The no-argument Handler constructor binds to the calling thread's looper, so
            // creating a NetImage off the main thread would deliver callbacks on the wrong thread.
            if (!Looper.getMainLooper().equals(Looper.myLooper())) {
                throw new RuntimeException("you must create a netimage in the UI thread");
            }

            mName = name;
            mUrl = url;
            mWidth = width;
            mHeight = height;
            mDefResId = defResId;
            mErrResId = errResId;

            if (imageView != null) {
                bindView(imageView);
            }
            if (listener != null) {
                addLoadListener(listener);
            }

            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case LOAD_SUCCESS_MESSAGE:
                        performLoadSuccess((Bitmap) msg.obj);
                        break;
                    case LOAD_FAILURE_MESSAGE:
                        performLoadFailure((rbHttpException) msg.obj);
                        break;
                    case LOAD_PROGRESS_MESSAGE:
                        // Progress arrives as a two-element array of boxed Longs, built by
                        // notifyLoadProgress.
                        Object[] objs =(Object[]) msg.obj;
                        if (objs.length == 2) {
                            performLoadProgress((Long)objs[0], (Long)objs[1]);
                        } else {
                            Log.e(TAG, "wrong progress message " + objs);
                        }
                        break;
                    }
                }
            };
        }

        public void setLoader(MyAsyncTask loader) {
            mLoader = loader;
        }

        public String getName() {
            return mName;
        }

        public int getStatus() {
            return mStatus;
        }

        /**
         * Identity search; a cleared weak reference yields null and so never matches a real view.
         * Returns the index, or -1.
         */
        public int checkView(ImageView imageView) {
            if (mViewRefs != null) {
                final int size = mViewRefs.size();
                for (int i = 0; i < size; ++i) {
                    if (mViewRefs.get(i).get() == imageView) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * Refused once cancelled or done. The tag lets a later loadImage on the same view find
         * this task, and the placeholder is set only on first binding.
         */
        public void bindView(ImageView imageView) {
            if (mStatus < STATUS_CANCEL) {
                if (mViewRefs == null) {
                    mViewRefs = new ArrayList<WeakReference<ImageView>>();
                }
                if (checkView(imageView) < 0) {
                    mViewRefs.add(new WeakReference<ImageView>(imageView));
                    imageView.setTag(IMAGE_TAG_KEY, this);
                    if (mDefResId > 0) {
                        imageView.setImageResource(mDefResId);
                    }
                }
            } else {
                Log.d(TAG,"bind faild, viewId=" + imageView.getId() + ", name=" + mName);
            }
        }

        /**
         * The tag is cleared even if the view was not in the list. When the last view goes and no
         * listener remains, the still-pending load is cancelled without interrupting its thread.
         */
        public void unbindView(ImageView imageView) {
            imageView.setTag(IMAGE_TAG_KEY, null);
            int pos = checkView(imageView);
            if (pos >= 0) {
                mViewRefs.remove(pos);
            }
            Log.d(TAG,"unbind success: viewId=" + imageView.getTag()
                    + ", name=" + mName
                    + ", viewRefs=" + (mViewRefs != null ? mViewRefs.size() : 0)
                    + ", listeners=" + (mListeners != null ? mListeners.size() : 0)
                    + ", status=" + mStatus);

            if (mStatus < STATUS_CANCEL
                    && (mViewRefs == null || mViewRefs.size() == 0)
                    && (mListeners == null || mListeners.size() == 0)) {
                cancel(false);
            }
        }

        /**
         * Duplicates are ignored, so a listener hears each outcome once.
         */
        public void addLoadListener(LoadListener listener) {
            if (mStatus < STATUS_CANCEL) {
                if (mListeners == null) {
                    mListeners = new ArrayList<LoadListener>();
                }
                if (!mListeners.contains(listener)) {
                    mListeners.add(listener);
                }
            } else {
                Log.d(TAG,"addlistener failed: name=" + mName);
            }
        }

        public void removeLoadListener(LoadListener listener) {
            if (mStatus < STATUS_CANCEL) {
                if (mListeners != null) {
                    mListeners.remove(listener);
                }
            }
        }

        /**
         * Synchronized with the status switch in run(). The teardown steps run only the first
         * time; performLoadComplete runs on every call, and once cancelled, views and listeners
         * are dropped without an outcome.
         */
        public synchronized void cancel(boolean interrupt) {
            if (mStatus < STATUS_CANCEL) {
                Log.w(TAG, mName + " is cancel loading!");
                removeLoadingTask(NetImage.this);
                if (mRequestHandle != null && !mRequestHandle.isFinished()) {
                    mRequestHandle.cancel(true);
                    mRequestHandle = null;
                }
                if (mLoader != null) {
                    mLoader.cancel(interrupt);
                    mLoader = null;
                }
                // Discards results already posted but not yet handled, so no view or listener
                // hears from a cancelled load.
                mHandler.removeCallbacksAndMessages(null);
                mStatus = STATUS_CANCEL;
            }
            performLoadComplete();
        }

        public boolean isCanceled() {
            return mStatus == STATUS_CANCEL;
        }

        /**
         * The bitmap enters the memory cache before the cancel check, so a load cancelled late
         * still serves the next request.
         */
        private void notifyLoadSuccess(Bitmap bitmap) {
            putMemoryCache(getCacheKey(), bitmap);

            if (!isCanceled()) {
                mHandler.obtainMessage(LOAD_SUCCESS_MESSAGE, bitmap).sendToTarget();
            }
        }

        /**
         * Called from worker threads and from the pool's rejection handler; the Handler moves
         * delivery to the main thread.
         */
        private void notifyLoadFailure(rbHttpException error) {
            if (!isCanceled()) {
                mHandler.obtainMessage(LOAD_FAILURE_MESSAGE, error).sendToTarget();
            }
        }

        private void notifyLoadProgress(long now, long all) {
            if (!isCanceled()) {
                mHandler.obtainMessage(LOAD_PROGRESS_MESSAGE, new Object[]{now, all}).sendToTarget();
            }
        }

        private void performLoadProgress(long now, long all) {
            if (mListeners != null) {
                for (LoadListener listener : mListeners) {
                    listener.onLoadProgress(now, all);
                }
            }
        }

        /**
         * Listeners hear the error before views get the error resource; views keep their
         * placeholder when no error resource was given.
         */
        private void performLoadFailure(rbHttpException error) {
            if (!isCanceled()) {
                removeLoadingTask(NetImage.this);

                if (mListeners != null) {
                    for (LoadListener listener : mListeners) {
                        listener.onLoadFailure(error);
                    }
                }
                if (mViewRefs != null && mErrResId > 0) {
                    for (WeakReference<ImageView> ref : mViewRefs) {
                        ImageView imageView = ref.get();
                        if (imageView != null) {
                            imageView.setImageResource(mErrResId);
                        }
                    }
                }

                performLoadComplete();
            }
        }

        /**
         * Removes the key from mTasks first, so a listener that calls loadImage for the same image
         * gets a memory hit or a new task rather than this finished one.
         */
        private void performLoadSuccess(Bitmap bitmap) {
            if (!isCanceled()) {
                removeLoadingTask(NetImage.this);

                if (mListeners != null) {
                    for (LoadListener listener : mListeners) {
                        listener.onLoadSuccess(bitmap);
                    }
                }
                if (mViewRefs != null) {
                    for (WeakReference<ImageView> ref : mViewRefs) {
                        ImageView imageView = ref.get();
                        if (imageView != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }

                performLoadComplete();
            }
        }

        /**
         * Ends the task's life: views lose their tag so they no longer point here, and both lists
         * are nulled, so later bind and add attempts are refused by the status check.
         */
        private void performLoadComplete() {
            if (!isCanceled()) {
                mStatus = STATUS_DONE;
            }
            if (mViewRefs != null) {
                for (WeakReference<ImageView> r : mViewRefs) {
                    ImageView v = r.get();
                    if (v != null) {
                        v.setTag(IMAGE_TAG_KEY, null);
                    }
                }
                mViewRefs.clear();
                mViewRefs = null;
            }
            if (mListeners != null) {
                mListeners.clear();
                mListeners = null;
            }
            mLoader = null;
            mRequestHandle = null;
        }

        /**
         * Gives the directory plus separator plus name plus ".img", e.g. name "p1" gives
         * ".../p1.img". The directory is created if missing, and with testSpace a free space under
         * 10 MiB throws.
         */
        private String getLocalPath(boolean testSpace) throws StorageException {
            String directory = getCacheDirectory();
            File dir = new File(directory);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new StorageException("创建文件或文件夹失败");
                }
            }
            if (testSpace && dir.getFreeSpace() < MAX_MEM_CACHE_SIZE) {
                throw new StorageException("存储器空间不足");
            }
            return directory + File.separator + mName + IMAGE_CACHE_SUFFIX;
        }

        /**
         * Same key format as loadImage and mTasks use, so this task's entry can be found and
         * removed.
         */
        private String getCacheKey() {
            return getImageCacheKey(mName, mWidth, mHeight);
        }

        /**
         * The handle is stored so cancel() can abort the request; results come back through the
         * callbacks below.
         */
        private void loadFromNet() {
            mRequestHandle = mClient.get(mContext, mUrl, new rbImageResponseHandler(true) {

                @Override
                public Bitmap parseResponse(HttpEntity entity) throws rbHttpException {
                    InputStream is = null;
                    FileOutputStream fos = null;
                    long count = 0;
                    Bitmap bitmap = null;
                    Exception error = null;

                    try {
                        // Cancellation is checked before reading, after each chunk and before
                        // decoding, so a cancelled task stops at the next of those points.
                        if (NetImage.this.isCanceled()) {
                            throw new Exception("task canceled by user when starting response");
                        }
                        byte[] buffer = new byte[4096];
                        is = entity.getContent();
                        int len = -1;
                        // -1 when the response has no Content-Length.
                        long total = entity.getContentLength();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // A total of -1 (no Content-Length) reads up to end of stream.
                        while ((total < 0 || count < total) && (len = is.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                            count += len;
                            sendProgressMessage(count, total);
                            // More than 4194304 bytes read aborts the download, whatever length
                            // the server reported.
                            if (count > 4 * 1024 * 1024) {
                                throw new Exception("image size larger than 4M, obort decode");
                            }
                            if (NetImage.this.isCanceled()) {
                                throw new Exception("task canceled by user when reading");
                            }
                        }
                        // True only when the stream ended before the announced length; with total
                        // -1 it never is.
                        if (count < total) {
                            throw new Exception("connection closed after " + count + " of " + total + " bytes");
                        }
                        buffer = outputStream.toByteArray();
                        // The LRU gets the bytes under the bare name; otherwise they go to a file,
                        // where an IOException is only logged and decoding still goes ahead.
                        if (useDiskCache) {
                            putDiskCache(mName, buffer);
                        } else {
                            try {
                                fos = new FileOutputStream(getLocalPath(true));
                                fos.write(buffer);
                                fos.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (NetImage.this.isCanceled()) {
                            throw new Exception("task canceled by user when decoding");
                        }
                        // Decoded from the in-memory bytes at the requested size, so a failed file
                        // write does not stop the image from showing.
                        bitmap = Util.decodeBitmap(buffer, mWidth, mHeight);
                    } catch (Exception e) {
                        error = e;
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Storage problems and everything else become distinct error codes, so a
                    // listener can tell a full or missing disk from a bad response.
                    if (error != null) {
                        if (error instanceof StorageException) {
                            throw new rbHttpException(rbHttpException.LOCALSTORAGE_ERROR, error);
                        } else {
                            throw new rbHttpException(rbHttpException.RESPONSEDATA_ERROR, error);
                        }
                    }
                    return bitmap;
                }

                @Override
                public void onFailure(Throwable error) {
                    if (DEBUG)
                        Log.w(TAG, mName + " load from net failed, " + error);
                    // Routes through notifyLoadFailure, so a cancelled task stays silent.
                    NetImage.this.notifyLoadFailure((rbHttpException) error);
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    if (DEBUG)
                        Log.d(TAG, mName + " load from net success");
                    NetImage.this.notifyLoadSuccess(bitmap);
                }

                @Override
                public void onProgress(long count, long total) {
                    // Example: count 2048 of total 8192 logs 25%; with total -1 it logs -1.
                    if (DEBUG)
                        Log.v(TAG, String.format(mName + " load progress %d from %d (%d%%)",
                                count, total, (total > 0 ? (100 * count / total) : -1)));
                    NetImage.this.notifyLoadProgress(count, total);
                }
            });
        }

        /**
         * Returns true when an outcome has been posted. An empty disk LRU or an IOException
         * returns false, so the caller downloads; any other Throwable posts a decode failure and
         * returns true, so no download happens.
         */
        private boolean loadFromLocal() {
            boolean find = false;
            Bitmap bitmap = null;
            try {
                if (useDiskCache) {
                    if ((bitmap = getDiskCache(mName, mWidth, mHeight)) == null) {
                        return find;
                    }
                } else {
                    bitmap = Util.decodeBitmap(getLocalPath(false), mWidth, mHeight);
                }
                notifyLoadSuccess(bitmap);
                if (DEBUG)
                    Log.d(TAG, mName + " load from local success");
                find = true;
            } catch (IOException e) {
                if (DEBUG)
                    Log.w(TAG, mName + " load from local failed, " + e);
            } catch (Throwable e) {
                if (DEBUG)
                    Log.w(TAG, mName + " load from local failed, " + e);
                e.printStackTrace();
                notifyLoadFailure(new rbHttpException("图片解码失败", e));
                find = true;
            }
            return find;
        }

        /**
         * Rechecks memory on the worker thread, since another task may have filled the entry after
         * loadImage looked.
         */
        private boolean loadFromMemory() {
            boolean find = false;
            String key = getCacheKey();
            Bitmap bitmap = getMemoryCache(key);
            if (bitmap != null) {
                notifyLoadSuccess(bitmap);
                find = true;
            }
            return find;
        }

        /**
         * Runs once per task; a task that is cancelled before it starts, or run twice, leaves at
         * the status check.
         */
        public void run() {
            // Locked with cancel(), so a cancel on the main thread is not overwritten here.
            synchronized (this) {
                if (mStatus != STATUS_WAITING) {
                    Log.e(TAG, "NetworkImage run in wrong status");
                    return;
                }
                mStatus = STATUS_LOADING;
            }

            // Tiers are tried in cost order, and each one posts its own outcome, so exactly one
            // tier answers unless cancelled.
            if (!loadFromMemory()) {
                if (!loadFromLocal()) {
                    loadFromNet();
                }
            }
        }
    }
}
