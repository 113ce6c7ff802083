package com.emc.hadoop.fs.vipr;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** CURRENT_USER promotion and demotion of anonymous entries, and realm stripping, in a JVM of its own. */
public class IdentityTranslationTest {

    private static StandInCluster cluster;
    private static FileSystem fs;

    @BeforeClass
    public static void start() throws Exception {
        cluster = new StandInCluster(1);
        cluster.conf.set("fs.viprfs.auth.anonymous_translation", "CURRENT_USER");
        cluster.conf.set("fs.viprfs.auth.identity_translation", "FIXED_REALM");
        cluster.conf.set("fs.viprfs.auth.realm", "EXAMPLE.COM");
        fs = cluster.fileSystem(StandInCluster.BUCKET_URI);
    }

    @AfterClass
    public static void stop() throws Exception {
        fs.close();
        cluster.server.close();
    }

    @Test
    public void anonymousEntriesReadAsTheCurrentUser() throws Exception {
        Path file = new Path("/translated/f");
        fs.create(file, new FsPermission((short) 0640), true, 4096, (short) 1, 1024, null).close();
        FileStatus status = fs.getFileStatus(file);
        assertEquals(System.getProperty("user.name"), status.getOwner());
        // 0640 is written as 0006 (owner bits demoted to other) and read back promoted as 0600
        assertEquals(0600, status.getPermission().toShort());

        // By the same demotion, 0750 keeps only its owner digit 7: it is stored as 0007 and
        // promoted back to 0700, so the group digit 5 is lost.
        fs.setPermission(file, new FsPermission((short) 0750));
        assertEquals(0700, fs.getFileStatus(file).getPermission().toShort());

        // mkdirs follows the same rule, so 0755 reads back as 0700.
        fs.mkdirs(new Path("/translated/d"), new FsPermission((short) 0755));
        assertEquals(0700, fs.getFileStatus(new Path("/translated/d")).getPermission().toShort());
    }

    @Test
    public void realmsAreStrippedOnRead() throws Exception {
        Path file = new Path("/realm/f");
        fs.create(file).close();
        // Both names carry the configured realm EXAMPLE.COM, which the read is expected to strip,
        // leaving alice and staff.
        fs.setOwner(file, "alice@EXAMPLE.COM", "staff@EXAMPLE.COM");
        FileStatus status = fs.getFileStatus(file);
        assertEquals("alice", status.getOwner());
        assertEquals("staff", status.getGroup());
    }
}
