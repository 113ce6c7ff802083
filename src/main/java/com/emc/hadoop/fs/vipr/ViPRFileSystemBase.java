/*
 * Adapts the Hadoop FileSystem API to a ViPRFileSystemClient. Path operations first resolve a
 * relative path against the working directory with makeAbsolute, apply the configured umask where
 * a permission is given, and hand the call to _client, which does the remote work. initialize must
 * run before use, because it sets up the client, the block size, the configuration read by
 * applyUMask, and the working directory. The working directory starts as "/" and becomes the
 * user's home directory once initialize finishes.
 */
package com.emc.hadoop.fs.vipr;

import com.emc.hadoop.net.vipr.ClientConnection;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.EnumSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViPRFileSystemBase extends FileSystem {
    private static final Logger _log = LoggerFactory.getLogger(ViPRFileSystemBase.class);

    @Override
    public void initialize(URI uri, Configuration conf) throws IOException {
        // The inherited setup runs first; among other things it sets the statistics object that
        // open, create and append later pass to the client.
        super.initialize(uri, conf);

        // Configure Hadoop security and ViPR client
        _client.initialize(uri, conf);

        // Determine the default block size for this file system (128 MB unless
        // configured per scheme).
        _defaultBlockSize = conf.getLong(String.format("fs.%s.blocksize",
                uri.getScheme()), FsServerDefaultsHack.DEFAULT_BLOCK_SIZE);

        // applyUMask reads the umask from getConf(), so the configuration must be stored before
        // any create or mkdirs call.
        setConf(conf);
        // getHomeDirectory needs the client initialized above for its root URI and user; the
        // makeQualified call inside it still sees the initial "/" working directory.
        _workingDir = getHomeDirectory();

    }

    public Token<?> getDelegationToken(String renewer) throws IOException {
        return _client.delegationTokenRequest(renewer);
    }

    public URI getUri() {
        return _client.root();
    }

    public String getScheme() {
        return _client.root().getScheme();
    }

    protected int getDefaultPort() {
        return ClientConnection.VIPRFS_DEFAULT_PORT;
    }

    public long getDefaultBlockSize() {
        return _defaultBlockSize;
    }

    public String getCanonicalServiceName() {
        return ViPRFileSystemClient.CANONICAL_SERVICE_NAME.toString();
    }

    public FSDataInputStream open(Path path, int bufferSize)
            throws IOException {
        return _client.open(makeAbsolute(path), bufferSize, statistics);
    }

    public FSDataOutputStream create(Path path, FsPermission permission,
            boolean overwrite, int bufferSize, short replication,
            long blockSize, Progressable progress) throws IOException {
        return _client.create(makeAbsolute(path), applyUMask(permission),
                bufferSize, overwrite, true, progress, statistics, blockSize);
    }

    public FSDataOutputStream createNonRecursive(Path path,
            FsPermission permission, EnumSet<CreateFlag> flags, int bufferSize,
            short replication, long blockSize, Progressable progress)
            throws IOException {
        // Rejects flag sets that Hadoop treats as invalid before any remote call is made.
        CreateFlag.validate(flags);

        boolean create = flags.contains(CreateFlag.CREATE);
        boolean append = flags.contains(CreateFlag.APPEND);
        // Examples: {CREATE} creates; {APPEND} appends; {CREATE, APPEND} creates only when the
        // path does not exist yet and appends otherwise, which costs one existence check on the
        // server.
        boolean isCreate = create && (!append || !_client.exists(makeAbsolute(path)));

        if (isCreate) {
            boolean overwrite = flags.contains(CreateFlag.OVERWRITE);
            // Unlike create(), this passes false for the boolean that follows overwrite.
            return _client.create(makeAbsolute(path), applyUMask(permission),
                    bufferSize, overwrite, false, progress, statistics,
                    blockSize);
        } else {
            return _client.append(makeAbsolute(path), bufferSize, progress,
                    statistics);
        }
    }

    public FSDataOutputStream append(Path path, int bufferSize,
            Progressable progress) throws IOException {
        return _client.append(makeAbsolute(path), bufferSize, progress,
                statistics);
    }

    public boolean rename(Path src, Path dst) throws IOException {
        return _client.rename(makeAbsolute(src), makeAbsolute(dst));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void rename(Path src, Path dst, Options.Rename... options)
            throws IOException {
        // Uses the option handling inherited from FileSystem rather than a client call of its own.
        super.rename(src, dst, options);
    }

    public boolean delete(Path path, boolean recursive) throws IOException {
        try {
            return _client.delete(makeAbsolute(path), recursive);
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Unchecked exceptions from the client are wrapped so that callers only ever see an
            // IOException.
            throw new IOException(e);
        }
    }

    public RemoteIterator<Path> listCorruptFileBlocks(Path path)
            throws IOException {
        // No corrupt-block reporting is done: the iterator is empty for any path.
        return new FileSystemHelper.EmptyRemoteIterator<Path>();
    }

    public FileStatus[] listStatus(Path path) throws FileNotFoundException,
            IOException {
        _log.debug("ViPRFileSystemBase::listStatus path {}", path.toUri().getPath());
        return _client.listStatus(makeAbsolute(path));
    }

    final public RemoteIterator<LocatedFileStatus> listLocatedStatus(Path path)
            throws IOException {
        return _client.listLocatedStatus(makeAbsolute(path));
    }

    public void setWorkingDirectory(Path newDir) {
        // A relative path is taken against the current working directory; there is no existence
        // check.
        _workingDir = makeAbsolute(newDir);
    }

    public Path getWorkingDirectory() {
        return _workingDir;
    }

    public Path getHomeDirectory() {
        // Example: with a root URI path of "/" and short user name "u1", this yields "/user/u1",
        // which is then qualified with the file system's scheme and authority.
        return makeQualified(new Path(getUri().getPath(), "user/"
                + _client._user.getShortUserName()));
    }

    /**
     * Creates the specified directory and any parent directories that don't
     * already exist.
     */
    public boolean mkdirs(Path path, FsPermission permission)
            throws ParentNotDirectoryException, FileAlreadyExistsException,
            IOException {
        try {
            // Success is reported only as true; every failure surfaces as an exception, with the
            // specific exception types passed through unchanged and only non-IO exceptions
            // wrapped.
            _client.mkdir(makeAbsolute(path), applyUMask(permission), true);
            return true;
        } catch (FileAlreadyExistsException e) {
            throw e;
        } catch (ParentNotDirectoryException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public FileStatus getFileStatus(Path path) throws IOException {
        return _client.stat(makeAbsolute(path));
    }

    public BlockLocation[] getFileBlockLocations(FileStatus file, long start,
            long len) throws IOException {
        // A null status gives null, and a LocatedFileStatus returns the locations it already
        // carries, ignoring start and len; any other status falls back to a remote lookup by path.
        if (file == null) {
            return null;
        } else if (file instanceof LocatedFileStatus) {
            return ((LocatedFileStatus) file).getBlockLocations();
        }
        return getFileBlockLocations(file.getPath(), start, len);
    }

    public BlockLocation[] getFileBlockLocations(Path path, long start, long len)
            throws IOException {
        return _client.getBlockLocations(makeAbsolute(path), start, len);
    }

    public FsStatus getStatus() throws IOException {
        // The no-argument form reports status for the root path.
        return getStatus(new Path("/"));
    }

    public FsStatus getStatus(Path path) throws IOException {
        return _client.getFsStatus(makeAbsolute(path));
    }

    public void setPermission(Path f, FsPermission permission)
            throws IOException {
        _client.setPermission(makeAbsolute(f), permission);
    }

    public void setOwner(Path f, String username, String groupname)
            throws IOException {
        _client.setOwner(makeAbsolute(f), username, groupname);
    }

    public void setTimes(Path f, long mtime, long atime) throws IOException {
        _client.setTimes(makeAbsolute(f), mtime, atime);
    }

    /**
     * If the given path is an absolute path, return it unchanged. Otherwise
     * prepend it with the current working directory.
     * 
     * @param path
     *            path
     * @return absolute path
     */
    protected final Path makeAbsolute(Path path) {
        // Example: with working directory /user/u1, "data/x" becomes /user/u1/data/x, while "/tmp"
        // is returned as is.
        if (!path.isAbsolute()) {
            return new Path(_workingDir, path);
        }
        return path;
    }

    /**
     * Applies the configured umask to the given permission; a null permission
     * stays null.
     */
    protected final FsPermission applyUMask(FsPermission permission) {
        // Example: a requested 0777 with umask 022 yields 0755.
        return permission != null ? permission.applyUMask(FsPermission
                .getUMask(getConf())) : null;
    }

    /**
     * One client per file system instance; subclasses use it directly for their own delegations.
     */
    protected final ViPRFileSystemClient _client = new ViPRFileSystemClient();
    /**
     * Holds -1 until initialize reads the configured or default value.
     */
    private long _defaultBlockSize = -1;

    /**
     * Serves as the base for makeAbsolute; it is changed by initialize and setWorkingDirectory and
     * is never checked for existence.
     */
    private Path _workingDir;

    {
        // Instance initializers run before any constructor body, so makeAbsolute has a "/" base
        // even before initialize.
        _workingDir = new Path("/");
    }
}
