package com.emc.hadoop.fs.vipr;

import com.emc.hadoop.fs.vipr.auth.IdentityTranslator;
import com.emc.hadoop.net.vipr.InstallationHandler;
import com.emc.vipr.hdfs.proto.Protocol;
import com.emc.vipr.hdfs.util.Collection;
import com.emc.vipr.hdfs.util.NetworkingHelper;
import com.emc.vipr.hdfs.util.Validate;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * Provides helper methods for {@link org.apache.hadoop.fs.FileSystem}
 * operations.
 */
public final class FileSystemHelper {
    /**
     * Every status built here reports a replication of 1; no replica count is read from the
     * server's status.
     */
    private static final int BLOCK_REPLICATION = 1;

    /**
     * Keeps the extended-ACL flag read from the server's ACL next to the plain mode bits, so a
     * caller can tell an entry carries more than its mode.
     */
    private static class ViPRFsPermission extends FsPermission {
        private boolean aclBit;
        public ViPRFsPermission(final short mode, final boolean aclBit) {
            super(mode);
            this.aclBit = aclBit;
        }

        public boolean getAclBit() {
            return this.aclBit;
        }
    }

    /**
     * Creates a {@link com.emc.vipr.hdfs.proto.Protocol.Permissions} object for the specified
     * {@link org.apache.hadoop.fs.permission.FsPermission}.
     * 
     * @param permission
     *            the permission bits for the {@link org.apache.hadoop.fs.FileSystem}.
     * @return the protobuf type for the specified permission object.
     */
    public static final Protocol.Permissions makePermissions(
            final FsPermission permission) {
        // A null permission maps to the protocol's empty permissions instead of failing.
        if (permission == null) {
            return Protocol.Permissions.EMPTY_PERMISSIONS;
        }
        return new Protocol.Permissions(permission.toShort());
    }

    /**
     * Creates a {@link org.apache.hadoop.fs.LocatedFileStatus} object for the specified
     * {@link org.apache.hadoop.fs.Path},{@link com.emc.vipr.hdfs.proto.Protocol.INodeStatus} and
     * IP address.
     * 
     * @param root
     *            the path to use as the root for the status.
     * @param status
     *            the status object for the path.
     * @param ipAddress
     *            the IP address for this status object.
     * @param port
     *            The port number.
     * @return a {@link org.apache.hadoop.fs.LocatedFileStatus} object for the specified path.
     * @throws IOException
     */
    public static final LocatedFileStatus makeLocatedFileStatus(
            final URI root, final Protocol.INodeStatus status, final String ipAddress, final int port, final Configuration conf) throws IOException {
        final FileStatus base = makeFileStatus(root, status,conf);
        // Only a FILE status gets block locations; directories, links and unspecified entries get
        // null locations.
        final BlockLocation[] locations = status.isFileStatus() ? makeBlockLocations(
                status.asFileStatus().blocks(), ipAddress, port,conf) : null;
        final LocatedFileStatus ret = new LocatedFileStatus(base, locations);
        // Guarded because FileStatus.getSymlink throws for an entry that is not a link.
        if (base.isSymlink()) {
            ret.setSymlink(base.getSymlink());
        }
        return ret;
    }

