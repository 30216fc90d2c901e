/*
 * Downloads uri to path over HTTP and resumes from what is already on disk. Each pass of the loop
 * in onDownloading opens the file, seeks to its length and sends a GET with a Range header from
 * that offset. A 302 reply changes realUri, a 416 reply switches to a full request, and a matching
 * 200 or 206 body is appended while info and downloadSpeed are updated. The listener gets
 * updateProgress once per updateInterval. Failed passes are counted and retried until the count
 * reaches five or the task is cancelled. At the end the listener gets finishDownload if
 * checkDowloaded accepts the file, and errorDownload otherwise.
 */
package com.cylalia.fantasy.app.download.task;

import android.net.Uri;
import android.text.TextUtils;

import com.cylalia.fantasy.app.download.DownloadListener;
import com.cylalia.fantasy.app.download.model.DownloadInfo;
import com.cylalia.fantasy.app.download.model.DownloadInfo.DownloadState;
import com.cylalia.fantasy.util.DebugLog;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 *@功能描述：DownloadTaskImpl
 */
public abstract class DownloadTaskImpl extends DownloadTask {

	/**
	 * The URL actually requested. It starts as uri and is replaced on each 302, so later retries
	 * and resumes go straight to the redirect target.
	 */
	protected String realUri;

	public DownloadTaskImpl(String uri, String path, DownloadInfo info, DownloadListener<DownloadTask> listener) {
		super(uri, path, info, listener);
		realUri = uri;
		log("new DownloadTaskImpl url = " + uri);
	}
	
	private static final String TAG = "DownloadTaskImpl";

	/**
	 * Milliseconds between progress callbacks, and also the period that downloadSpeed is measured
	 * over.
	 */
	private int updateInterval = 1000;

	public int getUpdateInterval() {
		return updateInterval;
	}
	
