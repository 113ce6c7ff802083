package com.emc.hadoop.fs.vipr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Local user, trusted status, refused access and proxy users against the stand-in server. */
public class LocalUserIdentityTest {

    private static StandInCluster cluster;

    @BeforeClass
    public static void start() throws Exception {
        cluster = new StandInCluster(1);
        // Anonymous entries are translated to the local user. supergroup is named as the superuser
        // group, which trustedAndSuperuserGroupPass relies on.
        cluster.conf.set("fs.viprfs.auth.anonymous_translation", "LOCAL_USER");
        cluster.conf.set("dfs.permissions.superusergroup", "supergroup");
        cluster.conf.set("hadoop.security.group.mapping", StaticGroups.class.getName());
        // carol, later a proxy user of alice, is given the group clerks that the proxy tests
        // expect on her files.
        UserGroupInformation.createUserForTesting("carol", new String[] {"clerks"});
    }

    @AfterClass
    public static void stop() throws Exception {
        cluster.server.close();
    }

    /**
     * A body run against a file system made for one user; as passes its result back.
     */
    private interface Job<T> {
        T run(FileSystem fs) throws Exception;
    }

    /** Runs the job as the user, with a file system made by that user from the given settings. */
    private static <T> T as(UserGroupInformation user, final Configuration conf, final Job<T> job) throws Exception {
        return user.doAs(new PrivilegedExceptionAction<T>() {
            public T run() throws Exception {
                FileSystem fs = FileSystem.newInstance(new java.net.URI(StandInCluster.BUCKET_URI), conf);
                try {
                    return job.run(fs);
                } finally {
                    fs.close();
                }
            }
        });
    }

    /**
     * alice has the groups staff and dev, and her new files are expected to get staff. bob's only
     * group, guests, is expected to give him no access to alice's private files.
     */
    private static final UserGroupInformation ALICE = UserGroupInformation.createUserForTesting("alice", new String[] {"staff", "dev"});
    private static final UserGroupInformation BOB = UserGroupInformation.createUserForTesting("bob", new String[] {"guests"});

    /**
     * As alice, makes dir with mode 0700 and a file f in it with mode 0600, so that other users
     * without special standing are refused.
     */
    private static void makePrivate(final String dir) throws Exception {
        as(ALICE, cluster.conf, new Job<Void>() {
            public Void run(FileSystem fs) throws Exception {
                fs.mkdirs(new Path(dir), new FsPermission((short) 0700));
                fs.create(new Path(dir, "f")).close();
                fs.setPermission(new Path(dir, "f"), new FsPermission((short) 0600));
                return null;
            }
        });
    }

    @Test
    public void localUserOwnsWhatItCreates() throws Exception {
        FileStatus status = as(ALICE, cluster.conf, new Job<FileStatus>() {
            public FileStatus run(FileSystem fs) throws Exception {
                fs.create(new Path("/local/f")).close();
                return fs.getFileStatus(new Path("/local/f"));
            }
        });
        assertEquals("alice", status.getOwner());
        assertEquals("staff", status.getGroup());
        // The shell also runs inside doAs, so hadoop fs lists as alice. The listing must show
        // owner and group, each with a space on either side.
        String listing = ALICE.doAs(new PrivilegedExceptionAction<String>() {
            public String run() throws Exception {
                return cluster.shell("-ls", StandInCluster.BUCKET_URI + "local");
            }
        });
        assertTrue(listing, listing.contains(" alice staff "));
    }

