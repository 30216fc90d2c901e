/*
 * Process-wide static download registries: one task recorded by the error handler, plus finished
 * and in-progress task maps keyed by id in insertion order.
 */
package com.cylalia.fantasy.app.download;

import java.util.LinkedHashMap;

public class DownloadStaticPool {

    public static DownloadWatchFaceTaskBean runningWatchFaceTask;

    public static LinkedHashMap<String, DownloadWatchFaceTaskBean> downloadedWatchFaceTasks = new LinkedHashMap<String, DownloadWatchFaceTaskBean>();

    public static LinkedHashMap<String, DownloadWatchFaceTaskBean> downloadingWatchFaceTasks = new LinkedHashMap<String, DownloadWatchFaceTaskBean>();

}
