package com.emc.vipr.hdfs.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Helper for dealing with files.
 */
public final class FileHelper {

    /**
     * Make directory if it doesn't already exist.
     */
    public final static void mkdirsNoFail(String path) {
        Validate.isNotNullOrEmpty(path, "path");
        // An existing directory returns at once. This check matters because File.mkdirs reports
        // false when nothing was created.
        if (isDirectory(path)) return;
        boolean created = mkdirs(path);
        // Another thread or process may have made it in the meantime.
        if (!created && !isDirectory(path)) {
            throw new RuntimeException("Failed to create directory for " + path);
        }
    }

    /**
     * Make directory.
     */
    public final static boolean mkdirs(String path) {
        Validate.isNotNullOrEmpty(path, "path");
        File dir = new File(path);
        // Returns false when the directory already exists or could not be made. Parent directories
        // may have been created even when the result is false.
        return dir.mkdirs();
    }

    /**
     * Convert to canonical path.
     */
    public final static String canonize(String path) {
        try {
            File file = new File(path);
            // Resolves "." and ".." segments, and symbolic links where the platform supports them.
            // An IOException is rethrown unchecked.
            file = file.getCanonicalFile();
            return file.getPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * String concatenate path.
     */
    public final static String join(String path, String path2) {
        File dir = new File(path, path2);
        return dir.getPath();
    }

    /**
     * String concatenate path.
     */
    public final static String join(String path, String path2, String path3) {
        return join(join(path, path2), path3);
    }

    /**
     * Parent path.
     */
    public final static String parent(String path) {
        // Null or empty input is returned unchanged. A single name with no separator gives null.
        if (path == null || path.isEmpty()) return path;
        File dir = new File(path);
        return dir.getParent();
    }

    /**
     * Path without its first component.
     */
    public final static String child(String path) {
        if (path == null || path.isEmpty()) return path;
        // Drops the first component and keeps the leading slash. For example, "/a/b/c" gives
        // "/b/c", "a/b" gives "/b", and "/a" gives "/".
        int offset = path.startsWith("/") ? 1 : 0;
        int next = path.indexOf("/", offset);
        if (next == -1) {
            return "/";
        } else {
            return path.substring(next);
        }
    }

    /**
     * Determine if exists.
     */
    public final static boolean exists(String path) {
        Validate.isNotNullOrEmpty(path, "path");
        File dir = new File(path);
        return dir.exists();
    }

    /**
     * Determine if path is absolute path.
     */
    public final static boolean isAbsolute(String path) {
        Validate.isNotNullOrEmpty(path, "path");
        File dir = new File(path);
        return dir.isAbsolute();
    }

    /**
     * Determine path is directory.
     */
    public final static boolean isDirectory(String path) {
        Validate.isNotNullOrEmpty(path, "path");
        File dir = new File(path);
        return dir.isDirectory();
    }

    /**
     * Determine if path is file.
     */
    public final static boolean isFile(String path) {
        Validate.isNotNullOrEmpty(path, "path");
        File dir = new File(path);
        return dir.isFile();
    }

    /**
     * Truncate file.
     */
    public final static void truncate(String path, long length) throws IOException {
        // Mode "rw" creates the file if it is missing. setLength can also extend the file, and the
        // handle is closed even when that fails.
        RandomAccessFile f = new RandomAccessFile(path, "rw");
        try {
            f.setLength(length);
        } finally {
            f.close();
        }
    }

    /**
     * Delete file.
     */
    public final static boolean delete(String path) {
        Validate.isNotNullOrEmpty(path, "path");
        File dir = new File(path);
        return delete(dir);
    }

    /**
     * Delete file.
     */
    public static final boolean delete(File path) {
        Validate.isNotNull(path, "path");
        // Directory contents are deleted depth-first. The first failure returns false and leaves
        // everything not yet reached in place.
        if (path.isDirectory()) {
            // listFiles() returns null when the directory cannot be read
            File[] files = path.listFiles();
            if (files != null) {
                for (File file : files) {
                    boolean ok = delete(file);
                    if (!ok) return false;
                }
            }
        }
        // Returns false for a path that does not exist.
        return path.delete();
    }
}
