package com.emc.hadoop.fs.vipr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.hadoop.net.vipr.InstallationHandler;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DYNAMIC resolution: the server list, its cache file and its time to live. InstallationHandler
 * fixes the cache directory once per JVM, so this class runs in a JVM of its own.
 */
public class InstallationDynamicTest {

    private static StandInCluster cluster;
    private static File cacheDirectory;
    /**
     * Ports of the two live nodes; the server's list is expected to name exactly these two.
     */
    private static int first;
    private static int second;
    /**
     * Stopped in start, so an installation configured with only this port works only when a cache
     * file supplies a live node.
     */
    private static int dead;

    @BeforeClass
    public static void start() throws Exception {
        cluster = new StandInCluster(3);
        first = cluster.server.ports()[0];
        second = cluster.server.ports()[1];
        dead = cluster.server.ports()[2];
        cluster.server.stopPort(dead);
        // A new directory name each run, so files left by an earlier run are never read as cached
        // lists.
        cacheDirectory = new File("target/installation-cache-" + System.nanoTime()).getAbsoluteFile();
        cluster.conf.set("fs.vipr.installations.cache.directory", cacheDirectory.getPath());
    }

    @AfterClass
    public static void stop() throws Exception {
        cluster.server.close();
    }

    /**
     * Copies the cluster settings and declares one installation with a single configured host. The
     * site resolution key is removed, and no resolution is set for the new installation.
     */
    private static Configuration settings(String installation, int port) {
        Configuration conf = new Configuration(cluster.conf);
        conf.set("fs.vipr.installations", installation);
        conf.set("fs.vipr.installation." + installation + ".hosts", "127.0.0.1:" + port);
        conf.unset("fs.vipr.installation.site.resolution");
        return conf;
    }

    private static void touch(Configuration conf, String installation) throws Exception {
        FileSystem fs = FileSystem.newInstance(URI.create("viprfs://bkt.ns." + installation + "/"), conf);
        try {
            fs.mkdirs(new Path("/" + installation));
            assertTrue(fs.exists(new Path("/" + installation)));
        } finally {
            fs.close();
        }
    }

    private static String nodes(int... ports) {
        StringBuilder sb = new StringBuilder();
        for (int port : ports) {
            sb.append("head=127.0.0.1:localhost:").append(port).append('\n');
        }
        return sb.toString();
    }

    /**
     * Reads an installation's whole cache file as UTF-8; Files.readAllBytes throws if the file
     * does not exist.
     */
    private static String cacheFile(String installation) throws Exception {
        return new String(Files.readAllBytes(new File(cacheDirectory, installation).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theServerListIsAskedForCachedAndCleared() throws Exception {
        Configuration conf = settings("dyn", first);
        touch(conf, "dyn");
        // The only configured host is first, yet the file lists both live ports and not the
        // stopped one, so it holds the server's answer.
        assertEquals(nodes(first, second), cacheFile("dyn"));
        // Four more clients run on the same settings. The count of requests served by second,
        // which was never configured, must grow, so requests reach nodes known only from the list.
        int before = cluster.server.served(second);
        for (int i = 0; i < 4; i++) {
            touch(conf, "dyn");
        }
        assertTrue("the listed node that was not configured is used", cluster.server.served(second) > before);
        InstallationHandler.clearCache(conf, "dyn");
        assertFalse(new File(cacheDirectory, "dyn").exists());
    }

    @Test
    public void aFreshCacheFileIsUsedAndAnExpiredOneRenewed() throws Exception {
        // Only the cache file names a live node: the configured host is down.
        cacheDirectory.mkdirs();
        // The directory is made here because this test cannot rely on another having run first.
        // The configured host for cached is the stopped port, so touch succeeds only if this file
        // is read.
        Files.write(new File(cacheDirectory, "cached").toPath(), nodes(second).getBytes(StandardCharsets.UTF_8));
        touch(settings("cached", dead), "cached");
        // A fresh file is used as it is and not rewritten.
        assertEquals(nodes(second), cacheFile("cached"));

        // Past its time to live the file is replaced by the server's list.
        File expired = new File(cacheDirectory, "short");
        Files.write(expired.toPath(), nodes(dead).getBytes(StandardCharsets.UTF_8));
        // The modification time is 60000 ms in the past and the time to live set below is 1000 ms;
        // since 60000 > 1000, the file counts as expired.
        expired.setLastModified(System.currentTimeMillis() - 60000);
        Configuration conf = settings("short", first);
        conf.setLong("fs.vipr.installation.short.resolution.dynamic.time_to_live_ms", 1000);
        touch(conf, "short");
        // The list is renewed from the live configured host, and the stopped port named in the old
        // file is gone.
        assertEquals(nodes(first, second), cacheFile("short"));
    }

    @Test
    public void aFileStatKeepsTheServerList() throws Exception {
        // Only the cache file names a live node; a file's status, with its block locations, must not drop it.
        cacheDirectory.mkdirs();
        Files.write(new File(cacheDirectory, "stat").toPath(), nodes(second).getBytes(StandardCharsets.UTF_8));
        FileSystem fs = FileSystem.newInstance(URI.create("viprfs://bkt.ns.stat/"), settings("stat", dead));
        try {
            Path file = new Path("/stat/f");
            FSDataOutputStream out = fs.create(file);
            out.write(7);
            out.close();
            // One byte at offset 0 gives one block, whose only name must be the cached live node.
            // Reading the byte back then shows the client still reaches that node after the status
            // call.
            BlockLocation[] blocks = fs.getFileBlockLocations(fs.getFileStatus(file), 0, 1);
            assertArrayEquals(new String[] {"127.0.0.1:" + second}, blocks[0].getNames());
            assertEquals(7, fs.open(file).read());
        } finally {
            fs.close();
        }
    }
}
