/*
 * Runs one background thread that takes queued download tasks and starts them while fewer than
 * three are in the downloading list. Shared state is a FIFO queue, a downloading list and a paused
 * list, guarded by this object's monitor, which the wait in TaskQueue.poll releases. Each task's
 * listener writes its downloaded size through DownloadDao and sends a broadcast with the action
 * "cc.solrelor.downloader.receiver" and a "type" extra: 0 progress, 1 done, 3 deleted, 5 waiting,
 * 6 error. The constructor loads saved rows first, and addTask or continueTask starts the thread
 * if it is not alive. Pausing moves a task to the paused list, and continuing reloads rows from
 * the database before queuing the matching paused task again.
 */
package cc.solrelor.downloader.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cc.solrelor.downloader.db.DownloadDao;
import cc.solrelor.downloader.utils.DownloadItemDBUtil;
import cc.solrelor.downloader.utils.MD5HashUtil;
import cc.solrelor.downloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 下载服务辅助类
 */
public class DownloadControl extends Thread {
    private static final String TAG = DownloadControl.class.getSimpleName();
    private Context mContext;
    /**
     * Set true just before start(); the run loop keeps polling while it holds.
     */
    private boolean isRunning = false;                            // 下载线程是否运行
    private TaskQueue mTaskQueue;                                // 任务队列
    private DownloadDao mDao;                                    // 数据库操作实例
    /**
     * Tasks counted against MAX_DOWNLOAD_THREAD_COUNT in TaskQueue.poll; removal happens in pause,
     * complete, error and delete.
     */
    private List<DownloadTask> mDownloadingTasks;                // 正在下载队列（下载线程）
    private List<DownloadTask> mPausedTasks;                    // 暂停下载队列
    private static final int MAX_DOWNLOAD_THREAD_COUNT = 3;    // 最大可并行下载个数

