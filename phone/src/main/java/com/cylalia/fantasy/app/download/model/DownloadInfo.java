package com.cylalia.fantasy.app.download.model;

import java.io.Serializable;

/**
 *@功能描述：下载信息
 */
public class DownloadInfo implements Serializable {
	protected String taskId;
	protected long createTime;
	protected long startTime;
	protected long usedTime;	// 下载任务运行时间
	protected long downloaded;
	/**
	 * The downloader sets this to the bytes already on disk plus the response length, or to a
	 * negative value when the server sends no length.
	 */
	protected long total;
	/**
	 * Instances built with the one-argument constructor start as TOSTART.
	 */
	protected DownloadState state = DownloadState.TOSTART;
	
	public DownloadInfo(String taskId) {
		this.taskId = taskId;
	}
	
	public DownloadInfo(String taskId, long createTime, long startTime, long usedTime, long downloaded, long total,
			DownloadState state) {
		this.taskId = taskId;
		this.createTime = createTime;
		this.startTime = startTime;
		this.usedTime = usedTime;
		this.downloaded = downloaded;
		this.total = total;
		this.state = state;
	}

	public String getTaskId() {
		return taskId;
	}
	
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	
	public long getTotal() {
		return total;
	}
	
	public void setTotal(long total) {
		this.total = total;
	}

	public long getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(long downloaded) {
		this.downloaded = downloaded;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUsedTime() {
		return usedTime;
	}

	public void setUsedTime(long usedTime) {
		this.usedTime = usedTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public DownloadState getState() {
		return state;
	}

	public void setState(DownloadState state) {
		this.state = state;
	}

	public static final class ERRORSTATE {
		
		/**下载文件不存在*/
		public static final int FILE_NOT_FOUND = 1;
		
		/**IO错误*/
		public static final int IO_EXCEPTION = 2;
		
		/**url格式错误*/
		public static final int MalformedURLException = 3;
		
		/**网络不可用*/
		public static final int NET_NOT_AVAILABLE = 4;
	
		public static final int OTHER = 0;
	}
	
	public enum DownloadState{
		TOSTART(0),STARTED(1),PAUSED(2),FINISHED(3),ERROR(4);
		protected int state;
		DownloadState(int state){
			this.state = state;
		}
		
		public int toInt(){
			return this.state;
		}
		
		/**
		 * Each constant's own code maps back to it, while 0 and any code outside 1 to 4, negatives
		 * included, give TOSTART.
		 */
		public static DownloadState toDownloadState(int state){
			switch (state) {
			case 1:
				return STARTED;
			case 2:
				return PAUSED;
			case 3:
				return FINISHED;
			case 4:
				return ERROR;
			case 0:
			default:
				return TOSTART;
			}
		}
	}
}
