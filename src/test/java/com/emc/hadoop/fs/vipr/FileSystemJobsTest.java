/*
 * Drives ViPRFileSystem as Hadoop loads it from a URI, against a StandInCluster built once for the
 * class. Each test gets a new FileSystem in open, which close shuts, and a directory named after
 * the test method, so tests share the server but not paths. Bytes go in through write, which also
 * sets the block size, and come back through read. The bytes helper builds data whose value at
 * every offset is known, so any slice can be checked. Shell tests run FsShell commands through
 * cluster.shell and compare the text it prints.
 */
package com.emc.hadoop.fs.vipr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.emc.hadoop.fs.vipr.util.CrackedUri;
import com.emc.vipr.hdfs.proto.DataTransfer;
import com.emc.vipr.hdfs.proto.DataTransferHelper;
import com.emc.vipr.hdfs.util.Collection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;

/** The file and directory jobs through ViPRFileSystem as Hadoop loads it, against the in-process stand-in server. */
public class FileSystemJobsTest {

    /**
     * Shared by all tests. Only the server is closed in stop, because each FileSystem is closed
     * after its own test.
     */
    private static StandInCluster cluster;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public TestName name = new TestName();

    /**
     * A per-test instance, replaced in open.
     */
    private FileSystem fs;
    private Path dir;

    @BeforeClass
    public static void start() throws Exception {
        cluster = new StandInCluster(1);
    }

    @AfterClass
    public static void stop() throws Exception {
        cluster.server.close();
    }

    @Before
    public void open() throws Exception {
        fs = cluster.fileSystem(StandInCluster.BUCKET_URI);
        // dir is a bare path such as /truncate, resolved against the bucket of fs.
        dir = new Path("/" + name.getMethodName());
    }

    @After
    public void close() throws IOException {
        fs.close();
    }

    /**
     * Byte i is (byte) (i * 7), so bytes(n) is a prefix of bytes(m) whenever n < m. For example,
     * byte 100 is (byte) 700, which is -68.
     */
    private static byte[] bytes(int count) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    private void write(Path path, byte[] data, long blockSize) throws IOException {
        // Passes overwrite true, buffer 4096 and replication 1. blockSize sets where the block
        // boundaries fall for the location and listing checks.
        FSDataOutputStream out = fs.create(path, null, true, 4096, (short) 1, blockSize, null);
        out.write(data);
        out.close();
    }

    private byte[] read(Path path) throws IOException {
        FSDataInputStream in = fs.open(path);
        // The buffer is sized by getLen, and the whole file is read with one positional readFully.
        byte[] data = new byte[(int) fs.getFileStatus(path).getLen()];
        in.readFully(0, data);
        in.close();
        return data;
    }

    @Test
    public void shellPutListCat() throws Exception {
        File local = folder.newFile("hello.txt");
        // 13 bytes, the size that -ls must show.
        Files.write(local.toPath(), "hello viprfs\n".getBytes(StandardCharsets.UTF_8));
        String target = StandInCluster.BUCKET_URI + "shell/hello.txt";
        assertEquals("", cluster.shell("-mkdir", "-p", StandInCluster.BUCKET_URI + "shell"));
        assertEquals("", cluster.shell("-put", local.getPath(), target));
        String listing = cluster.shell("-ls", StandInCluster.BUCKET_URI + "shell");
        assertTrue(listing, listing.contains("Found 1 items"));
        // (?s) lets .* cross the earlier lines. The entry shows mode rw-r--r--, replication 1 and
        // size 13.
        assertTrue(listing, listing.matches("(?s).*-rw-r--r-- +1 +13 .* " + target + "\n"));
        assertEquals("hello viprfs\n", cluster.shell("-cat", target));
    }

