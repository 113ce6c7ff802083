/*
 * Adapts Hadoop's AbstractFileSystem contract to the ViPRFileSystemClient held in _client. Each
 * path-taking operation first resolves its path with makeAbsolute against the working directory
 * "/" and then delegates to that client. The constructor must initialize the client before any
 * operation is called. When the configuration is null, the client is never initialized and
 * _defaults keeps its blank FsServerDefaults. A few calls, such as replication, checksums and
 * corrupt-block listing, are answered here without the client.
 */
package com.emc.hadoop.fs.vipr;

import com.emc.hadoop.net.vipr.ClientConnection;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.AbstractFileSystem;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FsServerDefaults;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.UnresolvedLinkException;
import org.apache.hadoop.fs.UnsupportedFileSystemException;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the protocol implementation for the {@link org.apache.hadoop.fs.FileSystem} layer.
 */
public class ViPRAbstractFileSystemBase extends AbstractFileSystem {

    private static final Logger _log = LoggerFactory.getLogger(ViPRAbstractFileSystemBase.class);

    public ViPRAbstractFileSystemBase(final URI theUri,Configuration conf) throws IOException, URISyntaxException, IllegalAccessException {
        // The URI's own scheme is used as the supported scheme, so the base class's scheme check
        // compares the URI with itself; an authority is required and the default port is the
        // client's constant.
        this(theUri,theUri.getScheme(),true,ClientConnection.VIPRFS_DEFAULT_PORT,conf);
    }

    public ViPRAbstractFileSystemBase(final URI uri, final String supportedScheme, final boolean authorityNeeded,
            final int defaultPort, final Configuration conf) throws URISyntaxException, IOException {
        super(uri, supportedScheme, authorityNeeded, defaultPort);
        // With a null conf both steps are skipped, leaving _client uninitialized and _defaults as
        // the blank instance. _client is already non-null here because field initializers run
        // right after super returns.
        if (conf != null) {
            _client.initialize(uri, conf);
            _defaults = FsServerDefaultsHack.make(conf);
        }
        _log.info("Initialized ViPRFS  for {}", uri);
    }

    @Override
    public int getUriDefaultPort() {
        // Always the client constant, whatever defaultPort was given to the five-argument
        // constructor.
        return ClientConnection.VIPRFS_DEFAULT_PORT;
    }

    @Override
    public FsServerDefaults getServerDefaults() throws IOException {
        // Returns the one instance built at construction, so every caller shares it.
        return _defaults;
    }

    @Override
    public FSDataOutputStream createInternal(Path path, EnumSet<CreateFlag> flag, FsPermission permission, int bufferSize, short replication, long blockSize, Progressable progress, Options.ChecksumOpt checksumOpt, boolean createParent) throws AccessControlException, FileAlreadyExistsException, FileNotFoundException, ParentNotDirectoryException, UnsupportedFileSystemException, UnresolvedLinkException, IOException {
        // Rejects flag combinations that Hadoop's CreateFlag forbids, before any remote call is
        // made.
        CreateFlag.validate(flag);
        boolean create = flag.contains(CreateFlag.CREATE);
        boolean append = flag.contains(CreateFlag.APPEND);
        // Create is chosen unless APPEND is also set and the file exists, and exists is queried
        // only when both CREATE and APPEND are present. CREATE alone gives create; CREATE|APPEND
        // gives create on a missing file and append on an existing one; APPEND alone, or OVERWRITE
        // without CREATE, gives append.
        final boolean isCreate = create && (!append || !_client.exists(makeAbsolute(path)));
        if (isCreate) {
            // OVERWRITE is read only on the create branch, and createParent and blockSize are
            // passed through unchanged.
            final boolean overwrite = flag.contains(CreateFlag.OVERWRITE);
            return _client.create(makeAbsolute(path), permission, bufferSize, overwrite, createParent, progress,
                    getStatistics(), blockSize);
        } else {
            return _client.append(makeAbsolute(path), bufferSize, progress, statistics);// no create, or append to an existing file
        }
    }

    @Override
    public boolean supportsSymlinks() {
        return true;
    }

    @Override
    public void createSymlink(Path target, Path link, boolean createParent) throws IOException {
        // Only the link path is made absolute; the target is passed as given, so a relative target
        // stays relative.
        _client.createSymlink(makeAbsolute(link), target, createParent);
    }

    @Override
    public Path getLinkTarget(Path path) throws IOException {
        // lstat describes the link itself rather than what it points to; Hadoop's
        // FileStatus.getSymlink throws an IOException when the path is not a symlink.
        final FileStatus status = _client.lstat(makeAbsolute(path));
        return status.getSymlink();
    }

    @Override
    public void mkdir(Path dir, FsPermission permission, boolean createParent)
            throws AccessControlException, FileAlreadyExistsException, FileNotFoundException, UnresolvedLinkException, IOException {
        _client.mkdir(makeAbsolute(dir), permission, createParent);
    }

    @Override
    public boolean delete(Path path, boolean recursive)
            throws AccessControlException, FileNotFoundException, UnresolvedLinkException, IOException {
        return _client.delete(makeAbsolute(path), recursive);
    }

