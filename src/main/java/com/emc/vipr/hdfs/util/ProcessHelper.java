package com.emc.vipr.hdfs.util;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

/**
 * Information about the current process.
 */
public final class ProcessHelper {

    private static final int _pid;
    private static final String _host;

    static {
        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        String name = rt.getName(); // some integer 'pid' '@' then some string for 'computer name'

        // For example, 1234@node1 gives pid 1234 and host node1. A name without this form makes
        // the static initializer throw, and the class becomes unusable.
        String[] parts = name.split("@");

        // Pull the pid
        _pid = Integer.parseInt(parts[0]);

        // Use local host
        _host = parts[1];
    }

    // Get the process id.
    public final static int pid() {
        return _pid;
    }

    // Get the current working directory.
    public final static String cwd() {
        // This is read from the system property on every call, so a change to user.dir is seen.
        return System.getProperty("user.dir");
    }

    // Get the hostname.
    public final static String host() {
        return _host;
    }
}
