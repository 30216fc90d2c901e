/*
 * Writes files and folders into one zip archive. zipFiles opens the stream, and the recursive
 * zipFile walks each folder depth-first, carrying the entry path built so far.
 */
package com.cylalia.fantasy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Packs the files into one zip. A folder is stored with its own name as the entry prefix, e.g.
     * folder "abc" holding "bg.jpg" gives the entry "abc/bg.jpg".
     */
    public static void zipFiles(Collection<File> files, File zipFile) throws IOException {
        // The archive is closed in finally, so a failure on one file still closes the stream and
        // leaves a partial archive.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (File file : files) {
                zipFile(file, out, "");
            }
        } finally {
            out.close();
        }
    }

    private static void zipFile(File file, ZipOutputStream out, String parent) throws IOException {
        // parent is "" at the top level and ends in "/" below it, so names chain as "abc/" +
        // "bg.jpg".
        String name = parent + file.getName();
        if (file.isDirectory()) {
            // The trailing slash marks a folder entry, which holds no data, so it is closed at
            // once; an empty folder still appears in the archive.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            // listFiles gives null when the folder can't be read; the folder entry is then kept
            // without children.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    zipFile(child, out, name + "/");
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        out.closeEntry();
    }
}
