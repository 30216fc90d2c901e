/*
 * Runs one download in two steps through run(). onPreExcute lets the listener veto the task, stops
 * if it is already cancelled, creates the target's parent folders and marks the info STARTED. Only
 * when it returns true does the subclass's onDownloading do the transfer. The task shares uri,
 * path, info and listener with subclasses, and file is set only in onPreExcute, so onDownloading
 * depends on that step having run first.
 */
package com.cylalia.fantasy.app.download.task;

import com.cylalia.fantasy.app.download.DownloadListener;
import com.cylalia.fantasy.app.download.model.DownloadInfo;
import com.cylalia.fantasy.app.download.model.DownloadInfo.DownloadState;
import com.cylalia.fantasy.app.threadpool.BaseTask;

import java.io.File;

/**
 *@功能描述：抽象类，可由其扩展实现各种不同的下载方式，实现下载核心业务逻辑类
 */
public abstract class DownloadTask extends DownloadBaseTask {
	protected String uri;
	protected String path;
	
	protected int downloadSpeed; //byte
	
	protected DownloadInfo info;
	protected DownloadListener<DownloadTask> listener;
	
	/**
	 * Null until onPreExcute builds it from path.
	 */
	protected File file;
	protected String url;
	
	protected DownloadTask(String uri,String path,DownloadInfo info, DownloadListener<DownloadTask> listener) {
		this.uri = uri;
		this.path = path;
		this.info = info;
		this.listener = listener;
	}
	
	/**
	 * Always returns BaseTask.SUCCESS, whether preparation stopped the task or not. The outcome is
	 * reported through the listener and the info state.
	 */
	public int run(){
		if (onPreExcute()) {
			onDownloading();
		}
		return BaseTask.SUCCESS;
	}
	
	/**准备下载
	 * @return true-准备下载完毕,false-准备下载异常
	 */
	protected boolean onPreExcute(){
		// A false from preDownload ends the task before any folder is created or any state is
		// changed.
		if (listener != null) {
			if (!listener.preDownload(this)) {
				return false;
			}
		}
		
		if (isCancelled()) {
			return false;
		}
		
		file = new File(path);
		// The parent folder must exist before onDownloading opens the file for writing.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		// The state is set before startDownload, so the listener already sees STARTED.
		info.setState(DownloadState.STARTED);
		if (listener != null) {
			listener.startDownload(this);
		}
		return true;
	}
	
	/**下载中*/
	public abstract void onDownloading();


	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public int getDownloadSpeed() {
		return downloadSpeed;
	}

	public void setDownloadSpeed(int downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
	}

	public DownloadInfo getInfo() {
		return info;
	}

	public void setInfo(DownloadInfo info) {
		this.info = info;
	}

	public DownloadListener<DownloadTask> getListener() {
		return listener;
	}

	public void setListener(DownloadListener<DownloadTask> listener) {
		this.listener = listener;
	}
	
}