    /**
     * The database is loaded before any task is added, so rows with status 1 already fill download
     * slots. A failure to create the directory is only printed.
     */
    public DownloadControl(Context context) {
        this.mContext = context;
        this.mDao = new DownloadDao(context);
        this.mTaskQueue = new TaskQueue();
        this.mDownloadingTasks = new ArrayList<DownloadTask>();
        this.mPausedTasks = new ArrayList<DownloadTask>();

        // 从数据库中取任务
        getTaskFormDB();

        // 确保目录存在
        try {
            StorageUtils.mkdir();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // The thread was built without a Runnable, so Thread.run does nothing here.
        super.run();

        while (isRunning) {
            // start task thread
            DownloadTask task;
            // poll and the add happen under the same lock, so the slot check in poll and the
            // growth of the downloading list are atomic with respect to the other synchronized
            // methods.
            synchronized (this) {
                task = mTaskQueue.poll();
                mDownloadingTasks.add(task);
            }

            // execute runs outside the lock, so pause, delete and the listener callbacks can take
            // the monitor meanwhile.
            task.execute();
        }

    }

    /**
     * Builds a task for a new url in the default storage path. Its listener sends progress to the
     * database and a type 0 broadcast, sends finish to completeTask with type 1, and sends errors
     * to errorTask.
     */
    private DownloadTask newDownloadTask(String url) throws MalformedURLException {
        DownloadTask.DownloadTaskListener taskListener = new DownloadTask.DownloadTaskListener() {
            @Override
            public void updateProgress(DownloadTask task) {
                long p = task.getDownloadPercent();

                // 更新已完成大小到数据库
                mDao.updateCurrentSizeByUrl(task.getUrl(), task.getDownloadSize());

                // 更新UI上的进度
                Intent downloadMsgIntent = new Intent("cc.solrelor.downloader.receiver");

                downloadMsgIntent.putExtra("type", 0);
                // The percent is sent as a string, for example "42".
                downloadMsgIntent.putExtra("process_progress", String.valueOf(p));
                downloadMsgIntent.putExtra("url", task.getUrl());
                mContext.sendBroadcast(downloadMsgIntent);

            }

            @Override
            public void finishDownload(DownloadTask task) {

                // 通知完成
                completeTask(task, 1);
            }

            @Override
            public void errorDownload(DownloadTask task, Throwable error) {
                // 下载错误
                errorTask(task, error);
            }
        };

        return new DownloadTask(mContext, url, StorageUtils.getQinsmoonStoragePath(mContext), taskListener);
    }

    /**
     * Same listener as newDownloadTask, but the task takes its name and save path from a database
     * row.
     */
    private DownloadTask getTaskFormDB(String url, String name, String savedPath) throws MalformedURLException {
        DownloadTask.DownloadTaskListener taskListener = new DownloadTask.DownloadTaskListener() {
            @Override
            public void updateProgress(DownloadTask task) {
                long p = task.getDownloadPercent();

                // 更新已完成大小到数据库
                mDao.updateCurrentSizeByUrl(task.getUrl(), task.getDownloadSize());

                // 更新UI上的进度
                Intent downloadMsgIntent = new Intent("cc.solrelor.downloader.receiver");

                downloadMsgIntent.putExtra("type", 0);
                mDao.updateCurrentSizeByUrl(task.getUrl(), task.getDownloadSize());
                downloadMsgIntent.putExtra("process_progress", String.valueOf(p));
                downloadMsgIntent.putExtra("url", task.getUrl());
                mContext.sendBroadcast(downloadMsgIntent);

            }

            @Override
            public void finishDownload(DownloadTask task) {

                // 通知完成
                completeTask(task, 1);
            }

            @Override
            public void errorDownload(DownloadTask task, Throwable error) {
                // 下载错误
                errorTask(task, error);
            }
        };

        return new DownloadTask(mContext, url, name, savedPath, taskListener);
    }

    /**
     * 从数据库中装载数据到任务队列
     */
    private void getTaskFormDB() {
        // 从数据库中取任务
        mDao.checkDownloadItems();

        // The paused list is rebuilt from scratch. Running tasks keep their objects; a row with
        // status 1 is added only when no task in the downloading list holds its url.
        mPausedTasks.clear();

        // 从数据库中拿到所有数据
        List<DownloadItemDBUtil> list = mDao.queryDownloadItems();
        // A status 1 row joins the downloading list unless a task there has the same url. A status
        // 3 row joins the paused list. Rows with any other status are skipped.
        for (int i = 0; i < list.size(); i++) {

            DownloadTask task;
            try {
                task = getTaskFormDB(list.get(i).getmUrl(), list.get(i).getmName(), list.get(i).getmSaved_path());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // A malformed url ends the load, so the rows after it are not read.
                return;
            }
            int status = list.get(i).getmStatus();
            if (status == 1) {
                boolean running = false;
                for (DownloadTask t : mDownloadingTasks) {
                    // The whole list is scanned; running ends true if any url matches.
                    running |= t.getUrl().equals(task.getUrl());
                }
                if (!running) {
                    mDownloadingTasks.add(task);
                }
            } else if (status == 3) {
                mPausedTasks.add(task);
            }
        }
    }

    /**
     * 添加任务
     *
     * @param url
     */
    public void addTask(String url) {
        // Failures, including a malformed url, are only logged and nothing is queued.
        try {
            addTask(newDownloadTask(url));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * continueTask reloads from the database and resumes only if the reset row then loads into the
     * paused list, that is, with status 3.
     */
    public void reAddTask(String url) {
        mDao.resetSizeStatusByUrl(url);
        continueTask(url);
    }

    /**
     * 添加任务
     *
     * @param task
     */
    private synchronized void addTask(DownloadTask task) {

        // 更新UI
        waitTask(task);

        // 添加到任务队列
        mTaskQueue.offer(task);

        // The thread is started only when it is not alive.
        if (!isAlive()) {
            // 开启下载
            isRunning = true;
            start();
        }
    }

    /**
     * 暂停下载
     *
     * @param url
     */
    public synchronized void pauseTask(String url) {
        // Only the first task with a matching url is paused.
        for (int i = 0; i < mDownloadingTasks.size(); i++) {
            DownloadTask task = mDownloadingTasks.get(i);
            if (task != null) {
                if (task.getUrl().equals(url)) {
                    pauseTask(task);
                    return;
                }
            }
        }
    }

    /**
     * 暂停下载（逻辑） 不删除文件，可以续传
     *
     * @param task
     */
    private void pauseTask(DownloadTask task) {
        if (task == null) return;

        // pause is called before the task leaves the downloading list, so the slot is freed only
        // after it is stopped.
        task.pause(); // 停止当前下载

        String url = task.getUrl();

        try {
            mDownloadingTasks.remove(task);
            // The paused list gets a new task for the same url in the default storage path, not
            // the stopped object.
            task = newDownloadTask(url);
            mPausedTasks.add(task);

        } catch (MalformedURLException e) {
            // If the url is malformed, the task has already left the downloading list but is not
            // added to the paused list.
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * 删除任务
     *
     * @param url
     */
    public synchronized void deleteTask(String url) {

        // delete in downloading queue first
        for (int i = 0; i < mDownloadingTasks.size(); i++) {
            DownloadTask task = mDownloadingTasks.get(i);
            if (task != null) {
                if (task.getUrl().equals(url)) {

                    // 删除文件，不管有没有完成，都要删除文件
                    try {
                        // The file name is the MD5 hash of the url plus ".apk" in the storage
                        // directory; a missing hash algorithm is only printed.
                        String fname = MD5HashUtil.hashCode(task.getUrl()) + ".apk";
                        String dir = StorageUtils.getQinsmoonStoragePath(mContext);
                        File file = new File(dir, fname);
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }

                    task.delete();
                    // 删除列表
                    completeTask(task, 3);
                    break;
                }
            }
        }

        // delete in queue
        for (int i = 0; i < mTaskQueue.size(); i++) {
            DownloadTask task = mTaskQueue.get(i);

            if (task != null) {
                if (task.getUrl().equals(url)) {
                    mTaskQueue.remove(task);
                    break;
                }
            }
        }

        // delete from pause queue
        for (int i = 0; i < mPausedTasks.size(); i++) {
            DownloadTask task = mPausedTasks.get(i);

            if (task != null) {
                if (task.getUrl().equals(url)) {
                    mPausedTasks.remove(task);
                    break;
                }
            }
        }
    }

    /**
     * Description: 任务队列
     */
    class TaskQueue {
        /**
         * Backed by a LinkedList, which lets get use index access.
         */
        private Queue<DownloadTask> taskQueue;

        public TaskQueue() {
            this.taskQueue = new LinkedList<DownloadTask>();
        }

        public void offer(DownloadTask task) {
            taskQueue.offer(task);
        }

        /**
         * Checks once per second. run calls it holding the control's lock, which the wait gives
         * up meanwhile. An interrupt is only printed and the wait continues.
         */
        public DownloadTask poll() {
            // Returns a task only while the downloading list has fewer than three entries;
            // otherwise queued tasks stay in place.
            while (true) {
                if (mDownloadingTasks.size() < MAX_DOWNLOAD_THREAD_COUNT) {
                    DownloadTask task = taskQueue.poll();
                    if (task != null) {
                        return task;
                    }
                }

                try {
                    // 阻塞队列 -- modify the time slice if necessary
                    DownloadControl.this.wait(1000);
                } catch (InterruptedException e) {
                    // An interrupt is only printed and the loop goes on.
                    e.printStackTrace();
                }

            }
        }

        /**
         * Returns null when index >= size. A negative index reaches LinkedList.get, which throws
         * IndexOutOfBoundsException.
         */
        public DownloadTask get(int index) {
            int size = size();
            if (index >= size) {
                return null;
            }
            LinkedList<DownloadTask> list = (LinkedList<DownloadTask>) taskQueue;
            return list.get(index);
        }

        public int size() {
            return taskQueue.size();
        }

        public boolean remove(int index) {
            // An out-of-range index turns into remove(null), which returns false unless a null was
            // queued.
            return taskQueue.remove(get(index));
        }

        public boolean remove(DownloadTask task) {
            return taskQueue.remove(task);
        }

    }


    /**
     * Writes the current size and broadcasts type 5 with the url only, with no progress value.
     */
    private void waitTask(DownloadTask task) {

        // 更新APP对应的下载量
        mDao.updateCurrentSizeByUrl(task.getUrl(), task.getDownloadSize());

        // 更新UI
        Intent downloadMsgIntent = new Intent("cc.solrelor.downloader.receiver");

        downloadMsgIntent.putExtra("type", 5);
        downloadMsgIntent.putExtra("url", task.getUrl());
        mContext.sendBroadcast(downloadMsgIntent);
    }

    /**
     * description: 完成任务
     *
     * @param type 任务类型
     */
    private synchronized void completeTask(DownloadTask task, int type) {
        // The contains check makes a second call for the same task do nothing, for example a
        // finish callback after deleteTask.
        if (mDownloadingTasks.contains(task)) {

            // update list
            mDownloadingTasks.remove(task);

            // 更新APP对应的下载量
            mDao.updateCurrentSizeByUrl(task.getUrl(), task.getDownloadSize());

            // 更新UI
            Intent downloadMsgIntent = new Intent("cc.solrelor.downloader.receiver");

            downloadMsgIntent.putExtra("type", type);
            // Progress "100" is sent for every type, including deletion (type 3).
            downloadMsgIntent.putExtra("process_progress", String.valueOf(100));
            downloadMsgIntent.putExtra("url", task.getUrl());
            mContext.sendBroadcast(downloadMsgIntent);

        }
    }

    /**
     * Error download
     *
     * @param task
     * @param obj
     */
    private synchronized void errorTask(DownloadTask task, Throwable obj) {

        // A null throwable or a null message falls back to this default text.
        String msgError = "网络异常";
        String msgSuccess = "100";
        String msg;
        if (obj == null) {
            msg = "网络异常";
        } else {
            msg = obj.getMessage();

        }
        if (msg == null) {
            msg = msgError;
        }

        // 恢复已下载大小至数据库
        if (msg.equals(msgSuccess)) {
            if (mDownloadingTasks.contains(task)) {
                // update list
                mDownloadingTasks.remove(task);
                // 更新APP对应的下载量
                mDao.updateCurrentSizeByUrl(task.getUrl(), task.getTotalSize());
                // 更新UI
                Intent downloadMsgIntent = new Intent("cc.solrelor.downloader.receiver");

                downloadMsgIntent.putExtra("type", 1);
                downloadMsgIntent.putExtra("url", task.getUrl());
                mContext.sendBroadcast(downloadMsgIntent);
            }

        } else {
            if (mDownloadingTasks.contains(task)) {
                // update list
                mDownloadingTasks.remove(task);
                // The failed task moves to the paused list, so it no longer counts toward
                // MAX_DOWNLOAD_THREAD_COUNT and can be continued.
                mPausedTasks.add(task);
                // 更新APP对应的下载量
                mDao.updateCurrentSizeByUrl(task.getUrl(), task.getDownloadSize());
                // 更新UI
                Intent downloadMsgIntent = new Intent("cc.solrelor.downloader.receiver");

                // error_info is added only when a throwable was given. With a null throwable the
                // broadcast has type 6 and the url only.
                downloadMsgIntent.putExtra("type", 6);
                if (obj != null) {
                    downloadMsgIntent.putExtra("error_info", msg);
                }
                downloadMsgIntent.putExtra("url", task.getUrl());
                mContext.sendBroadcast(downloadMsgIntent);
            }
        }
    }

    /**
     * 恢复下载
     *
     * @param url
     */
    public synchronized void continueTask(String url) {

        // reget from db
        getTaskFormDB();

        // getTaskFormDB above reloads the paused list from the database, so the search runs on
        // freshly built tasks.
        int size = mPausedTasks.size();
        // The size is read once; the break after the first match means the removal inside
        // continueTask(task) cannot upset the index.
        for (int i = 0; i < size; i++) {
            DownloadTask task = mPausedTasks.get(i);
            if (task != null) {
                if (task.getUrl().equals(url)) {
                    continueTask(task);
                    break;
                }
            }
        }

    }

    /**
     * Does the same steps as addTask(DownloadTask) and relies on the lock held by the public
     * continueTask.
     */
    private void continueTask(DownloadTask task) {
        if (task == null) return;

        // 从列表中移除
        mPausedTasks.remove(task);

        // 更新UI
        waitTask(task);

        // 重新添加到任务队列
        mTaskQueue.offer(task);

        // As in addTask, the thread is started only when it is not alive.
        if (!isAlive()) {
            // 恢复下载
            isRunning = true;
            start();
        }
    }


    /**
     * 对通知栏进行包装的实体类
     */
    public static class DownloadMessage {
        public String mType;
        public String mProcessProgress;
        public String mMsgDes;
        public String mUrl;

        /**
         * The argument order is type, progress, url, description; the fields are assigned by name,
         * not in that order.
         */
        public DownloadMessage(String type, String process, String url, String des) {
            this.mType = type;
            this.mProcessProgress = process;
            this.mUrl = url;
            this.mMsgDes = des;
        }
    }

}
