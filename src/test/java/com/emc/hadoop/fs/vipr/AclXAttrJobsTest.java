/*
 * Exercises ACL and extended-attribute calls against one StandInCluster, shared by every test
 * through one FileSystem and one FileContext opened on the same bucket. A change made through one
 * API is read back through the other. The shell tests run FsShell commands through cluster.shell
 * and compare the text it prints. Each test works under its own path (/acl, /xattr, /shell/f,
 * /shell/mask, /shell/dir), so the shared bucket does not mix entries from different tests.
 */
package com.emc.hadoop.fs.vipr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.XAttrSetFlag;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ACLs and extended attributes through ViPRFileSystem, FileContext and FsShell, against the stand-in server. */
public class AclXAttrJobsTest {

    /**
     * Static, so the cluster and both clients are built once in start and shared by all tests.
     */
    private static StandInCluster cluster;
    private static FileSystem fs;
    private static FileContext fc;

    @BeforeClass
    public static void start() throws Exception {
        cluster = new StandInCluster(1);
        fs = cluster.fileSystem(StandInCluster.BUCKET_URI);
        // FileContext takes the same bucket URI and the cluster's configuration, so it reaches the
        // same server as fs.
        fc = FileContext.getFileContext(URI.create(StandInCluster.BUCKET_URI), cluster.conf);
    }

    @AfterClass
    public static void stop() throws Exception {
        // The client is closed before the server it talks to.
        fs.close();
        cluster.server.close();
    }

