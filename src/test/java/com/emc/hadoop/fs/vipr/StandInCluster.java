package com.emc.hadoop.fs.vipr;

import com.emc.vipr.hdfs.stub.DataNodeServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.util.ToolRunner;

/** Test helper: the stand-in server on free loopback ports and a configuration for installation "site". */
final class StandInCluster {
    /**
     * 1L << 30 = 1073741824, given to the server as its capacity.
     */
    static final long CAPACITY = 1L << 30;
    static final String BUCKET_URI = "viprfs://bkt.ns.site/";

    final DataNodeServer server;
    final Configuration conf;

    StandInCluster(int ports) throws Exception {
        // The array length sets how many ports the server opens. The port numbers actually used
        // are read back from server.ports().
        server = new DataNodeServer(CAPACITY, new int[ports]);
        conf = new Configuration();
        conf.set("fs.viprfs.impl", ViPRFileSystem.class.getName());
        conf.set("fs.AbstractFileSystem.viprfs.impl", ViPRAbstractFileSystem.class.getName());
        conf.set("fs.vipr.installations", "site");
        StringBuilder hosts = new StringBuilder();
        for (int port : server.ports()) {
            hosts.append(hosts.length() == 0 ? "" : ",").append("127.0.0.1:").append(port);
        }
        conf.set("fs.vipr.installation.site.hosts", hosts.toString());
        conf.set("fs.vipr.installation.site.resolution", "FIXED");
    }

    FileSystem fileSystem(String uri) throws Exception {
        return FileSystem.newInstance(URI.create(uri), conf);
    }

    /** Runs `hadoop fs` in-process and gives what it printed, and on failure its errors and exit code. */
    String shell(String... args) throws Exception {
        // System.out and System.err are process-wide, so both are swapped for buffers while
        // FsShell runs and restored in finally, even if it throws. Anything else the JVM prints
        // meanwhile also lands in the buffers.
        PrintStream saved = System.out;
        PrintStream savedErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            int code = ToolRunner.run(new FsShell(conf), args);
            // Exit code 0 gives only the printed text. Any other code appends the errors and then
            // "exit N", for example exit 1 after a refused cat.
            return out.toString("UTF-8") + (code == 0 ? "" : err.toString("UTF-8") + "exit " + code);
        } finally {
            System.setOut(saved);
            System.setErr(savedErr);
        }
    }
}