    @Override
    public FSDataInputStream open(Path path, int bufferSize)
            throws AccessControlException, FileNotFoundException, UnresolvedLinkException, IOException {
        return _client.open(makeAbsolute(path), bufferSize, getStatistics());
    }

    @Override
    /**
     * setReplication is a no-op for ViPR metadata file system
     */
    public boolean setReplication(Path f, short replication)
            throws AccessControlException, FileNotFoundException, UnresolvedLinkException, IOException {
        // Returns false without contacting the client; FileSystemHelper builds statuses with
        // replication 1, and the server defaults also give 1.
        return false;
    }

    @Override
    public void renameInternal(Path src, Path dst)
            throws AccessControlException, FileAlreadyExistsException, FileNotFoundException, ParentNotDirectoryException, UnresolvedLinkException, IOException {
        _client.rename(makeAbsolute(src), makeAbsolute(dst));
    }

    @Override
    public void setPermission(Path f, FsPermission permission)
            throws AccessControlException, FileNotFoundException, UnresolvedLinkException, IOException {
        _client.setPermission(makeAbsolute(f), permission);
    }

    @Override
    public void setOwner(Path f, String username, String groupname)
            throws AccessControlException, FileNotFoundException, UnresolvedLinkException, IOException {
        _client.setOwner(makeAbsolute(f), username, groupname);
    }

    @Override
    public void setTimes(Path f, long mtime, long atime)
            throws AccessControlException, FileNotFoundException, UnresolvedLinkException, IOException {
        _client.setTimes(makeAbsolute(f), mtime, atime);
    }

    @Override
    /**
     * getFileChecksum is an no-op for VIPR Hdfs.
     */
    public FileChecksum getFileChecksum(Path f)
            throws AccessControlException, FileNotFoundException, UnresolvedLinkException, IOException {
        // A null result means no checksum is available for the file.
        return null;
    }

    @Override
    public FileStatus getFileStatus(Path path)
            throws AccessControlException, FileNotFoundException, UnresolvedLinkException, IOException {
        // Uses stat, whereas getFileLinkStatus uses lstat to describe a link itself.
        return _client.stat(makeAbsolute(path));
    }

    @Override
    public BlockLocation[] getFileBlockLocations(Path path, long start, long len)
            throws AccessControlException, FileNotFoundException, UnresolvedLinkException, IOException {
        return _client.getBlockLocations(makeAbsolute(path), start, len);
    }

    @Override
    public RemoteIterator<Path> listCorruptFileBlocks(Path path)
            throws IOException {
        // Corrupt blocks are never reported, because this iterator's hasNext is always false.
        return new FileSystemHelper.EmptyRemoteIterator<Path>();
    }

    @Override
    public FileStatus[] listStatus(Path path)
            throws AccessControlException, FileNotFoundException, UnresolvedLinkException, IOException {
        return _client.listStatus(makeAbsolute(path));
    }

    @Override
    public final RemoteIterator<LocatedFileStatus> listLocatedStatus(
            Path path) throws IOException {
        // Declared final, so subclasses cannot change how located listings are produced.
        return _client.listLocatedStatus(makeAbsolute(path));
    }

    @Override
    public void setVerifyChecksum(boolean verifyChecksum)
            throws AccessControlException, IOException {
        // NO-OP
    }

    @Override
    public FileStatus getFileLinkStatus(Path path)
            throws AccessControlException, FileNotFoundException, UnsupportedFileSystemException, IOException {
        return _client.lstat(makeAbsolute(path));
    }

    @Override
    public FsStatus getFsStatus(Path path)
            throws AccessControlException, FileNotFoundException, UnresolvedLinkException, IOException {
        return _client.getFsStatus(makeAbsolute(path));
    }

    @Override
    public FsStatus getFsStatus() throws AccessControlException, FileNotFoundException, IOException {
        // The status of the whole file system is taken as the status of the root path.
        return getFsStatus(new Path("/"));
    }

    @Override
    public Path getHomeDirectory() {
        // Builds /user/<short user name> from the client's _user field and qualifies it with this
        // file system's URI.
        return new Path("/user/" + _client._user.getShortUserName()).makeQualified(getUri(), null);
    }

    protected final Path makeAbsolute(final Path path) {
        // A relative path keeps only its path part and is joined to _workingDir, so "a/b" becomes
        // "/a/b"; absolute paths are returned unchanged.
        if (!path.isAbsolute()) {
            return new Path(_workingDir, path.toUri().getPath());
        }
        return path;
    }

    /**
     * Nothing in this class reassigns it, so every relative path resolves under the root.
     */
    private Path _workingDir = new Path("/");
    /**
     * The single client shared by every operation here and in subclasses; the constructor
     * initializes it only when conf is not null.
     */
    protected final ViPRFileSystemClient _client = new ViPRFileSystemClient();
    /**
     * Replaced by FsServerDefaultsHack.make in the constructor when conf is not null.
     */
    protected FsServerDefaults _defaults = new FsServerDefaults();
}
