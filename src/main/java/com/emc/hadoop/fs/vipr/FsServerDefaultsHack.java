package com.emc.hadoop.fs.vipr;

import com.emc.vipr.hdfs.util.ReflectionHelper;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FsServerDefaults;

/**
 * Fills the fields of FsServerDefaults with fixed default values through reflection.
 */
public final class FsServerDefaultsHack {
    /**
     * 128 * 1024 * 1024 = 134,217,728 bytes, which fits in an int, so the product does not
     * overflow before it is widened to long.
     */
    public static final long DEFAULT_BLOCK_SIZE = 128 * 1024 * 1024;
    private static final int DEFAULT_BYTES_PER_CHECKSUM = 512;
    private static final int DEFAULT_WRITE_PACKET_SIZE = 64 * 1024;
    private static final short DEFAULT_REPLICATION = 1;
    private static final int DEFAULT_FILE_BUFFER_SIZE = 512 *1024;
    private static final boolean DEFAULT_ENCRYPT_DATA_TRANSFER = false;
    private static final long DEFAULT_TRASH_INTERVAL = 0;
    private static final int DEFAULT_CHECKSUM_TYPE = 0;

    /**
     * Populates a FsServerDefaults with some sane values. The checksum type is set to the first
     * enum constant, or to 0 if the field is not an enum.
     * @param conf the configuration is unused
     * @return the populated defaults
     */
    public static final FsServerDefaults make(Configuration conf) {
        try {
            FsServerDefaults defaults = new FsServerDefaults();
            // Each field is written by name through reflection; if a name is absent from this
            // FsServerDefaults, the whole call ends in the RuntimeException below.
            ReflectionHelper.setField(defaults, "blockSize", DEFAULT_BLOCK_SIZE);
            ReflectionHelper.setField(defaults, "bytesPerChecksum", DEFAULT_BYTES_PER_CHECKSUM);
            ReflectionHelper.setField(defaults, "writePacketSize", DEFAULT_WRITE_PACKET_SIZE);
            ReflectionHelper.setField(defaults, "replication", DEFAULT_REPLICATION);
            ReflectionHelper.setField(defaults, "fileBufferSize", DEFAULT_FILE_BUFFER_SIZE);
            ReflectionHelper.setField(defaults, "encryptDataTransfer", DEFAULT_ENCRYPT_DATA_TRANSFER);
            ReflectionHelper.setField(defaults, "trashInterval", DEFAULT_TRASH_INTERVAL);

            // The field's declared type decides the value: the first enum constant if it is an
            // enum, otherwise the integer 0.
            Class<?> type = defaults.getClass().getDeclaredField("checksumType").getType();
            Object value = type.isEnum() ? type.getEnumConstants()[0] : new Integer(DEFAULT_CHECKSUM_TYPE);

            ReflectionHelper.setField(defaults, "checksumType", value);
            return defaults;
        } catch (Throwable e) {
            throw new RuntimeException("Unexpected FsServerDefaults type. New Hadoop version?", e);
        }
    }
}
