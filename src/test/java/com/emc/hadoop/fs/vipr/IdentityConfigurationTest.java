/*
 * Checks that each invalid identity or anonymous translation setting makes FileSystem
 * initialization throw ConfigurationException. The message must name the accepted values, the
 * missing key, or the conflicting authentication mode.
 */
package com.emc.hadoop.fs.vipr;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Translation settings that initialize refuses. IdentityTranslator caches what it accepts per
 * scheme, so nothing here may initialize successfully (a JVM of its own).
 */
public class IdentityConfigurationTest {

    private static StandInCluster cluster;

    @BeforeClass
    public static void start() throws Exception {
        cluster = new StandInCluster(1);
    }

    @AfterClass
    public static void stop() throws Exception {
        cluster.server.close();
    }

    private static void refused(String key, String value, String message) throws Exception {
        // Works on a copy, so each refused setting stays out of cluster.conf and out of the other
        // cases.
        Configuration conf = new Configuration(cluster.conf);
        conf.set(key, value);
        try {
            // newInstance bypasses the FileSystem cache, so each call runs initialization with
            // this configuration.
            FileSystem.newInstance(URI.create(StandInCluster.BUCKET_URI), conf);
            fail(key + "=" + value);
        } catch (ConfigurationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    @Test
    public void unknownValuesAndAMissingRealm() throws Exception {
        refused("fs.viprfs.auth.anonymous_translation", "SOMEONE", "Supported values are NONE(default), and CURRENT_USER");
        refused("fs.viprfs.auth.identity_translation", "NO_SUCH", "FIXED_REALM, and CURRENT_USER_REALM");
        refused("fs.viprfs.auth.identity_translation", "FIXED_REALM", "fs.viprfs.auth.realm is required");
        // CURRENT_USER_REALM is refused while Hadoop authentication is 'simple'.
        refused("fs.viprfs.auth.identity_translation", "CURRENT_USER_REALM", "Cannot use CURRENT_USER_REALM with 'simple'");
    }
}
