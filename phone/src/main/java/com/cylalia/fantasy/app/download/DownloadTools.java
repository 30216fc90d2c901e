/*
 * Storage helpers for downloads: getSDcardRootPath picks the storage root, and every size or rate
 * query runs StatFs on that root, returning null or 0 when no writable root exists. Task ids are
 * the MD5 of the download URL.
 */
package com.cylalia.fantasy.app.download;

import android.content.Context;
import android.os.StatFs;
import android.text.format.Formatter;

import com.cylalia.fantasy.util.FantasyTools;
import com.cylalia.fantasy.util.MD5;

import java.io.File;

public class DownloadTools {

	public static String getTaskIdByUrl(String url) {
		return MD5.toMd5(url);
	}
	public static boolean canDownload(boolean mustHasSdcard) {
		// The result rests only on whether ExternalStorageTool set a main storage path; otherwise
		// it returns true.
		if (ExternalStorageTool.MainExternalStoragePath == null) {
			return false;
		}

		long SdcardRest = getSDAvailableSizeLong();

		return true;// 普通检查
	}

	public static String getSDcardRootPath() {
		File internalSdcard = FantasyTools.getSdcardDir();
		File externalSdcard = FantasyTools.getExternalSdcard();
		// A writable external card wins over the internal one, and when neither is writable the
		// result is null.
		if (externalSdcard != null && externalSdcard.canWrite()) {
			return externalSdcard.getPath();
		} else if (internalSdcard != null && internalSdcard.canWrite()) {
			return internalSdcard.getPath();
		}
		return null;
	}

	public static String getSDTotalSize(Context context) {
		String sdRoot = getSDcardRootPath();
		if (sdRoot == null) {
			return null;
		}

		File path = new File(sdRoot);
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		// Formatter turns the byte total into a readable, locale-aware string.
		return Formatter.formatFileSize(context, blockSize * totalBlocks);
	}

	public static long getSDTotalSizeLong() {
		String sdRoot = getSDcardRootPath();
		if (sdRoot == null) {
			return 0;
		}

		File path = new File(sdRoot);
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		// Bytes are converted to KB, so 4096-byte blocks times 1000 blocks gives 4000.
		return blockSize * totalBlocks / 1024;
	}

	public static String getSDAvailableSize(Context context) {
		String sdRoot = getSDcardRootPath();
		if (sdRoot == null) {
			return null;
		}

		File path = new File(sdRoot);
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return Formatter.formatFileSize(context, blockSize * availableBlocks);
	}

	public static long getSDAvailableSizeLong() {
		String sdRoot = getSDcardRootPath();
		if (sdRoot == null) {
			return 0;
		}

		File path = new File(sdRoot);
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return blockSize * availableBlocks / 1024;
	}

	public static int getSDAvailableRate() {
		String sdRoot = getSDcardRootPath();
		if (sdRoot == null) {
			return 0;
		}

		File path = new File(sdRoot);
		StatFs stat = new StatFs(path.getPath());

		int totalBlocks = stat.getBlockCount();
		int availableBlocks = stat.getAvailableBlocks();
		// A filesystem reporting zero blocks would divide by zero, so it reports 0 instead.
		if (totalBlocks == 0) {
			return 0;
		}
		// The 100L makes the multiply long so a large block count cannot overflow int; 250 free
		// blocks of 1000 gives 25.
		return (int) (availableBlocks * 100L / totalBlocks);
	}

	public static String formatFileSize(Context context, long fileSize) {
		try {
			return Formatter.formatFileSize(context, fileSize);
		} catch (Exception e) {
			e.printStackTrace();
			// The fallback shows whole megabytes, truncated, so 5,500,000 bytes gives 5MB.
			return (fileSize / (1024 * 1024)) + "MB";
		}
	}
}
