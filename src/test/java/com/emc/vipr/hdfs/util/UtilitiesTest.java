/*
 * Checks the helpers in the util package against fixed expected outputs: CSV quoting, placeholder
 * replacement in rollover file names, formatting the same dates from several threads at once, file
 * operations, parsing strings into typed values, field access by reflection, and sequences. Files
 * go into a JUnit temporary folder, so no test leaves anything behind.
 */
package com.emc.vipr.hdfs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.emc.hadoop.fs.vipr.FsServerDefaultsHack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FsServerDefaults;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The utility classes. */
public class UtilitiesTest {

    /**
     * JUnit creates this folder before each test and deletes it, with its contents, afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void csvWriterQuotesAndStartsRows() throws Exception {
        String name = new File(folder.getRoot(), "out.csv").getPath();
        CSVWriter writer = new CSVWriter(name);
        // A field is quoted when it holds a quote, a comma or a newline, and inner quotes are
        // doubled: a"b,c becomes "a""b,c". A plain field stays bare.
        writer.write(new String[] {"plain", "a\"b,c", "two\nlines"});
        writer.write(42L);
        // writeNewline ends the row with the platform line separator. No separator may follow the
        // last field before close.
        writer.writeNewline();
        writer.write(1.5);
        writer.close();
        String text = new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8);
        String nl = System.lineSeparator();
        assertEquals("plain,\"a\"\"b,c\",\"two\nlines\",42" + nl + "1.5", text);
    }

    @Test
    public void rolloverReplacesPlaceholders() {
        String year = new SimpleDateFormat("yyyy").format(new Date());
        // %PID% becomes the process id and %INTERVAL% the four-digit year for EVERY_YEAR.
        assertEquals("log-" + ProcessHelper.pid() + "-" + year + ".txt",
                RolloverHelper.generateFilename("log-%PID%-%INTERVAL%.txt", RolloverHelper.Interval.EVERY_YEAR));
        // With NEVER, %INTERVAL% becomes nothing at all, leaving log-.txt.
        assertEquals("log-.txt", RolloverHelper.generateFilename("log-%INTERVAL%.txt", RolloverHelper.Interval.NEVER));
    }

    @Test
    public void rolloverNamesStayWholeAcrossThreads() throws Exception {
        final AtomicInteger wrong = new AtomicInteger();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            // The dates are 40000000000 ms apart, about 463 days, so every field of the seconds
            // pattern can differ from one thread to the next.
            final Date date = new Date(1000000000000L + t * 40000000000L);
            final String expected = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(date);
            threads[t] = new Thread(new Runnable() {
                public void run() {
                    for (int i = 0; i < 20000; i++) {
                        if (!expected.equals(RolloverHelper.Interval.EVERY_SECOND.format(date))) {
                            wrong.incrementAndGet();
                        }
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(0, wrong.get());
    }

    @Test
    public void fileHelperMakesJoinsAndDeletes() throws Exception {
        String root = folder.getRoot().getPath();
        String deep = FileHelper.join(root, "a", "b");
        FileHelper.mkdirsNoFail(deep);
        // A second mkdirsNoFail on a directory that already exists must not fail.
        FileHelper.mkdirsNoFail(deep);
        assertTrue(FileHelper.isDirectory(deep));
        String file = FileHelper.join(deep, "f");
        // The file does not exist yet; truncating it to 10 must create it with exactly 10 bytes.
        FileHelper.truncate(file, 10);
        assertEquals(10, new File(file).length());
        assertEquals(deep, FileHelper.parent(file));
        // child drops the first path element: /a/b/c gives /b/c, and /a gives /.
        assertEquals("/b/c", FileHelper.child("/a/b/c"));
        assertEquals("/", FileHelper.child("/a"));
        // Deleting the top directory a must remove it with everything inside it and return true.
        assertTrue(FileHelper.delete(FileHelper.join(root, "a")));
        assertFalse(FileHelper.exists(file));
    }

    @Test
    public void reflectionMakesObjectsAndReachesFields() {
        // Upper-case K means 1024 (4K gives 4096), lower-case k means 1000 (4k gives 4000), and M
        // means 1024 * 1024 (3M gives 3145728). An enum constant is made from its name.
        assertEquals(Long.valueOf(4096), ReflectionHelper.makeObject(Long.class, "4K"));
        assertEquals(Integer.valueOf(4000), ReflectionHelper.makeObject(Integer.class, "4k"));
        assertEquals(Long.valueOf(3 * 1024 * 1024), ReflectionHelper.makeObject(Long.class, "3M"));
        assertEquals(Boolean.TRUE, ReflectionHelper.makeObject(Boolean.class, "true"));
        assertEquals(RolloverHelper.Interval.EVERY_DAY, ReflectionHelper.makeObject(RolloverHelper.Interval.class, "EVERY_DAY"));

        // new Configuration(false) loads no default resources, so every value below is the maker's
        // own default.
        FsServerDefaults defaults = FsServerDefaultsHack.make(new Configuration(false));
        assertEquals(FsServerDefaultsHack.DEFAULT_BLOCK_SIZE, defaults.getBlockSize());
        assertEquals(512, defaults.getBytesPerChecksum());
        assertEquals(64 * 1024, defaults.getWritePacketSize());
        assertEquals(1, defaults.getReplication());
        assertEquals(512 * 1024, defaults.getFileBufferSize());
        // setField must reach the field named replication and return true. The value is boxed as a
        // Short, so getField must return a Short equal to 3.
        assertTrue(ReflectionHelper.setField(defaults, "replication", (short) 3));
        assertEquals((short) 3, ReflectionHelper.getField(defaults, "replication"));
        // null is also an accepted value for setField.
        assertTrue(ReflectionHelper.setField(defaults, "checksumType", null));
        assertNull(ReflectionHelper.getField(defaults, "checksumType"));
    }

    @Test
    public void sequencesCompareConvertAndPrint() {
        Collection.Sequence<String> a = new Collection.ArraySequence<String>(Arrays.asList("x", "y", "x"));
        Collection.Sequence<String> b = new Collection.ArraySequence<String>(new String[] {"x", "y", "x"});
        // One sequence is built from a list and the other from an array; they must be equal both
        // through Collection.equals and through their own equals.
        assertTrue(Collection.equals(a, b));
        assertEquals(a, b);
        assertFalse(Collection.equals(a, new Collection.ArraySequence<String>("x")));
        // Converting to a set drops the repeated x.
        assertEquals(new HashSet<String>(Arrays.asList("x", "y")), Collection.Convert(a));
        StringBuilder sb = new StringBuilder();
        // An ArraySequence built from two sequences holds them one after the other. print writes
        // them inside braces, comma-separated, with no spaces.
        Collection.print(new Collection.ArraySequence<String>(a, new Collection.ArraySequence<String>("z")), sb);
        assertEquals("{x,y,x,z}", sb.toString());
        // The cast makes this a one-element varargs array holding null, not a null array, so index
        // 0 must give null.
        assertNull(new Collection.ArraySequence<String>((String) null).get(0));
    }
}
