/*
 * Wraps one TaskLoader for display. It builds the loader from either a saved Config or plain task
 * fields, caches size, loaded bytes, speed and remaining time, and hands them out by column index
 * through getColumnValue. Start, pause, stop and delete are passed on to the loader, and after a
 * delete each call finds no loader. A cached value is refreshed only when its own column is read,
 * so the progress and remaining-time columns depend on the size, loaded and speed columns having
 * been read first.
 */
package com.dralatro.bbs.loader;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

// 单个任务的关联Model，封装TaskLoader的启动、暂停、停止、删除等操作
public class TaskModel {
    /**
     * Null after toDelete, and each forwarding method checks for that.
     */
    private TaskLoader downloader;

    private String taskid;

    /**
     * Column indexes accepted by getColumnValue; any other index yields null.
     */
    public final static int COLUMN_STATE = 0;
    public final static int COLUMN_NAME = 1;
    public final static int COLUMN_SIZE = 2;
    public final static int COLUMN_PROCESS = 3;
    public final static int COLUMN_SPEED = 4;
    public final static int COLUMN_LOADED = 5;
    public final static int COLUMN_LEAVE = 6;
    public final static int COLUMN_TYPE = 7;
    public final static int COLUMN_SAVE = 8;

    /**
     * Cached display values, refreshed only by getColumnValue for their own column.
     */
    private String leave;
    private long progress;
    private long size;
    private long speed;
    private long loaded;

    private String url;
    private String name;
    private String path;
    private String type;

    // 从已有配置中创建任务
    public TaskModel(Config config) {
        this.taskid = config.getId();
        this.name = config.getName();
        // Only the first URL of the config is kept.
        this.url = config.getURLs().get(0);
        this.path = config.getPath();
        this.size = config.getLength();
        this.type = config.getType();

        Log.w("Task", "create task from existed config");
        init(config);
    }

    // 建立一个新的任务
    public TaskModel(String taskid, String type, String name, String url, String path) {
        this.taskid = taskid;
        this.name = name;
        this.url = url;
        this.path = path;
        this.type = type;

        Log.w("Task", "create task new");
        init(null);
    }

    private void init(Config config) {
        // Builds the loader once; a second call leaves the existing one in place.
        if (downloader == null) {
            if (config != null) {
                downloader = new TaskLoader(config);
            } else {
                downloader = new TaskLoader(taskid, type, name, url, path, -1);
            }
        }
    }

    public Object getColumnValue(int column) {

        Object obj = null;
        switch (column) {
            case COLUMN_PROCESS:
                // Uses the cached loaded and size values, and a zero size gives 0 instead of
                // dividing by zero. Example: loaded 512 of size 2048 gives 512*100/2048 = 25.
                if (size == 0) {
                    obj = 0;
                } else {
                    progress = loaded * 100 / size;
                    obj = (int) progress;
                }
                break;
            case COLUMN_STATE:
                obj = getState();
                break;
            case COLUMN_NAME:
                obj = name;
                break;
            case COLUMN_SIZE:
                if (downloader != null) {
                    // Refreshes the cached size that the progress and remaining-time columns read.
                    size = downloader.getTotalBytes();
                }
                obj = size;
                break;
            case COLUMN_SPEED:
                // Speed falls back to 0 without a loader, which makes getLeaveTime return empty
                // text.
                if (downloader != null) {
                    speed = downloader.getSpeed();
                } else {
                    speed = 0;
                }
                obj = speed + " k/s";
                break;
            case COLUMN_LOADED:
                if (downloader != null) {
                    loaded = downloader.getReadBytes();
                }
                obj = loaded + " bytes";
                break;
            case COLUMN_LEAVE:
                obj = leave = getLeaveTime();
                break;
            case COLUMN_TYPE:
                obj = type;
                break;
            case COLUMN_SAVE:
                if (path == null) {
                    obj = "";
                } else {
                    obj = path;
                }
                break;
        }

        return obj;
    }

    public String getLeaveTime() {
        // A zero or negative speed returns empty text instead of dividing by zero.
        if (speed <= 0) {
            return "";
        }
        // The quotient is treated as milliseconds below. Example: 7,500,000 remaining at speed 1
        // gives 2 whole hours, padded to 02, and mm:ss of the same value gives 05:00, so the
        // result is 02:05:00.
        long leaveTime = (size - loaded) / speed;

        String hh = "";
        long hours = (leaveTime / 1000 / 60 / 60);
        if (hours < 10) {
            hh = "0" + hours;
        } else {
            hh = hours + "";
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(leaveTime);
        // Only minutes and seconds come from the formatter, because hours are computed separately
        // above and may go past 24.
        SimpleDateFormat stf = new SimpleDateFormat("mm:ss");
        // A duration, so no zone offset is added.
        stf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return hh + ":" + stf.format(cal.getTime());
    }

    // 获取任务的id标识
    public String getTaskid() {
        return taskid;
    }

    /**
     * 开始下载
     */
    public void toStart() {
        if (downloader != null) {
            downloader.toStart();
        }
    }

    /**
     * 暂停下载
     */
    public void toPause() {
        if (downloader != null) {
            downloader.toPause();
        }
    }

    /**
     * 停止下载
     */
    public void toStop() {
        if (downloader != null) {
            downloader.toStop();
        }
    }

    /**
     * 删除任务
     */
    public boolean toDelete() {
        boolean ret = false;
        if (downloader != null) {
            ret = downloader.toDelete();
            // Dropping the loader makes later calls do nothing and getState report None; a second
            // delete returns false.
            downloader = null;
        }
        return ret;
    }

    /**
     * 获取任务状态
     */
    public String getState() {
        // The checks run in this order and the first true one wins. If none holds, empty text is
        // returned.
        if (downloader == null) {
            return "None";
        } else if (downloader.isNone()) {
            return "None";
        } else if (downloader.isReady()) {
            return "Ready";
        } else if (downloader.isLoading()) {
            return "Loading";
        } else if (downloader.isPaused()) {
            return "Pause";
        } else if (downloader.isFinished()) {
            return "Ok";
        } else if (downloader.isStopped()) {
            return "Stop";
        }
        return "";
    }
}
