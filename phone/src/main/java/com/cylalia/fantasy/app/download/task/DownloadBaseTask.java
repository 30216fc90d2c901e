/*
 * Declares cancellation for download tasks, with a protected flag that subclasses can use to back
 * it.
 */
package com.cylalia.fantasy.app.download.task;

/**
 * <p>Detailed Description: 抽象下载任务类</p>
 */
public abstract class DownloadBaseTask {
	protected boolean isCancel = false;
	
	
	public abstract void cancel();
	
	public abstract boolean isCancelled();
	
}
