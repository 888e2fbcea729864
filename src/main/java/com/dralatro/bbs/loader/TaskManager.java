/*
 * Keeps one shared set of upload and download TaskLoader objects and mirrors it in an XML list
 * file under the external storage BBS folder. When first created, the manager reads each <task>
 * entry from that file through the inner PersistentTaskList and rebuilds a loader for it, using a
 * saved Config when one exists at the entry's path. createTask drops duplicates by type and local
 * path, writes the new entry to the file and then appends the loader to the in-memory queue.
 * deleteTask works in the other order: it deletes the loader, then its file entry, then its queue
 * slot. The package-level list helpers change only the file, not the queue.
 */
package com.dralatro.bbs.loader;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dralatro.bbs.http.AsyncHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// 本类作为任务管理使用，负责创建、删除、查询任务信息
public class TaskManager {

    /**
     * When true, loading, insert, update and delete steps write log lines.
     */
    private final static boolean DEBUG = true;
    private final static String TAG = "TaskManager";

    /**
     * Built once at class load. It ends with a slash so the list file name can be appended
     * directly, while createTask removes the slash through getAbsolutePath before adding a
     * separator and a file name.
     */
    private final static String DEFAULT_SAVE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BBS/file/";

    private AsyncHttpClient mClient;
    /**
     * In-memory loaders, searched one by one for duplicates and kept in step with the list file by
     * createTask and deleteTask.
     */
    private ArrayList<TaskLoader> mTaskQueue;			// 任务队列
    private PersistentTaskList mTaskList;				// 任务列表

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static TaskManager mInstance;

    private TaskManager(AsyncHttpClient client) {
        mClient = client;

        // 下载任务的保存列表文件地址
        mTaskList = new PersistentTaskList(DEFAULT_SAVE_PATH + "TaskList.xml");

        // loadTasks returns null rather than an empty list when the file has no entries, hence the
        // fallback.
        mTaskQueue = loadTasks();
        if (mTaskQueue == null) {
            mTaskQueue = new ArrayList<TaskLoader>();
        }
    }

    /**
     * Only the first call with a non-null client builds the manager. Later calls return that
     * instance and ignore their argument, and calls made with null before then return null.
     */
    public static TaskManager getInstance(AsyncHttpClient client) {
        if (mInstance == null && client != null) {
            mInstance = new TaskManager(client);
        }
        return mInstance;
    }

    public AsyncHttpClient getHttpClient() {
        return mClient;
    }

    public TaskLoader createDownloadTask(String name, String url) {
        return createTask("download", name, url, null);
    }

    /**
     * The path here is the existing local file to send and the name is left empty, so the
     * duplicate key is the type and that path.
     */
    public TaskLoader createUploadTask(String path, String url) {
        return createTask("upload", "", url, path);
    }

    /**
     * Any type other than download is handled as an upload. It returns the queued loader that has
     * the same type and final path, a new loader if there is none, or null when an upload's local
     * file is missing; being synchronized keeps the duplicate check and the insertion from
     * interleaving with another create or delete.
     */
    public synchronized TaskLoader createTask(String type, String name, String url, String path) {

        if ("download".equals(type)) {
            // For a download the path is a directory. An empty one means the default folder, which
            // is created on demand.
            if (TextUtils.isEmpty(path)) {
                File f = new File(DEFAULT_SAVE_PATH);
                if (!f.exists()) {
                    f.mkdirs();
                }
                path = f.getAbsolutePath();
            }

            name = name.trim();
            // Example: name " a.zip " with no path gives the default folder's absolute path, a
            // separator and a.zip, so the same name always maps to the same key.
            path = path + File.separator + name;
        } else {
            File f = new File(path);
            if (!f.exists()) {
                Log.e(TAG, "createTask: 本地文件不存在，无法创建上传任务");
                return null;
            }
        }

        // 检查是否已经存在
        TaskLoader task = checkIfExisted(type, path);
        if (task == null) {
            // 建立新的任务
            String taskid = Long.toHexString(System.currentTimeMillis()) + "_" + Integer.toHexString((int) (Math.random() * 10000));
            // The id built above is the current time in hex, an underscore, then a random 0 to
            // 9999 in hex; for example, 1000 ms and 255 give 3e8_ff.
            task = new TaskLoader(taskid, type, name, url, path, -1);
            // The entry is saved to the list file before the loader joins the queue, so loadTasks
            // can rebuild it after a restart.
            insertTaskList(taskid, type, name, url, path);
            mTaskQueue.add(task);
        }

        return task;
    }

