package com.emc.hadoop.fs.vipr;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a concrete implementation of {@link org.apache.hadoop.fs.FileSystem} for the ViPR file system.
 */
public final class ViPRFileSystem extends ViPRFileSystemBase26 {

    private static final Logger _log = LoggerFactory.getLogger(ViPRFileSystem.class);

    /**
     * The length goes to the client without a range check; the path first goes through
     * makeAbsolute.
     */
    public void truncate(final Path f, final long truncateLength) throws IOException {
        _client.truncate(makeAbsolute(f), truncateLength);
    }
}
