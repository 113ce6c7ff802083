package com.emc.hadoop.fs.vipr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** FIXED resolution and block hosts, with the stand-in server's two ports as two nodes (a JVM of its own). */
public class InstallationFixedTest {

    private static StandInCluster cluster;
    private static FileSystem fs;

    @BeforeClass
    public static void start() throws Exception {
        cluster = new StandInCluster(2);
        fs = cluster.fileSystem(StandInCluster.BUCKET_URI);
    }

    @AfterClass
    public static void stop() throws Exception {
        fs.close();
        cluster.server.close();
    }

    @Test
    public void requestsGoRoundTheConfiguredHosts() throws Exception {
        int[] ports = cluster.server.ports();
        for (int i = 0; i < 10; i++) {
            fs.mkdirs(new Path("/fixed/" + i));
        }
        assertEquals(10, fs.listStatus(new Path("/fixed")).length);
        // Ten mkdirs and a listing go to two hosts. Requiring at least four on each allows an
        // uneven split.
        assertTrue(cluster.server.served(ports[0]) >= 4);
        assertTrue(cluster.server.served(ports[1]) >= 4);
    }

    @Test
    public void blocksListAllNodesOfTheInstallation() throws Exception {
        Path file = new Path("/blocks/f");
        // Block size 1024, and 1500 bytes are written.
        FSDataOutputStream out = fs.create(file, true, 4096, (short) 1, 1024);
        out.write(new byte[1500]);
        out.close();
        int[] ports = cluster.server.ports();
        BlockLocation[] blocks = fs.getFileBlockLocations(file, 0, 1500);
        // 1500 bytes in 1024-byte blocks give one full block of 1024 bytes and one of 476, so two
        // blocks.
        assertEquals(2, blocks.length);
        for (BlockLocation block : blocks) {
            assertArrayEquals(new String[] {"127.0.0.1:" + ports[0], "127.0.0.1:" + ports[1]}, block.getNames());
            assertArrayEquals(new String[] {"localhost", "localhost"}, block.getHosts());
        }
    }
}
