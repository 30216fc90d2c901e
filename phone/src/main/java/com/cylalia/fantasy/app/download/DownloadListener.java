package com.cylalia.fantasy.app.download;

import com.cylalia.fantasy.app.download.task.DownloadTask;

/**
 * 用于监听下载过程<br/>
 */
public interface DownloadListener<T extends DownloadTask> {

    // 预下载
    public boolean preDownload(T task);

    // 开始下载
    public void startDownload(T task);

    // 更新进度
    public void updateProgress(T task);

    // 下载完成
    public void finishDownload(T task);

    // 下载错误
    public void errorDownload(T task);

}