    /**
     * Creates a {@link org.apache.hadoop.fs.FileStatus} object for the specified
     * {@link org.apache.hadoop.fs.Path} and {@link com.emc.vipr.hdfs.proto.Protocol.INodeStatus}.
     *
     *
     * @param root
     *            the path to use as the root for the status.
     * @param status
     *            the status object for the path.
     * @param conf, configuration used in identity translation
     * @return a {@link org.apache.hadoop.fs.FileStatus} object for the specified path.
     * @throws IOException
     */
    @SuppressWarnings("deprecation")
    private static final FileStatus makeFileStatus(final URI root, final Protocol.INodeStatus status, final Configuration conf)
            throws IOException {
        Validate.isNotNull(root, "root");
        Validate.isNotNull(status, "status");

        final long modificationTimeMs = status.modificationTimeMs();
        final long accessTimeMs = status.accessTimeMs();
        final Path path = new Path(root.toString() + status.path());
        // Owner, group, mode bits and the ACL flag all come from the ACL, through a reader picked
        // by the configuration and the root's scheme.
        IdentityTranslator.AclReader translator = IdentityTranslator.makeReader(conf, root.getScheme());
        final String owner = translator.owner(status.acl());
        final String group = translator.group(status.acl());
        final Protocol.Permissions permissions = translator.permissions(status.acl());
        final boolean aclBit = translator.extended(status.acl());
        final FsPermission fspermissions = new ViPRFsPermission(permissions.value(), aclBit);
        switch (status.kind()) {
            // An UNSPECIFIED status only carries its real kind, so length and block size are
            // reported as 0.
            case UNSPECIFIED: {
                final Protocol.UnspecifiedStatus unspecified = status.asUnspecifiedINodeStatus();
                Path target = null;
                switch (unspecified.realKind()) {
                    case DIRECTORY:
                        return new FileStatus(0L, true,
                                BLOCK_REPLICATION, 0L,
                                modificationTimeMs, accessTimeMs, fspermissions,
                                owner, group, path);
                    case FILE:
                        return new FileStatus(0L, false,
                                BLOCK_REPLICATION, 0L,
                                modificationTimeMs, accessTimeMs, fspermissions,
                                owner, group, path);
                    case SYMLINK:
                        return new FileStatus(0, false, BLOCK_REPLICATION, 0,
                                modificationTimeMs, accessTimeMs, fspermissions,
                                owner, group, target, path);
                    default:
                        throw new IOException(
                                "Internal error: unexpected INodeStatus, status="
                                        + status);
                }
            }
            // Directories always report length 0 and block size 0.
            case DIRECTORY:
                return new FileStatus(0L, true, BLOCK_REPLICATION, 0L,
                        modificationTimeMs, accessTimeMs, fspermissions,
                        owner, group, path);
            // Only a FILE status supplies a real length and block size from the server.
            case FILE:
                final Protocol.FileStatus file = status.asFileStatus();
                final long blockSize = file.blockSize();
                final long fileLength = file.length();
                return new FileStatus(fileLength, false, BLOCK_REPLICATION,
                        blockSize, modificationTimeMs, accessTimeMs,
                        fspermissions, owner, group, path);
            case SYMLINK:
                Protocol.SymlinkStatus symFile = status.asSymlinkStatus();
                // The link target is used as the server gives it, without the root prefix that the
                // entry's own path gets.
                Path target = new Path(symFile.target());

                return new FileStatus(0, false,
                        BLOCK_REPLICATION, 0L, modificationTimeMs, accessTimeMs,
                        fspermissions, owner, group,target, path);
            // An unknown kind fails the whole call rather than yielding a partial status.
            default:
                throw new IOException("Internal error: unexpected INodeStatus, status=" + status);
        }
    }

    /**
     * Creates {@link org.apache.hadoop.fs.BlockLocation} objects for the specified block
     * location data. The block locations will cover the entire length of the
     * file.
     * 
     * @param blocks
     *            the collection of block locations provided by ViPR.
     * @param ipAddress
     *            the IP address to specify as the location for the blocks.
     * @param port
     *            The port number
     * @return an array of {@link org.apache.hadoop.fs.BlockLocation} objects
     * 
     * @throws IOException
     */
    public static final BlockLocation[] makeBlockLocations(
            final Collection.Sequence<Protocol.BlockLocation> blocks,
            final String ipAddress, final int port, final Configuration conf) throws IOException {
        // The range 0 to Long.MAX_VALUE keeps every block that holds a byte.
        return makeBlockLocations(blocks, 0, Long.MAX_VALUE, ipAddress, port, conf);
    }