    // 检查是否有加载过的任务
    private ArrayList<TaskLoader> loadTasks() {
        // Stays null unless the file holds at least one entry.
        ArrayList<TaskLoader> tasks = null;
        // 查询任务列表
        List<TaskListItem> tlist = queryTaskList();
        if (DEBUG) {
            Log.w(TAG, "check Task list...");
        }
        if (tlist != null && tlist.size() > 0) {
            tasks = new ArrayList<TaskLoader>();
            for (TaskListItem item : tlist) {
                // A Config saved next to the entry's local path takes priority. Without one, the
                // loader is rebuilt from the five list attributes alone.
                Config cfg = ConfigFactory.loadConfig(Config.makeConfigPath(item.path));
                if (cfg != null) {
                    tasks.add(new TaskLoader(cfg));
                } else {
                    tasks.add(new TaskLoader(item.id, item.type, item.name, item.url, item.path, -1));
                }
            }
        }
        if (DEBUG) {
            if (tasks != null && tasks.size() > 0) {
                Log.w(TAG, tasks.size() + " existed tasks was found...");
            } else {
                Log.w(TAG, "no existed tasks...");
            }
        }
        return tasks;
    }

    // 检查是否已经在任务列表中
    private TaskLoader checkIfExisted(String type, String path) {
        // Both keys are compared with equals, so a download and an upload of the same path are
        // separate tasks.
        for (TaskLoader t : mTaskQueue) {
            if (t.getType().equals(type) && t.getLocalPath().equals(path)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Synchronized with createTask, so the queue is not scanned for duplicates while a task is
     * being removed.
     */
    public synchronized void deleteTask(TaskLoader task) {
        // The loader is deleted first, then its entry is removed from the list file by id and the
        // task from the queue.
        task.toDelete();
        deleteTaskList(task.getTaskId());
        mTaskQueue.remove(task);
    }

    /**
     * Each deletion takes the manager lock on its own, so other synchronized calls may run between
     * two of them.
     */
    public void deleteTasks(final List<TaskLoader> tasks) {
        for (TaskLoader tm : tasks) {
            deleteTask(tm);
        }
    }

    // 插入到任务列表文件
    void insertTaskList(String id, String type, String name, String url, String path) {
        mTaskList.insert(id, type, name, url, path);
    }

    // 更新任务列表中的名称及路径
    void updateTaskList(Config config) {
        // Empty name or path values leave the stored attribute as it was, so either one can be
        // updated alone.
        mTaskList.update(config.getId(), config.getName(), config.getPath());
    }

    // 从任务列表中删除
    void deleteTaskList(String id) {
        mTaskList.delete(id);
    }

    // 查询所有的任务列表信息
    List<TaskListItem> queryTaskList() {
        return mTaskList.queryAll();
    }

    // 查询指定Id的任务列表
    Config queryTaskListById(String id) {
        // Looks up the list entry by id, then loads the Config stored beside its path. It returns
        // null when the id is unknown, the path is empty or loading throws.
        TaskListItem item = mTaskList.queryByAttribute(TaskListItem.ATTR_ID, id);
        if (item != null && !TextUtils.isEmpty(item.path)) {
            try {
                return ConfigFactory.loadConfig(Config.makeConfigPath(item.path));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Holder for one <task> element. The ATTR constants are the XML attribute names, and a missing
     * attribute reads back as an empty string from DOM getAttribute.
     */
    static class TaskListItem {
        static final String ATTR_ID = "id";
        static final String ATTR_TYPE = "type";
        static final String ATTR_NAME = "name";
        static final String ATTR_URL = "url";
        static final String ATTR_PATH = "path";

        public String id;
        public String type;     // 任务类型
        public String name;     // 文件名
        public String url;      // 远程地址
        public String path;     // 本地路径
    }

    /**
     * Inner class that holds the whole list as a DOM tree in memory. Each insert, update and
     * delete edits the tree and then rewrites the entire file.
     */
    class PersistentTaskList {
        private static final String TAG = "PersistentTaskList";

        private File mTaskListFile = null;
        private Document mListDoc;

        public PersistentTaskList(String listFile) {
            try {
                mTaskListFile = new File(listFile);
                // A new file gets an empty <tasks> root that insert appends under. It is saved at
                // once, so the file on disk holds a root element from the start.
                if (!mTaskListFile.exists()) {
                    mTaskListFile.getParentFile().mkdirs();
                    mTaskListFile.createNewFile();
                    mListDoc = XmlOper.newDocument();
                    Element eTasks = mListDoc.createElement("tasks");
                    mListDoc.appendChild(eTasks);
                    XmlOper.saveDocument(mListDoc, mTaskListFile);
                } else {
                    mListDoc = XmlOper.getDocument(mTaskListFile);
                }
            } catch (Exception e) {
                Log.e(TAG, "打开或创建任务列表文件错误\n" + mTaskListFile);
                e.printStackTrace();
            }
        }

        public void insert(String id, String type, String name, String url, String path) {
            if (DEBUG) {
                Log.i(TAG, "insert tasklist: id=" + id + ", type=" + type + ", path=" + path);
            }

            try {
                Element eTasks = mListDoc.getDocumentElement();
                Element eTask = mListDoc.createElement("task");
                eTask.setAttribute(TaskListItem.ATTR_ID, id);
                eTask.setAttribute(TaskListItem.ATTR_TYPE, type);
                eTask.setAttribute(TaskListItem.ATTR_URL, url);
                eTask.setAttribute(TaskListItem.ATTR_NAME, name);
                eTask.setAttribute(TaskListItem.ATTR_PATH, path);
                eTasks.appendChild(eTask);

                // Each insert saves the whole document, and a failure here is logged, not
                // rethrown.
                XmlOper.saveDocument(mListDoc, mTaskListFile);
            } catch (Exception e) {
                Log.e(TAG, "插入任务信息失败." + type + " " + path);
                e.printStackTrace();
            }
        }

        public void delete(String id) {
            if (DEBUG) {
                Log.i(TAG, "delete tasklist: id=" + id);
            }

            Element eTasks = mListDoc.getDocumentElement();
            NodeList nTasks = eTasks.getElementsByTagName("task");
            int len = nTasks.getLength();
            Element eTask;
            // Removes only the first element whose id matches. Stopping right after removeChild
            // also means the live NodeList, whose indexes shift on removal, is not read again.
            for (int i = 0; i < len; i++) {
                eTask = (Element) nTasks.item(i);
                if (eTask.getAttribute(TaskListItem.ATTR_ID).equals(id)) {
                    eTasks.removeChild(eTask);
                    break;
                }
            }

            // The document is saved even when no id matched.
            try {
                XmlOper.saveDocument(mListDoc, mTaskListFile);
            } catch (Exception e) {
                Log.e(getClass().getName(), "删除任务信息失败." + id);
                e.printStackTrace();
            }
        }

        public void update(String id, String name, String path) {
            if (DEBUG) {
                Log.i(TAG, "update tasklist: id=" + id + ", path=" + path);
            }

            Element eTasks = mListDoc.getDocumentElement();
            NodeList nTasks = eTasks.getElementsByTagName("task");
            int len = nTasks.getLength();
            Element eTask;
            for (int i = 0; i < len; i++) {
                eTask = (Element) nTasks.item(i);
                if (eTask.getAttribute(TaskListItem.ATTR_ID).equals(id)) {
                    // Empty values are skipped, so callers can change the name or the path alone.
                    if (!TextUtils.isEmpty(name)) {
                        eTask.setAttribute(TaskListItem.ATTR_NAME, name);
                    }
                    if (!TextUtils.isEmpty(path)) {
                        eTask.setAttribute(TaskListItem.ATTR_PATH, path);
                    }
                    break;
                }
            }

            try {
                XmlOper.saveDocument(mListDoc, mTaskListFile);
            } catch (Exception e) {
                Log.e(TAG, "更新任务信息失败." + path);
                e.printStackTrace();
            }
        }

        public List<TaskListItem> queryAll() {

            // Searches from the document itself, not the root. It returns null, not an empty list,
            // when no <task> exists, and loadTasks checks for that.
            NodeList nTasks = mListDoc.getElementsByTagName("task");
            int len = nTasks.getLength();
            ArrayList<TaskListItem> itemList = null;
            if (len > 0) {
                itemList = new ArrayList<TaskListItem>();
                Element eTask;
                TaskListItem item;
                for (int i = 0; i < len; i++) {
                    eTask = (Element) nTasks.item(i);
                    item = new TaskListItem();
                    item.id = eTask.getAttribute(TaskListItem.ATTR_ID);
                    item.type = eTask.getAttribute(TaskListItem.ATTR_TYPE);
                    item.url = eTask.getAttribute(TaskListItem.ATTR_URL);
                    item.name = eTask.getAttribute(TaskListItem.ATTR_NAME);
                    item.path = eTask.getAttribute(TaskListItem.ATTR_PATH);

                    itemList.add(item);
                }
            }
            return itemList;
        }

        /**
         * Returns the first element whose attribute equals the value, or null. An absent attribute
         * reads as an empty string, so an empty value matches such elements.
         */
        public TaskListItem queryByAttribute(String key, String value) {

            Element eTasks = mListDoc.getDocumentElement();
            NodeList nTasks = eTasks.getElementsByTagName("task");
            int len = nTasks.getLength();
            TaskListItem item = null;
            Element eTask;
            for (int i = 0; i < len; i++) {
                eTask = (Element) nTasks.item(i);
                if (eTask.getAttribute(key).equals(value)) {
                    item = new TaskListItem();
                    item.id = eTask.getAttribute(TaskListItem.ATTR_ID);
                    item.type = eTask.getAttribute(TaskListItem.ATTR_TYPE);
                    item.url = eTask.getAttribute(TaskListItem.ATTR_URL);
                    item.name = eTask.getAttribute(TaskListItem.ATTR_NAME);
                    item.path = eTask.getAttribute(TaskListItem.ATTR_PATH);
                    break;
                }
            }
            return item;
        }
    }
}
