/*
 * Runs file, directory and symbolic-link jobs through one FileContext bound to the bucket of a
 * StandInCluster that is built once for the class. File bytes go in only through write, which
 * creates missing parents, and come back only through read, which sizes its buffer from the file
 * status. The FileSystem.enableSymlinks call in start comes before any test runs, which lets
 * createSymlink work and lets open and getFileStatus follow links. Each test uses its own
 * top-level directory.
 */
package com.emc.hadoop.fs.vipr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;

import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileContext;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Options.CreateOpts;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** File jobs and symbolic links through FileContext, which loads ViPRAbstractFileSystem, against the stand-in server. */
public class FileContextJobsTest {

    private static StandInCluster cluster;
    private static FileContext fc;

    /**
     * Gives each test a new local folder, removed afterwards; only the external-link test uses it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        cluster = new StandInCluster(1);
        fc = FileContext.getFileContext(URI.create(StandInCluster.BUCKET_URI), cluster.conf);
        // Hadoop 2.6 keeps symbolic links switched off unless its host turns them on.
        FileSystem.enableSymlinks();
    }

    @AfterClass
    public static void stop() throws Exception {
        cluster.server.close();
    }

    /**
     * createParent lets a write make missing directories, such as /fc before /fc/f.
     */
    private static void write(Path path, String text, EnumSet<CreateFlag> flags) throws Exception {
        FSDataOutputStream out = fc.create(path, flags, CreateOpts.createParent());
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private static String read(Path path) throws Exception {
        FSDataInputStream in = fc.open(path);
        // The buffer is sized from getLen, and the whole file is read with one positional
        // readFully.
        byte[] data = new byte[(int) fc.getFileStatus(path).getLen()];
        in.readFully(0, data);
        in.close();
        return new String(data, StandardCharsets.UTF_8);
    }

    @Test
    public void fileJobsThroughFileContext() throws Exception {
        Path dir = new Path("/fc");
        Path file = new Path(dir, "f");
        write(file, "through FileContext", EnumSet.of(CreateFlag.CREATE));
        // false means no parents are made; /fc already exists from the write above.
        fc.mkdir(new Path(dir, "d"), FsPermission.getDirDefault(), false);
        // d comes back at index 0 and f at index 1. The 19 is the byte length of "through
        // FileContext": 7 + 1 + 11.
        FileStatus[] listing = fc.util().listStatus(dir);
        assertEquals(2, listing.length);
        assertEquals("f", listing[1].getPath().getName());
        assertEquals(19, listing[1].getLen());
        assertTrue(fc.listLocatedStatus(dir).hasNext());
        assertEquals("through FileContext", read(file));
        fc.setPermission(file, new FsPermission((short) 0604));
        fc.setOwner(file, "alice", "staff");
        // -1 for the access time leaves it unchanged; only the modification time is set, to 5000.
        fc.setTimes(file, 5000L, -1);
        FileStatus status = fc.getFileStatus(file);
        assertEquals(0604, status.getPermission().toShort());
        assertEquals("alice", status.getOwner());
        assertEquals(5000L, status.getModificationTime());
        // All 19 bytes fit in one block, so one location is returned.
        assertEquals(1, fc.getFileBlockLocations(file, 0, 19).length);
        fc.rename(file, new Path(dir, "g"));
        assertFalse(fc.util().exists(file));
        assertEquals("through FileContext", read(new Path(dir, "g")));
        assertEquals(StandInCluster.CAPACITY, fc.getFsStatus(dir).getCapacity());
        assertEquals(FsServerDefaultsHack.DEFAULT_BLOCK_SIZE, fc.getDefaultFileSystem().getServerDefaults().getBlockSize());
        assertEquals("/user/" + UserGroupInformation.getCurrentUser().getShortUserName(),
                fc.getHomeDirectory().toUri().getPath());
        // The recursive delete removes the directory with g still inside it.
        assertTrue(fc.delete(dir, true));
        assertFalse(fc.util().exists(dir));
    }

    @Test
    public void relativeAndAbsoluteLinks() throws Exception {
        Path target = new Path("/links/target");
        write(target, "target bytes", EnumSet.of(CreateFlag.CREATE));
        Path relative = new Path("/links/relative");
        Path absolute = new Path("/links/sub/absolute");
        // The relative target "target" is taken from the link's directory /links. The absolute
        // link passes createParent true, so /links/sub is made.
        fc.createSymlink(new Path("target"), relative, false);
        fc.createSymlink(target, absolute, true);

        FileStatus link = fc.getFileLinkStatus(relative);
        assertTrue(link.isSymlink());
        // The link status carries the target resolved against /links and qualified. getLinkTarget
        // below returns the text as it was stored.
        assertEquals(fc.makeQualified(target), link.getSymlink());
        assertEquals(new Path("target"), fc.getLinkTarget(relative));
        assertEquals(target, fc.getLinkTarget(absolute));
        // The same target comes back from the AbstractFileSystem underneath the FileContext.
        assertEquals(target, fc.getDefaultFileSystem().getLinkTarget(absolute));

        // Opening either link follows it to the 12-byte target.
        assertEquals("target bytes", read(relative));
        assertEquals("target bytes", read(absolute));
        FileStatus followed = fc.getFileStatus(absolute);
        // getFileStatus follows the link, unlike getFileLinkStatus above, so it reports the
        // target's length and times.
        assertFalse(followed.isSymlink());
        assertEquals(12, followed.getLen());
        assertEquals(fc.getFileStatus(target).getModificationTime(), followed.getModificationTime());

        // A link to a directory: paths below it resolve through it. Listing it shows the three
        // entries of /links: target, relative and sub.
        fc.createSymlink(new Path("/links"), new Path("/dirlink"), false);
        assertEquals("target bytes", read(new Path("/dirlink/target")));
        assertEquals(3, fc.util().listStatus(new Path("/dirlink")).length);

        // An external link's target is not taken as relative to the link's directory.
        File local = folder.newFolder("ldir");
        Files.write(new File(local, "inner.txt").toPath(), "local bytes".getBytes(StandardCharsets.UTF_8));
        // createParent true makes /external. The link points at a file: URI outside the bucket.
        fc.createSymlink(new Path(local.toURI()), new Path("/external/localdir"), true);
        assertEquals("local bytes", read(new Path("/external/localdir/inner.txt")));
    }

    @Test
    public void createFlagsAndLinksOverExistingPaths() throws Exception {
        Path file = new Path("/flags/f");
        // CREATE with APPEND makes the file when it is absent and appends when it is present,
        // giving "onetwo".
        write(file, "one", EnumSet.of(CreateFlag.CREATE, CreateFlag.APPEND));
        write(file, "two", EnumSet.of(CreateFlag.CREATE, CreateFlag.APPEND));
        assertEquals("onetwo", read(file));
        // OVERWRITE replaces the contents rather than appending to them.
        write(file, "new", EnumSet.of(CreateFlag.CREATE, CreateFlag.OVERWRITE));
        assertEquals("new", read(file));
        try {
            // CREATE alone on a file that exists must fail.
            write(file, "x", EnumSet.of(CreateFlag.CREATE));
            fail("create over an existing file");
        } catch (FileAlreadyExistsException expected) {
        }
        try {
            // A link may not be created over a file that exists, whatever its target.
            fc.createSymlink(new Path("/elsewhere"), file, false);
            fail("a link over an existing path");
        } catch (FileAlreadyExistsException expected) {
        }
    }
}
