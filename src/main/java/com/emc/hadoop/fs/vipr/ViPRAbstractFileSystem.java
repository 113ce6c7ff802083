/*
 * Final ViPR AbstractFileSystem with no operations of its own; both constructors forward through
 * ViPRAbstractFileSystemBase26 to ViPRAbstractFileSystemBase, where the client and server defaults
 * are set up.
 */
package com.emc.hadoop.fs.vipr;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the protocol implementation for the {@link org.apache.hadoop.fs.FileSystem} layer.
 */
public final class ViPRAbstractFileSystem extends ViPRAbstractFileSystemBase26 {

    private static final Logger _log = LoggerFactory.getLogger(ViPRAbstractFileSystem.class);

    public ViPRAbstractFileSystem(final URI theUri,Configuration conf) throws IOException, URISyntaxException, IllegalAccessException {
        super(theUri,conf);
    }

    public ViPRAbstractFileSystem(final URI uri, final String supportedScheme, final boolean authorityNeeded,
            final int defaultPort, final Configuration conf) throws URISyntaxException, IOException {
        super(uri, supportedScheme, authorityNeeded, defaultPort,conf);
        // The five-argument path logs this line three times, once per class in the chain; the
        // two-argument path reaches the base through its this(...) call and logs the line only
        // once.
        _log.info("Initialized ViPRFS  for {}", uri);
    }
}
