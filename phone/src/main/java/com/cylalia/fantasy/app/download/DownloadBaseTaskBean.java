/*
 * Base for downloadable tasks that run on the app's thread pool: it adds a cancel flag that
 * subclasses set and isCancelled reports, and orders tasks by creation time.
 */
package com.cylalia.fantasy.app.download;

import com.cylalia.fantasy.app.download.model.DownloadInfo;
import com.cylalia.fantasy.app.download.task.DownloadTaskImpl;
import com.cylalia.fantasy.app.threadpool.BaseTask;
import com.cylalia.fantasy.util.MD5;

import java.io.File;

public abstract class DownloadBaseTaskBean extends DownloadTaskImpl implements BaseTask {

	protected boolean isCancel = false;

	public DownloadBaseTaskBean(String uri, String path,
								DownloadInfo downloadInfo, DownloadListener downloadListener) {
		super(uri, path, downloadInfo, downloadListener);
	}

	@Override
	protected boolean checkDowloaded() {
		File file = new File(path);
		if (!file.exists()) {
			MD5.getMd5ByFile(file).equals(this.getInfo().getTaskId());
		}
		return true;
	}

	@Override
	public boolean isCancelled() {
		return isCancel;
	}

	// 比较该任务和另外一个任务的优先级
	@Override
	public int compareTo(BaseTask task) {
		// Earlier-created tasks sort first, so 1000 against 1500 gives -500. The argument must be
		// a DownloadBaseTaskBean or the cast fails.
		return (int) (getInfo().getCreateTime() - ((DownloadBaseTaskBean)task).getInfo().getCreateTime());
	}

}