	public void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
	}
	
	@Override
	public void onDownloading() {
		// Returns without any network work or listener callback, and usedTime is left unchanged.
		if (info.getState() == DownloadState.FINISHED) {
			log("文件已下载！！");
			return;
		}
		log("onDownloading url = " + realUri + ", taskId = " + info.getTaskId());
		boolean finish = false;
		long startTime = System.currentTimeMillis();
		HttpGet request = null;
		HttpResponse response = null;
		HttpClient httpClient = null;
		InputStream is = null;
		RandomAccessFile raf = null;
		// Counts failed passes in a row. Branches that should not count as failures decrement it
		// first, because the catch increments it.
		int rangeErrorCount = 0;
		// Set after a 416 so that the next pass sends no Range and compares the full length with
		// the local file.
		boolean reSet = false; // need re set
		while (!finish && !isCancelled()) {
			try {
				
				// After cancel() the task still ends with errorDownload below, because finish
				// stays false.
				if (rangeErrorCount >= 5) {
					// too many failed attempts, give up
					log("range error count exceed 5, will cancel.");
					cancel();
					break;
				}
				// The resume offset is the file's current length, so bytes written by earlier
				// passes are not requested again.
				long startByte = file.length();

				raf = new RandomAccessFile(file, "rw");
				raf.seek(startByte);
				httpClient = PoolingClientConnectionManager.get();

				request = new HttpGet(realUri);
				// A Range header is sent only when data exists and no reset is pending; for
				// example, 1000 bytes on disk give "bytes=1000-".
				boolean isRange = startByte > 0 && !reSet ;
				if (isRange) {
					request.addHeader("Range", "bytes=" + startByte + "-");
				}
				log("---taskId:" + info.getTaskId() + ",Range---startByte:" + startByte + "---Name:" + file.getName()
						+ "---url:" + realUri + ", isRange:" + isRange);
				response = httpClient.execute(request);

				int statusCode = response.getStatusLine().getStatusCode();
				
				// 302重定向
				log("statusCode == " + statusCode);
				// Takes the first non-empty Location and keeps its protocol, host, port, path and
				// query. Each path segment is decoded and URL-encoded again and "+" becomes "%20",
				// so "/a b/c" and "/a%20b/c" both turn into "/a%20b/c". The decrement cancels out
				// the catch's increment.
				if (statusCode == 302) {
					request.abort();
					Header[] headers = response.getHeaders("Location");
					String location = null;
					for (Header header : headers) {
						location = header.getValue();
						if (!TextUtils.isEmpty(location)) {
							break;
						}
					}
					// A null or malformed location makes new URL throw, and the catch counts that
					// as a normal failure.
					URL u = new URL(location);
					String host = u.getAuthority();
					String[] segments = u.getPath().split("/");
					StringBuffer realUrl = new StringBuffer();
					realUrl.append(u.getProtocol());
					realUrl.append("://");
					realUrl.append(host);
					for (String segment : segments) {
						if (TextUtils.isEmpty(segment)) {
							continue;
						}
						realUrl.append("/");
						realUrl.append(URLEncoder.encode(Uri.decode(segment)));
					}
					realUri = realUrl.toString().replace("+", "%20") + (u.getQuery() == null ? "" : "?" + u.getQuery());
					rangeErrorCount--;
					throw new Exception();
				}

				// The server refused the offset, so the loop retries at once without Range. The
				// continue skips the catch, so this lowers the count instead of leaving it
				// unchanged.
				if (statusCode == 416) {
					reSet = true;
					rangeErrorCount--;
					continue;
				}

				// Any other pairing, such as a 200 to a ranged request, is thrown to the catch and
				// retried.
				if ((statusCode == 206 && isRange) || (statusCode == 200 && !isRange)) {
					final HttpEntity entity = response.getEntity();
					long len = entity.getContentLength();
					// If the lengths match, the file counts as complete. If not, the file is
					// deleted and the next pass downloads it from zero.
					if (reSet) {
						// 全量请求的长度与本地文件一致，视为已下载完
						if (len == startByte) {
							finish = true;
							info.setTotal(len);
							log("直接完成下载");
							break;
						}
						log("对不上，删了重新下");
						file.delete();
						rangeErrorCount--;
						reSet = false;
						throw new Exception();
					}
					info.setDownloaded(startByte);
					// For example, 1000 bytes on disk plus a Content-Length of 4000 gives a total
					// of 5000. An unknown length leaves the total at -1.
					info.setTotal(len < 0 ? len : len + startByte);

					log(Thread.currentThread().getId() + "---taskId:" + info.getTaskId() + "---raf.getFilePointer after seek:" + raf.getFilePointer()
							+ "---Total:" + info.getTotal());
					// If the offset already reaches a known total, the download finishes without
					// reading the body.
					if (startByte >= info.getTotal() && info.getTotal() > 0) {
						finish = true;
						break;
					}
					int readlength;
					byte[] buf = new byte[1024];
					long timelast = System.currentTimeMillis(),timenow;
					int readedInInterval=0;
					is = entity.getContent();
					while ((readlength = is.read(buf)) != -1 && !isCancelled()) {
						raf.write(buf, 0, readlength);
						info.setDownloaded(info.getDownloaded() + readlength);
						timenow=System.currentTimeMillis();
						readedInInterval+=readlength;
						if(timenow>timelast+updateInterval){
							// For example, 50000 bytes over 1250 ms with an interval of 1000 give
							// 40000 bytes per interval. The long cast keeps the product from
							// overflowing an int.
							setDownloadSpeed((int)((long) readedInInterval*updateInterval/(timenow-timelast)));
							if (listener != null) {
								listener.updateProgress(this);
							}	
							timelast=timenow;
							readedInInterval=0;
						}
						// Any read resets the count, so only failures in a row lead to
						// cancellation.
						rangeErrorCount = 0;
					}
					// The end of the stream counts as finished unless the task was cancelled;
					// downloaded is not compared with total.
					finish = !isCancelled();
				} else {
					throw new Exception();
				}

			} catch (Exception e) {
				// A cancelled task stops without counting a failure.
				if (isCancelled()) {
					break;
				}
				rangeErrorCount++;
				log("重试 rangeErrorCount:" + rangeErrorCount);
				log("FileDownloadr Exception:" + e.getClass().getSimpleName() + "---" + info.getTaskId());
				continue;
			}finally{
				// Runs after every pass, including continue and break. Cleanup errors are
				// swallowed so they cannot end the loop.
				try {
					if (request != null) {
						request.abort();
					}
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
					if (raf != null) {
						raf.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
				}
			}
			
		}
		
		// The outcome is reported and usedTime is added only when a listener is set.
		if (listener != null) {
			info.setUsedTime(info.getUsedTime() + System.currentTimeMillis() - startTime);
			if (finish) { //下载完了
				log("download finish,check download file---");
				if (checkDowloaded()) {
					info.setState(DownloadState.FINISHED);
					listener.finishDownload(this);
					log("download finish,check download file---return true");
				} else {
					file.delete();
					info.setState(DownloadState.ERROR);
					listener.errorDownload(this);
					log("download finish,check download file---return false,delate file");
				}
			} else {
				// This branch also covers cancellation, so a cancelled task ends in the ERROR
				// state through errorDownload.
				info.setState(DownloadState.ERROR);
				listener.errorDownload(this);
				log("download error----------");
			}
		}
		
		log("FileDownloader:isCancelled():" + isCancelled() + ",finish:" + finish);
		if (isCancelled()) {
			log("info.getDownloaded():" + info.getDownloaded() + ",info.getTotal():" + info.getTotal() + " cancelled ");
		} else {
			log("info.getDownloaded():" + info.getDownloaded() + ",info.getTotal():" + info.getTotal() + " successfully");
		}
	}

	public void log(String log) {
		DebugLog.v(TAG, log);
	}

	/**
	 * 子类可以重写此方法，来验证下载好的文件时候正确
	 * 
	 * @return true:下载好的文件是正确的，false:下载好的文件无效，会被删除
	 */
	protected boolean checkDowloaded() {
		// The default accepts every finished file.
		return true;
	}

}