    /**
     * UTF-8 bytes of a string, used as attribute values.
     */
    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void aclEntries() throws Exception {
        Path dir = new Path("/acl");
        fs.mkdirs(dir);
        // The named entry bob puts the mask into the group bits. The mask is the union of bob r-x
        // and group r-x, so the mode becomes 0750: owner rwx 7, mask r-x 5, other --- 0.
        fs.setAcl(dir, AclEntry.parseAclSpec("user::rwx,user:bob:r-x,group::r-x,other::---", true));
        assertEquals(0750, fs.getFileStatus(dir).getPermission().toShort());
        assertTrue(fs.getFileStatus(dir).getPermission().getAclBit());
        // getAclStatus leaves out user:: and other::, which are carried by the permission bits.
        // group:: is kept because the group bits now hold the mask.
        assertEquals(AclEntry.parseAclSpec("user:bob:r-x,group::r-x", true), fs.getAclStatus(dir).getEntries());

        // Modify merges: bob goes from r-x to rwx and group dev is added. A single default entry
        // is given, which makes the rest of the default ACL get filled in.
        fs.modifyAclEntries(dir, AclEntry.parseAclSpec("user:bob:rwx,group:dev:r--,default:user:carol:r--", true));
        AclStatus status = fc.getAclStatus(dir);
        // The default ACL is completed from the access entries.
        String defaults = ",default:user::rwx,default:user:carol:r--,default:group::r-x,default:mask::r-x,default:other::---";
        assertEquals(AclEntry.parseAclSpec("user:bob:rwx,group::r-x,group:dev:r--" + defaults, true), status.getEntries());
        // The mask is now bob rwx | group r-x | dev r-- = rwx, so the group digit becomes 7: 0770.
        assertEquals(0770, fs.getFileStatus(dir).getPermission().toShort());
        assertFalse(status.isStickyBit());

        // The spec is parsed without permissions, since removal names entries only.
        fs.removeAclEntries(dir, AclEntry.parseAclSpec("user:bob", false));
        assertEquals(AclEntry.parseAclSpec("group::r-x,group:dev:r--" + defaults, true), fs.getAclStatus(dir).getEntries());
        // Dropping the default ACL leaves the access entries as they were after bob's removal.
        fs.removeDefaultAcl(dir);
        assertEquals(AclEntry.parseAclSpec("group::r-x,group:dev:r--", true), fs.getAclStatus(dir).getEntries());
        // With no ACL left, the group bits return to the group:: entry r-x, giving 0750 again, and
        // the ACL bit is cleared.
        fc.removeAcl(dir);
        assertTrue(fs.getAclStatus(dir).getEntries().isEmpty());
        assertEquals(0750, fs.getFileStatus(dir).getPermission().toShort());
        assertFalse(fs.getFileStatus(dir).getPermission().getAclBit());
        try {
            // A missing path surfaces as FileNotFoundException rather than as an empty status.
            fs.getAclStatus(new Path("/acl/missing"));
            fail("a missing path");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void extendedAttributes() throws Exception {
        Path file = new Path("/xattr/f");
        fs.create(file).close();
        // CREATE alone succeeds because user.a is new. The flagless fs.setXAttr on the next line
        // passes CREATE and REPLACE, so it works whether or not user.b exists.
        fc.setXAttr(file, "user.a", text("1"), EnumSet.of(XAttrSetFlag.CREATE));
        fs.setXAttr(file, "user.b", text("2"));
        assertArrayEquals(text("1"), fs.getXAttr(file, "user.a"));
        Map<String, byte[]> all = fc.getXAttrs(file);
        assertEquals(2, all.size());
        assertArrayEquals(text("2"), all.get("user.b"));
        Map<String, byte[]> named = fs.getXAttrs(file, Arrays.asList("user.b"));
        assertEquals(1, named.size());
        assertArrayEquals(text("2"), named.get("user.b"));
        assertEquals(Arrays.asList("user.a", "user.b"), fs.listXAttrs(file));
        // REPLACE succeeds only because user.a already exists.
        fs.setXAttr(file, "user.a", text("3"), EnumSet.of(XAttrSetFlag.REPLACE));
        assertArrayEquals(text("3"), fc.getXAttr(file, "user.a"));
        // A removal made through FileContext is seen by the next listing.
        fc.removeXAttr(file, "user.a");
        assertEquals(Arrays.asList("user.b"), fc.listXAttrs(file));
        try {
            // CREATE on a name that exists and REPLACE on a name that is missing must both fail
            // with IOException.
            fs.setXAttr(file, "user.b", text("4"), EnumSet.of(XAttrSetFlag.CREATE));
            fail("CREATE on a present attribute");
        } catch (IOException expected) {
        }
        try {
            fs.setXAttr(file, "user.c", text("5"), EnumSet.of(XAttrSetFlag.REPLACE));
            fail("REPLACE on an absent attribute");
        } catch (IOException expected) {
        }
        try {
            // Reading a removed name throws instead of returning null.
            fs.getXAttr(file, "user.a");
            fail("a removed attribute");
        } catch (IOException expected) {
        }
        try {
            fs.listXAttrs(new Path("/xattr/missing"));
            fail("a missing path");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void shellAclAndAttributeCommands() throws Exception {
        fs.create(new Path("/shell/f")).close();
        String file = StandInCluster.BUCKET_URI + "shell/f";
        // -setfacl -m adds bob to the new file's mode rw-r--r-- and prints nothing.
        assertEquals("", cluster.shell("-setfacl", "-m", "user:bob:r--", file));
        String acl = cluster.shell("-getfacl", file);
        assertTrue(acl, acl.contains("# file: " + file + "\n"));
        // mask::r-- is the union of bob r-- and group r--, so the group bits stay r--.
        assertTrue(acl, acl.contains("user::rw-\nuser:bob:r--\ngroup::r--\nmask::r--\nother::r--\n"));
        // The + after the mode string is how -ls marks a file that has an ACL.
        assertTrue(cluster.shell("-ls", file).startsWith("-rw-r--r--+"));
        assertEquals("", cluster.shell("-setfattr", "-n", "user.color", "-v", "red", file));
        // -getfattr -d prints a header line and then each value in double quotes.
        assertEquals("# file: " + file + "\nuser.color=\"red\"\n", cluster.shell("-getfattr", "-d", file));
        // Without -v the attribute is set with an empty value.
        assertEquals("", cluster.shell("-setfattr", "-n", "user.flag", file));
        // An empty value is printed as the bare name, with no = sign.
        assertTrue(cluster.shell("-getfattr", "-d", file).endsWith("\nuser.flag\n"));
    }

    @Test
    public void shellMaskFollowsTheNamedEntries() throws Exception {
        fs.create(new Path("/shell/mask")).close();
        String file = StandInCluster.BUCKET_URI + "shell/mask";
        // alice rw- widens the mask to rw-, which becomes the group digit: 0664.
        assertEquals("", cluster.shell("-setfacl", "-m", "user:alice:rw-", file));
        // The -getfacl output ends with a blank line after the entries.
        assertTrue(cluster.shell("-getfacl", file).endsWith("user::rw-\nuser:alice:rw-\ngroup::r--\nmask::rw-\nother::r--\n\n"));
        assertEquals(0664, fs.getFileStatus(new Path("/shell/mask")).getPermission().toShort());
        // Removing alice recomputes the mask from group::r-- alone, so the group digit falls back
        // to 4: 0644.
        assertEquals("", cluster.shell("-setfacl", "-x", "user:alice", file));
        assertEquals(0644, fs.getFileStatus(new Path("/shell/mask")).getPermission().toShort());
    }

    @Test
    public void shellDefaultAclIsCompleted() throws Exception {
        fs.mkdirs(new Path("/shell/dir"));
        String dir = StandInCluster.BUCKET_URI + "shell/dir";
        // One default entry and one access entry are given in a single -m call.
        assertEquals("", cluster.shell("-setfacl", "-m", "default:user:carol:r-x,user:dave:rwx", dir));
        // The access mask is rwx, taken from dave. The default mask is r-x, the union of carol r-x
        // and the copied group::r-x. The default user, group and other entries are copied from the
        // access ACL.
        assertTrue(cluster.shell("-getfacl", dir).endsWith("user::rwx\nuser:dave:rwx\ngroup::r-x\nmask::rwx\nother::r-x\n"
                + "default:user::rwx\ndefault:user:carol:r-x\ndefault:group::r-x\ndefault:mask::r-x\ndefault:other::r-x\n\n"));
    }
}
