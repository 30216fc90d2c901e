/*
 * Watch face download task that carries its theme bean and runs on one static pool shared by every
 * instance. start resets the cancel flag and state, submits the task and reports whether the pool
 * newly queued it. cancel sets the flag and pulls the task from the pool.
 */
package com.cylalia.fantasy.app.download;

import com.cylalia.fantasy.app.bean.ThemeList;
import com.cylalia.fantasy.app.download.model.DownloadInfo;
import com.cylalia.fantasy.app.threadpool.BaseThreadPool;
import com.cylalia.fantasy.app.threadpool.ThreadPoolFactory;
import com.cylalia.fantasy.app.threadpool.ThreadPoolOptions;

import java.io.Serializable;

public class DownloadWatchFaceTaskBean extends DownloadBaseTaskBean implements Serializable {

	protected static final BaseThreadPool mThreadPool;

	static {
		// Options are set once at class load: size 1, FIFO order, and failed tasks not replayed.
		ThreadPoolOptions threadPoolOptions = new ThreadPoolOptions();
		threadPoolOptions.setPriority(Thread.NORM_PRIORITY + 1);
		threadPoolOptions.setSize(1);
		threadPoolOptions.setKeep(0);
		threadPoolOptions.setWaitPeriod(1000);
		threadPoolOptions.setReplayFailTask(false);
		threadPoolOptions.setExecutionOrder(ThreadPoolOptions.ExecutionOrder.FIFO);
		mThreadPool = ThreadPoolFactory.create(threadPoolOptions);
	}

	public static BaseThreadPool getThreadpool() {
		return mThreadPool;
	}

	private ThemeList.Info themeInfo;

	public DownloadWatchFaceTaskBean(String uri, String path,
									 DownloadInfo downloadInfo, DownloadListener downloadListener, ThemeList.Info themeInfo) {
		super(uri, path, downloadInfo, downloadListener);

        this.themeInfo = themeInfo;
	}

	public ThemeList.Info getBean() {
		return themeInfo;
	}

	public synchronized boolean start() {
		isCancel = false;
		this.info.setState(DownloadInfo.DownloadState.TOSTART);
		downloadSpeed = 0;
		int res = mThreadPool.addNewTask(this);
		// When the pool returns TASK_RUNNING the state becomes STARTED, and false tells the caller
		// not to track it again; waiting also returns false.
		if (res == BaseThreadPool.TASK_RUNNING) {
			this.info.setState(DownloadInfo.DownloadState.STARTED);
			return false;
		} else if (res == BaseThreadPool.TASK_WAITING) {
			return false;
		} else if (res == BaseThreadPool.TASK_ADDED) {
			return true;
		}
		return false;
	}

	@Override
	public void cancel() {
		isCancel = true;
		if (mThreadPool != null) {
			mThreadPool.removeTask(this);
		}
	}

}
