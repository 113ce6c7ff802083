package com.emc.hadoop.fs.vipr;

import java.io.IOException;

/**
 * Indicates an error in the configuration for {@link ViPRFileSystem}.
 */
public class ConfigurationException extends IOException {
    /**
     * Being an IOException, this can be thrown from any file system method that declares
     * IOException.
     */
    private static final long serialVersionUID = 1L;

    public ConfigurationException() {
        super();
    }

    public ConfigurationException(final String msg) {
        super(msg);
    }
}
