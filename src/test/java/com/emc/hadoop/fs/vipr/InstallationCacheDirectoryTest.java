/*
 * Checks that a DYNAMIC installation ignores a server list found in a cache directory owned by
 * another user. It runs only as root, since handing the directory to nobody needs root; for any
 * other user the assumption skips it. The planted list names only a stopped port, while the
 * configured host is live. So mkdirs and exists succeed only if the client asks the configured
 * host rather than reading the planted list.
 */
package com.emc.hadoop.fs.vipr;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

/**
 * A cache directory that another user made is not trusted. InstallationHandler fixes the cache
 * directory once per JVM, so this class runs in a JVM of its own.
 */
public class InstallationCacheDirectoryTest {

    @Test
    public void aCacheDirectoryOfAnotherUserIsNotTrusted() throws Exception {
        assumeTrue("making a directory of another user needs root", "root".equals(System.getProperty("user.name")));
        StandInCluster cluster = new StandInCluster(2);
        try {
            int live = cluster.server.ports()[0];
            int planted = cluster.server.ports()[1];
            cluster.server.stopPort(planted);
            // Another user made the cache directory and put a server list in it.
            File directory = new File("target/planted-cache-" + System.nanoTime()).getAbsoluteFile();
            directory.mkdirs();
            // The planted list names only the stopped port, in the same head=address:name:port
            // line form that the server's own lists take.
            Files.write(new File(directory, "dyn").toPath(),
                    ("head=127.0.0.1:localhost:" + planted + "\n").getBytes(StandardCharsets.UTF_8));
            Files.setOwner(directory.toPath(),
                    directory.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("nobody"));

            // A copy of the cluster settings that points the cache directory at the planted one
            // and gives installation dyn the live port as its only host.
            Configuration conf = new Configuration(cluster.conf);
            conf.set("fs.vipr.installations.cache.directory", directory.getPath());
            conf.set("fs.vipr.installations", "dyn");
            conf.set("fs.vipr.installation.dyn.hosts", "127.0.0.1:" + live);
            conf.set("fs.vipr.installation.dyn.resolution", "DYNAMIC");
            // newInstance gives a fresh client that is not shared through the FileSystem cache, so
            // it is built from these settings.
            FileSystem fs = FileSystem.newInstance(URI.create("viprfs://bkt.ns.dyn/"), conf);
            try {
                fs.mkdirs(new Path("/planted"));
                assertTrue(fs.exists(new Path("/planted")));
            } finally {
                fs.close();
            }
        } finally {
            cluster.server.close();
        }
    }
}
