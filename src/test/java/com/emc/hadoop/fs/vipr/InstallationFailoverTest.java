package com.emc.hadoop.fs.vipr;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Failover to the next head, and the installation settings that are refused (a JVM of its own). */
public class InstallationFailoverTest {

    private static StandInCluster cluster;
    private static int dead;
    private static int live;

    @BeforeClass
    public static void start() throws Exception {
        cluster = new StandInCluster(2);
        dead = cluster.server.ports()[0];
        live = cluster.server.ports()[1];
        cluster.server.stopPort(dead);
    }

    @AfterClass
    public static void stop() throws Exception {
        cluster.server.close();
    }

    private static FileSystem open(String installation, String hosts, String resolution) throws Exception {
        Configuration conf = new Configuration(cluster.conf);
        conf.set("fs.vipr.installations", installation);
        conf.set("fs.vipr.installation." + installation + ".hosts", hosts);
        conf.set("fs.vipr.installation." + installation + ".resolution", resolution);
        return FileSystem.newInstance(URI.create("viprfs://bkt.ns." + installation + "/"), conf);
    }

    @Test
    public void aRefusedHeadIsRetriedOnTheNext() throws Exception {
        // The stopped port is listed first, so each of the six mkdirs has to move on to the live
        // port. The lower-case value fixed is expected to be accepted.
        FileSystem fs = open("failover", "127.0.0.1:" + dead + ",127.0.0.1:" + live, "fixed");
        for (int i = 0; i < 6; i++) {
            assertTrue(fs.mkdirs(new Path("/failover/" + i)));
        }
        fs.close();

        // The only host is the stopped port, so no head can take the request.
        FileSystem none = open("down", "127.0.0.1:" + dead, "fixed");
        try {
            none.exists(new Path("/"));
            fail("every head is down");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("Failed to create socket"));
        }
    }

    @Test
    public void refusedInstallationSettings() throws Exception {
        try {
            // The exception may come from newInstance or from exists, and both calls are inside
            // the try.
            open("badres", "127.0.0.1:" + live, "sometimes").exists(new Path("/"));
            fail("an invalid resolution");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // This entry has three colon-separated parts, whereas a hosts entry takes the form
            // address:port.
            open("badhosts", "127.0.0.1:1:2", "fixed").exists(new Path("/"));
            fail("a malformed hosts entry");
        } catch (ConfigurationException expected) {
        }
    }
}
