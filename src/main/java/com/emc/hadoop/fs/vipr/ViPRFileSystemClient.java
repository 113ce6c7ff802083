package com.emc.hadoop.fs.vipr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the ViPR HDFS filesystem RPC protocol. Consider
 * {@link org.apache.hadoop.fs.FileSystem} first.
 * <p/>
 * This class represents a connection to a single HDFS instance in ViPR.
 */
public final class ViPRFileSystemClient extends ViPRFileSystemClientBase26 {
	/**
	 * Registered under ViPRFileSystemClientBase's name, so this class logs under that category.
	 */
	private static final Logger _log = LoggerFactory
			.getLogger(ViPRFileSystemClientBase.class);
}