    @Test
    public void bothUriFormsReachTheSameBucket() throws Exception {
        write(new Path(dir, "f"), bytes(10), 1024);
        // The server's first port, used to spell the path-form URI.
        int port = cluster.server.ports()[0];
        // In the path form, the namespace and bucket are in the path and the host and port are in
        // the authority.
        FileSystem pathForm = cluster.fileSystem("viprfs://127.0.0.1:" + port + "/ns/bkt/");
        try {
            // fs opens the file by its path-form URI, which shows both forms reach the file
            // written through the host form.
            assertArrayEquals(bytes(10), read(new Path("viprfs://127.0.0.1:" + port + "/ns/bkt" + dir + "/f")));
            Path home = new Path("viprfs://127.0.0.1:" + port + "/ns/bkt/user/"
                    + UserGroupInformation.getCurrentUser().getShortUserName());
            // The default working directory is the user's home under /ns/bkt.
            assertEquals(home, pathForm.getWorkingDirectory());
            // A relative working directory is taken against the current one.
            pathForm.setWorkingDirectory(new Path("rel"));
            assertEquals(new Path(home, "rel"), pathForm.getWorkingDirectory());
        } finally {
            pathForm.close();
        }
        // fs keeps the host-form bucket URI as its own URI.
        assertEquals(URI.create(StandInCluster.BUCKET_URI), fs.getUri());
        try {
            // A namespace segment with no bucket makes initialization throw.
            cluster.fileSystem("viprfs://127.0.0.1:" + port + "/ns");
            fail("a URI without a bucket");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("must contain namespace/bucket"));
        }
        // A host with a namespace and no bucket has no root to normalize to.
        assertNull(new CrackedUri(URI.create("viprfs://ns.site/"), new Collection.ArraySequence<String>("site")).normalize());
    }

    @Test
    public void createSyncsAtBlockBoundariesAndRefusesOverwrite() throws Exception {
        Path file = new Path(dir, "sub/f");
        // Buffer 100 and block 1024, so the 1500 bytes cross a block boundary before hsync.
        FSDataOutputStream out = fs.create(file, null, true, 100, (short) 1, 1024, null);
        out.write(bytes(1500));
        // hsync makes all 1500 bytes visible to getFileStatus while the stream is still open.
        out.hsync();
        assertEquals(1500, fs.getFileStatus(file).getLen());
        out.write(bytes(1000));
        out.close();
        assertEquals(2500, fs.getFileStatus(file).getLen());
        // The expected content is two runs of the bytes pattern, because the second write starts
        // the pattern again at 0.
        byte[] expected = new byte[2500];
        System.arraycopy(bytes(1500), 0, expected, 0, 1500);
        System.arraycopy(bytes(1000), 0, expected, 1500, 1000);
        assertArrayEquals(expected, read(file));
        try {
            // overwrite false on a file that exists must fail.
            fs.create(file, false);
            fail("create without overwrite");
        } catch (FileAlreadyExistsException e) {
            // expected
        }
        try {
            // createNonRecursive fails when the parent nope is missing, and, as checked next, it
            // does not create that parent.
            fs.createNonRecursive(new Path(dir, "nope/x"), FsPermission.getFileDefault(), EnumSet.of(CreateFlag.CREATE),
                    4096, (short) 1, 65536, null);
            fail("createNonRecursive without the parent");
        } catch (FileNotFoundException missingParent) {
        }
        assertFalse(fs.exists(new Path(dir, "nope")));
        fs.createNewFile(new Path(dir, "empty"));
        assertEquals(0, fs.getFileStatus(new Path(dir, "empty")).getLen());
        // write overwrites, so the 2500 bytes become 3.
        write(file, bytes(3), 1024);
        assertEquals(3, fs.getFileStatus(file).getLen());
    }

    @Test
    public void readSeekAndPositionedRead() throws Exception {
        Path file = new Path(dir, "f");
        // 10000 bytes at block size 4096 span three blocks: 0-4095, 4096-8191 and 8192-9999.
        write(file, bytes(10000), 4096);
        FSDataInputStream in = fs.open(file, 1000);
        byte[] first = new byte[500];
        in.readFully(first);
        assertArrayEquals(Arrays.copyOf(bytes(10000), 500), first);
        // Seeks go backward, then forward into the second block at 7000, then back again, each
        // followed by a one-byte read.
        in.seek(100);
        // & 0xff turns the expected signed byte into the 0-255 int that read() returns, for
        // example -68 into 188.
        assertEquals(bytes(101)[100] & 0xff, in.read());
        in.seek(7000);
        assertEquals(7000, in.getPos());
        assertEquals(bytes(7001)[7000] & 0xff, in.read());
        in.seek(10);
        assertEquals(bytes(11)[10] & 0xff, in.read());
        byte[] middle = new byte[50];
        // Positional readFully does not move the stream. After reading offset 10 the position is
        // 11, and it stays 11.
        in.readFully(9000, middle);
        assertArrayEquals(Arrays.copyOfRange(bytes(10000), 9000, 9050), middle);
        assertEquals(11, in.getPos());
        try {
            // Only 10 bytes remain at 9990, so 20 cannot be read.
            in.readFully(9990, new byte[20]);
            fail("readFully past the end");
        } catch (IOException expected) {
        }
        in.close();
        try {
            fs.open(new Path(dir, "missing"));
            fail("a missing file");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void aConnectionCutInAFrameFails() throws Exception {
        // Listens on loopback with backlog 1 and an ephemeral port. The listener is closed once
        // the single connection is accepted.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket socket = new Socket(listener.getInetAddress(), listener.getLocalPort());
        Socket server = listener.accept();
        listener.close();
        // The frame announces 10 bytes; the server sends 3 and closes.
        DataTransferHelper.write(server.getOutputStream(), new DataTransfer.ReadDataMessage(10, 0));
        server.getOutputStream().write(bytes(3));
        server.close();
        // The stream is built directly on the client socket, using fs's client, so its reads meet
        // the frame the server wrote.
        ViPRInputStream in = new ViPRInputStream(((ViPRFileSystem) fs)._client, socket, dir, "", 4096, null);
        byte[] data = new byte[10];
        // The first read returns only the 3 bytes that arrived.
        assertEquals(3, in.read(data, 0, 10));
        try {
            // The other 7 announced bytes never come, and the closed socket ends the frame early,
            // which must raise IOException.
            in.read(data, 3, 7);
            fail("a frame cut short");
        } catch (IOException expected) {
        } finally {
            in.close();
        }
    }

    @Test
    public void appendContinuesAtTheOldLength() throws Exception {
        Path file = new Path(dir, "f");
        write(file, "abc".getBytes(StandardCharsets.UTF_8), 1024);
        // The append continues after the old length of 3.
        FSDataOutputStream out = fs.append(file);
        out.write("def".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals("abcdef", new String(read(file), StandardCharsets.UTF_8));
        try {
            // dir is a directory, which cannot be appended to.
            fs.append(dir);
            fail("append to a directory");
        } catch (IOException expected) {
        }
    }

    @Test
    public void mkdirsAndWhatStandsInTheWay() throws Exception {
        Path deep = new Path(dir, "a/b/c");
        // mkdirs returns true both times, including when deep already exists.
        assertTrue(fs.mkdirs(deep));
        assertTrue(fs.mkdirs(deep));
        assertTrue(fs.getFileStatus(deep).isDirectory());
        write(new Path(dir, "file"), bytes(1), 1024);
        try {
            // A file at the path itself gives FileAlreadyExistsException.
            fs.mkdirs(new Path(dir, "file"));
            fail("a file in the way");
        } catch (FileAlreadyExistsException expected) {
        }
        try {
            // A file as an ancestor gives ParentNotDirectoryException.
            fs.mkdirs(new Path(dir, "file/sub"));
            fail("a file as parent");
        } catch (ParentNotDirectoryException expected) {
        }
    }

    @Test
    public void deleteFilesAndTrees() throws Exception {
        write(new Path(dir, "a/b/f"), bytes(5), 1024);
        write(new Path(dir, "g"), bytes(5), 1024);
        assertTrue(fs.delete(new Path(dir, "g"), false));
        assertFalse(fs.exists(new Path(dir, "g")));
        try {
            // A non-recursive delete of a non-empty directory throws rather than returning false.
            fs.delete(new Path(dir, "a"), false);
            fail("a non-empty directory without recursion");
        } catch (IOException expected) {
        }
        assertTrue(fs.delete(new Path(dir, "a"), true));
        assertFalse(fs.exists(new Path(dir, "a/b/f")));
        // A missing path returns false instead of throwing.
        assertFalse(fs.delete(new Path(dir, "missing"), true));
    }

    @Test
    public void listingsCarryTheServersRecord() throws Exception {
        write(new Path(dir, "f"), bytes(3000), 1024);
        fs.mkdirs(new Path(dir, "d"), new FsPermission((short) 0750));
        FileStatus[] listing = fs.listStatus(dir);
        assertEquals(2, listing.length);
        // The listing puts d first and f second.
        assertEquals(new Path(StandInCluster.BUCKET_URI + dir.getName() + "/d"), listing[0].getPath());
        assertTrue(listing[0].isDirectory());
        // 0750 & ~022 = 0750, since neither the group nor the other digit holds a write bit.
        assertEquals((short) 0750 & ~022, listing[0].getPermission().toShort());
        assertEquals(3000, listing[1].getLen());
        // The record keeps the 1024 block size the file was written with.
        assertEquals(1024, listing[1].getBlockSize());
        assertEquals(0644, listing[1].getPermission().toShort());
        // The owner field is empty in the server's record for this file.
        assertEquals("", listing[1].getOwner());
        assertFalse(listing[1].getPermission().getAclBit());
        RemoteIterator<LocatedFileStatus> located = fs.listLocatedStatus(dir);
        located.next();
        // 3000 bytes at block size 1024 make three blocks of 1024, 1024 and 952. The first next()
        // returned d.
        assertEquals(3, located.next().getBlockLocations().length);
        assertFalse(located.hasNext());
        // listStatus on a file lists that file alone.
        assertEquals(1, fs.listStatus(new Path(dir, "f")).length);
        String stat = cluster.shell("-stat", "%b %o %n", StandInCluster.BUCKET_URI + dir.getName() + "/f");
        // %b gives the length, %o the block size and %n the name.
        assertEquals("3000 1024 f\n", stat);
        // -test -e on a missing path exits with 1, which cluster.shell reports as the text "exit
        // 1".
        assertEquals("exit 1", cluster.shell("-test", "-e", StandInCluster.BUCKET_URI + "missing"));
    }

    @Test
    public void renameFilesAndIntoDirectories() throws Exception {
        write(new Path(dir, "f"), bytes(4), 1024);
        fs.mkdirs(new Path(dir, "d"));
        assertTrue(fs.rename(new Path(dir, "f"), new Path(dir, "g")));
        // Renaming onto a directory that exists moves g into it as d/g.
        assertTrue(fs.rename(new Path(dir, "g"), new Path(dir, "d")));
        assertArrayEquals(bytes(4), read(new Path(dir, "d/g")));
        assertFalse(fs.exists(new Path(dir, "g")));
        // -mv then moves the file back out to h.
        assertEquals("", cluster.shell("-mv", StandInCluster.BUCKET_URI + dir.getName() + "/d/g",
                StandInCluster.BUCKET_URI + dir.getName() + "/h"));
        assertTrue(fs.exists(new Path(dir, "h")));
    }

    @Test
    public void changeModeOwnerAndTimes() throws Exception {
        Path file = new Path(dir, "f");
        write(file, bytes(1), 1024);
        fs.setPermission(file, new FsPermission((short) 0600));
        fs.setOwner(file, "alice", "staff");
        // A null user leaves alice as the owner and changes only the group.
        fs.setOwner(file, null, "dev");
        fs.setTimes(file, 1000000L, 2000000L);
        // -1 keeps the modification time at 1000000 and sets only the access time.
        fs.setTimes(file, -1, 3000000L);
        FileStatus status = fs.getFileStatus(file);
        assertEquals(0600, status.getPermission().toShort());
        assertEquals("alice", status.getOwner());
        assertEquals("dev", status.getGroup());
        assertEquals(1000000L, status.getModificationTime());
        assertEquals(3000000L, status.getAccessTime());
        // 640 is read as octal by chmod.
        cluster.shell("-chmod", "640", StandInCluster.BUCKET_URI + dir.getName() + "/f");
        assertEquals(0640, fs.getFileStatus(file).getPermission().toShort());
    }

    @Test
    public void blockLocationsOverARange() throws Exception {
        Path file = new Path(dir, "f");
        write(file, bytes(2500), 1024);
        // 2500 bytes at block size 1024 give blocks [0,1024), [1024,2048) and [2048,2500). Offset
        // 1500 for 100 bytes lies in the second block, so one location comes back, with offset
        // 1024 and length 1024.
        BlockLocation[] blocks = fs.getFileBlockLocations(file, 1500, 100);
        assertEquals(1, blocks.length);
        assertEquals(1024, blocks[0].getOffset());
        assertEquals(1024, blocks[0].getLength());
        // Each block is named by the server's host and first port.
        assertArrayEquals(new String[] {"127.0.0.1:" + cluster.server.ports()[0]}, blocks[0].getNames());
        assertEquals(3, fs.getFileBlockLocations(file, 0, 2500).length);
        // A block that only touches the range at either end is left out.
        assertEquals(1, fs.getFileBlockLocations(file, 1024, 1024).length);
        // A range that starts at the file's end touches no block.
        assertEquals(0, fs.getFileBlockLocations(file, 2500, 10).length);
        try {
            fs.getFileBlockLocations(dir, 0, 1);
            fail("a directory has no blocks");
        } catch (IOException expected) {
        }
    }

    @Test
    public void fileSystemStatus() throws Exception {
        write(new Path(dir, "f"), bytes(100), 1024);
        FsStatus status = fs.getStatus();
        assertEquals(StandInCluster.CAPACITY, status.getCapacity());
        // Used covers at least the 100 bytes written here; the other tests on the shared server
        // may add more.
        assertTrue(status.getUsed() >= 100);
        assertEquals(status.getCapacity() - status.getUsed(), status.getRemaining());
        // The -df output includes the capacity figure.
        assertTrue(cluster.shell("-df", StandInCluster.BUCKET_URI).contains(String.valueOf(StandInCluster.CAPACITY)));
    }

    @Test
    public void truncate() throws Exception {
        Path file = new Path(dir, "f");
        write(file, bytes(10), 1024);
        ((ViPRFileSystem) fs).truncate(file, 4);
        // Truncating to 4 keeps the first 4 of the 10 bytes.
        assertArrayEquals(Arrays.copyOf(bytes(10), 4), read(file));
        try {
            ((ViPRFileSystem) fs).truncate(file, 20);
            // A length of 20, beyond the 10-byte file, throws IllegalArgumentException rather than
            // IOException.
            fail("longer than the file");
        } catch (IllegalArgumentException expected) {
        }
    }
}