    /**
     * Creates {@link org.apache.hadoop.fs.BlockLocation} objects for the specified block
     * location data.
     * 
     *
     * @param blocks
     *            the collection of block locations provided by ViPR.
     * @param minimum
     *            the minimum start offset of the blocks to return.
     * @param maximum
     *            the maximum end offset of the blocks to return.
     * @param ipAddress
     *            the IP address to specify as the location for the blocks.
     * @param port
     *            The port number.
     * @return an array of {@link org.apache.hadoop.fs.BlockLocation} objects
     * 
     * @throws IOException
     */
    public static final BlockLocation[] makeBlockLocations(
            final Collection.Sequence<Protocol.BlockLocation> blocks, final long minimum,
            final long maximum, final String ipAddress, final int port,
            final Configuration conf)
            throws IOException {
        // No block data gives null, not an empty array; an empty sequence gives an empty array.
        if (blocks == null) {
            return null;
        }
        final List<BlockLocation> ret = new ArrayList<BlockLocation>();
        // If an installation is known for this address, every block is reported on all of its
        // nodes; otherwise it is reported on the given address and port alone. All blocks share
        // the same names and hosts arrays.
        Collection.Sequence<Protocol.Node> installationNodes = InstallationHandler.getInstallation(conf, ipAddress);
        int size = 1;
        if (installationNodes != null) {
            size = installationNodes.length();
        }

        final String[] names = new String[size];
        final String[] hosts = new String[size];
        if (installationNodes == null) {
            hosts[0] = NetworkingHelper.hostname(ipAddress);
            names[0] = String.format("%s:%s", ipAddress, port);
        } else {
            for (int i = 0; i < installationNodes.length(); i++) {
                Protocol.Node head = installationNodes.get(i);
                names[i] = String.format("%s:%s", head.ip(), head.port());
                hosts[i] = head.hostname();
            }
        }

        // A block is kept when it holds a byte of [minimum, maximum), the end exclusive. With
        // minimum 100 and maximum 200, a block at offset 0 of length 100 (end 100) is dropped, and
        // so is one starting at 200. A block holding byte 100 or byte 199 is kept.
        for (int i = 0; i < blocks.length(); i++) {
            final BlockLocation block = makeBlockLocation(blocks.get(i), names, hosts);
            final long low = block.getOffset();
            final long high = low + block.getLength();
            final boolean isTooHigh = maximum <= low;
            final boolean isTooLow = minimum >= high;
            if (!isTooHigh && !isTooLow) {
                ret.add(block);
            }
        }

        return ret
                .toArray(new BlockLocation[ret.size()]);
    }

    /**
     * Creates a {@link org.apache.hadoop.fs.BlockLocation} based on the values in the
     * specified {@link com.emc.vipr.hdfs.proto.Protocol.BlockLocation} object.
     * 
     * @param blockLoc
     *            the block location object used to specify the block
     *            information for the returned object.
     * @param name
     *            the names of the nodes to use as the block location.
     * @param host
     *            the names of the hosts to use as the block location.
     * @return a {@link org.apache.hadoop.fs.BlockLocation} representing the specified
     *         {@link com.emc.vipr.hdfs.proto.Protocol.BlockLocation}.
     * 
     * @throws IOException
     */
    public static final BlockLocation makeBlockLocation(
            final Protocol.BlockLocation blockLoc,
            final String[] name, final String[] host) throws IOException {
        // A null block entry fails here; the name and host arrays are passed on as given.
        Validate.isNotNull(blockLoc, "blockLoc");
        return new BlockLocation(name, host,
                blockLoc.offset(), blockLoc.length());
    }

    /**
     * An empty implementation of {@link org.apache.hadoop.fs.RemoteIterator}.
     * 
     * @param <T>
     *            the iterator type.
     */
    public static final class EmptyRemoteIterator<T> implements
            RemoteIterator<T> {
        /**
         * next returns null instead of throwing, so callers must check hasNext first.
         */
        @Override
        public boolean hasNext() throws IOException {
            return false;
        }

        @Override
        public T next() throws IOException {
            return null;
        }
    }
}