    @Test
    public void refusedAccess() throws Exception {
        makePrivate("/private");
        try {
            as(BOB, cluster.conf, new Job<Void>() {
                public Void run(FileSystem fs) throws Exception {
                    fs.open(new Path("/private/f")).close();
                    return null;
                }
            });
            fail("bob reads alice's file");
        } catch (AccessControlException expected) {
        }
        try {
            as(BOB, cluster.conf, new Job<Void>() {
                public Void run(FileSystem fs) throws Exception {
                    fs.listStatus(new Path("/private"));
                    return null;
                }
            });
            fail("bob lists alice's directory");
        } catch (AccessControlException unexpected) {
            fail("a listing gives an IOException naming the path");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("/private"));
        }
        try {
            as(BOB, cluster.conf, new Job<Void>() {
                public Void run(FileSystem fs) throws Exception {
                    fs.create(new Path("/private/g")).close();
                    return null;
                }
            });
            fail("bob writes in alice's directory");
        } catch (AccessControlException expected) {
        }
        // hadoop fs reports the refusal and exits 1 rather than crashing.
        String refused = BOB.doAs(new PrivilegedExceptionAction<String>() {
            public String run() throws Exception {
                return cluster.shell("-cat", StandInCluster.BUCKET_URI + "private/f");
            }
        });
        // The output ends with the shell's error line and then exit 1, which shell appends on
        // failure.
        assertTrue(refused, refused.endsWith("cat: ERROR_INSUFFICIENT_PERMISSIONS\nexit 1"));
    }

    @Test
    public void trustedAndSuperuserGroupPass() throws Exception {
        makePrivate("/trusted");
        // ops is in supergroup by the group mapping alone, so it is trusted without the group in its token
        UserGroupInformation ops = UserGroupInformation.createUserForTesting("ops", new String[] {"operators"});
        assertTrue(as(ops, cluster.conf, new Job<Boolean>() {
            public Boolean run(FileSystem fs) throws Exception {
                fs.create(new Path("/trusted/by-ops")).close();
                return fs.exists(new Path("/trusted/by-ops"));
            }
        }));
        // admin lists supergroup among its groups, and its new file is expected to take supergroup
        // as its group.
        UserGroupInformation root = UserGroupInformation.createUserForTesting("admin", new String[] {"wheel", "supergroup"});
        FileStatus status = as(root, cluster.conf, new Job<FileStatus>() {
            public FileStatus run(FileSystem fs) throws Exception {
                fs.create(new Path("/trusted/by-admin")).close();
                return fs.getFileStatus(new Path("/trusted/by-admin"));
            }
        });
        assertEquals("supergroup", status.getGroup());
    }

    /**
     * Creates path as carol acting for alice, with the given proxy rule added, and allows her from
     * any host. It returns true when the file is made and owned by carol in clerks, and false when
     * the rules refuse her with a ConfigurationException. Any other failure, including a failed
     * assertion, is thrown.
     */
    private static boolean proxyCreates(String key, String value, String path) throws Exception {
        Configuration conf = new Configuration(cluster.conf);
        // Hosts are open, so only the users or groups rule decides.
        conf.set("hadoop.proxyuser.alice.hosts", "*");
        conf.set(key, value);
        UserGroupInformation carol = UserGroupInformation.createProxyUser("carol", ALICE);
        final Path file = new Path(path);
        try {
            FileStatus status = as(carol, conf, new Job<FileStatus>() {
                public FileStatus run(FileSystem fs) throws Exception {
                    fs.create(file).close();
                    return fs.getFileStatus(file);
                }
            });
            assertEquals("carol", status.getOwner());
            assertEquals("clerks", status.getGroup());
            return true;
        } catch (ConfigurationException refused) {
            return false;
        }
    }

    @Test
    public void proxyUsersByListGroupAndHost() throws Exception {
        // In order: carol listed by name, with a space after the comma; carol allowed through
        // alice's group staff; refused when the user list lacks carol; refused when no group of
        // alice is listed.
        assertTrue(proxyCreates("hadoop.proxyuser.alice.users", "dave, carol", "/proxy/by-user"));
        assertTrue(proxyCreates("hadoop.proxyuser.alice.groups", "admins,staff", "/proxy/by-group"));
        assertFalse(proxyCreates("hadoop.proxyuser.alice.users", "dave", "/proxy/refused"));
        assertFalse(proxyCreates("hadoop.proxyuser.alice.groups", "admins", "/proxy/refused"));

        // An address range names its hosts by address; the request is allowed when one of them is this host.
        InetAddress local = InetAddress.getLocalHost();
        String ip = local.getHostAddress();
        int last = Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1));
        String range = ip.substring(0, ip.lastIndexOf('.') + 1) + last + "/" + last;
        Configuration conf = new Configuration(cluster.conf);
        conf.set("hadoop.proxyuser.alice.hosts", range);
        conf.set("hadoop.proxyuser.alice.users", "*");
        // The expected outcome: true when the reverse name of the address equals this host's name.
        boolean inRange = InetAddress.getByName(ip).getHostName().equals(local.getHostName());
        UserGroupInformation carol = UserGroupInformation.createProxyUser("carol", ALICE);
        try {
            as(carol, conf, new Job<Void>() {
                public Void run(FileSystem fs) throws Exception {
                    fs.mkdirs(new Path("/proxy/by-host"));
                    return null;
                }
            });
            // A pass must match inRange being true, and a refusal must match it being false.
            assertTrue(inRange);
        } catch (ConfigurationException refused) {
            assertFalse(inRange);
        }

        // A file system made later from settings without proxy rules leaves an open one's rules alone.
        Configuration allowed = new Configuration(cluster.conf);
        allowed.set("hadoop.proxyuser.alice.hosts", "*");
        allowed.set("hadoop.proxyuser.alice.users", "carol");
        as(carol, allowed, new Job<Void>() {
            public Void run(FileSystem fs) throws Exception {
                // Inside the open client's job, a second client is made from the cluster settings,
                // which have no proxy rules, and then closed. The mkdirs that follows must still
                // pass under the first client's rules.
                cluster.fileSystem(StandInCluster.BUCKET_URI).close();
                fs.mkdirs(new Path("/proxy/own-rules"));
                return null;
            }
        });
    }
}
