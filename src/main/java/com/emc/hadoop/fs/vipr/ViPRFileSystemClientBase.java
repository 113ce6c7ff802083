/*
 * Client side of a Hadoop file system: each file operation becomes a protocol request to a storage
 * service for a single namespace and bucket. initialize must run first, because it records the
 * user, configuration, root URI, namespace, bucket, trusted status and ACL writer that every later
 * request uses. Most operations go through sendRequest, which opens a connection, checks the reply
 * and closes it. open, create, append and listLocatedStatus instead pass the still-open socket to
 * a stream or iterator that reads or writes the following data. Before sending, paths are reduced
 * to server-side paths by strip. Failures are logged with the last message sent and the request
 * details, then raised through ExceptionHelper according to the reply status.
 */
package com.emc.hadoop.fs.vipr;

import com.emc.hadoop.fs.vipr.auth.IdentityTranslator;
import com.emc.hadoop.fs.vipr.auth.ViPRDelegationTokenIdentifier;
import com.emc.hadoop.fs.vipr.util.CrackedUri;
import com.emc.hadoop.fs.vipr.util.ExceptionHelper;
import com.emc.hadoop.fs.vipr.util.ViPRFileSystemUtility;
import com.emc.hadoop.net.vipr.ClientConnection;
import com.emc.hadoop.net.vipr.InstallationHandler;
import com.emc.vipr.hdfs.proto.Protocol;
import com.emc.vipr.hdfs.proto.ProtocolHelper;
import com.emc.vipr.hdfs.util.Collection;
import com.emc.vipr.hdfs.util.Validate;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import org.apache.hadoop.security.AccessControlException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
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
import org.apache.hadoop.fs.UnsupportedFileSystemException;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Functions as a base class for the Hadoop FileSystem client.  This class manages
 * a provides base level support for the various Hadoop FileSystem functions.
 *
 */
public class ViPRFileSystemClientBase {

    private static final Logger _log = LoggerFactory.getLogger(ViPRFileSystemClientBase.class);

    // ViPRFS ---
    public static final Text CANONICAL_SERVICE_NAME = new Text("ViPR");

    /**
     * Initializes the file system client.
     *
     * @param uri
     *            the vipr file system uri
     * @param conf
     *            runtime configuration
     * @throws IOException
     *             if the client cannot be initialized.
     */
    public final void initialize(URI uri, Configuration conf) throws IOException {
        // Scheme, authority and host must all be non-empty; otherwise Validate rejects the URI
        // before any connection state is touched.
        Validate.isNotNullOrEmpty(uri.getScheme(), "uri.scheme");
        Validate.isNotNullOrEmpty(uri.getAuthority(), "uri.authority");

        Validate.isNotNullOrEmpty(uri.getHost(), "uri.host");

        // The Hadoop user is captured once here; it goes to the connection setup, into the request
        // details, and becomes the owner name in delegation token identifiers.
        _user = UserGroupInformation.getCurrentUser();

        // The connection is initialized before the URI is cracked, so a URI that lacks a namespace
        // and bucket fails only after this step has run.
        _clientConnection.initialize(conf, uri, _user);
        _conf = conf;
        _hostFromUri = uri.getHost();


        // CrackedUri resolves the URI against the installations listed in the configuration; a
        // null root means no namespace and bucket could be found, and that is reported as a
        // RuntimeException, not an IOException.
        CrackedUri cracked = new CrackedUri(uri, InstallationHandler.installations(conf));
        boolean isFullyQualified = cracked.root() != null;
        if (!isFullyQualified) {
            throw new RuntimeException("Uri '" + uri + "' must contain namespace/bucket. Missing installation?");
        }
        // Root, namespace and bucket are fixed for the client's lifetime and are put into every
        // request message and every returned file status.
        _root = cracked.root();
        _namespace = cracked.namespace();
        _bucket = cracked.bucket();

        // Read once from the configuration and passed unchanged in every request message this
        // class builds.
        _hdfsTrustedStatus = ViPRFileSystemUtility.getHdfsTrustedUserStatus(conf);

        // Writer chosen by URI scheme; it turns Hadoop permissions and user/group names into their
        // wire form for create, mkdir, setPermission and setOwner.
        _writer = IdentityTranslator.makeWriter(conf, uri.getScheme());

        // Stored in a static field, so one value is shared by every instance of this class and is
        // used only in error logs.
        _requestDetails = "User: " + _user + ", host: " + _hostFromUri + ", namespace: "  + _namespace + ", bucket: " + _bucket;
    }

    /**
     * @return root of the vipr namespace
     */
    public final URI root() {
        // Null until initialize has succeeded.
        return _root;
    }


    public final FSDataInputStream open(Path pathName, int bufferSize, FileSystem.Statistics statistics) throws IOException {
        // Opening is a seek to offset 0 without an etag; the server's etag comes back together
        // with the open data socket.
        ProtocolHelper.Etag<Socket> result = seek(pathName, 0, ProtocolHelper.NO_ETAG, bufferSize);
        // The socket is not closed here on success: it belongs to the input stream, which also
        // receives this client and the server's etag.
        ViPRInputStream input = new ViPRInputStream(this, result.value(), pathName, result.etag(), bufferSize, statistics);
        return new FSDataInputStream(input);
    }


    /**
     * Seeks to the position of the file based on an etag
     *
     * @param pathName
     * @param offset
     * @param etag
     * @param bufferSize
     * @return
     * @throws IOException
     */
    final ProtocolHelper.Etag<Socket> seek(Path pathName, long offset, String etag, int bufferSize) throws IOException {
        validatePath(pathName);

        if (_log.isDebugEnabled()) {
            _log.debug("Sending seek request for '" + pathName + "' @ offset=" + offset + " (etag='" + etag + "')");
        }

        Protocol.Message request = null;
        try {
           // A message that cannot be built is turned into a status-based exception:
           // IllegalArgumentException (for instance from a bad offset) maps to ERROR_END_OF_FILE,
           // and any other exception maps to ERROR.
           request = new Protocol.ReadRequestMessage(_namespace, _bucket, strip(pathName), offset, etag, _hdfsTrustedStatus);
           _messageSent = request; // for error reporting.
        }catch (IllegalArgumentException e) {
           _log.error("IllegalArgumentException error: {}", e);
           ExceptionHelper.throwException(Protocol.Status.ERROR_END_OF_FILE);
        }catch (Exception e) {
           _log.error("Exception: {}", e);
           ExceptionHelper.throwException(Protocol.Status.ERROR);
        }

        // The connection's first reply decides the outcome; only a RESPONSE with status OK leaves
        // the socket open for file data.
        ClientConnection.DataConnection connection = _clientConnection.open(request);

        switch (connection.getReply().kind()) {
            case RESPONSE:
            {
                Protocol.ResponseMessage response = connection.getReply().asResponseMessage();

                switch (response.status()) {
                    case OK:
                    {
                        Socket socket = connection.getSocket();

                        Protocol.EtagInfo etaginfo;
                        try {
                            // Once OK is returned, the server sends an etag record before the
                            // data; if it cannot be read, the socket is closed so it does not
                            // leak, and the error is rethrown.
                            etaginfo = ProtocolHelper.readEtagMessage(connection.getSocket().getInputStream());
                        } catch (IOException e) {
                            closeConnectionNoThrow(connection);
                            throw e;
                        }

                        // The open socket and the etag go back to the caller, who then owns the
                        // socket.
                        return new ProtocolHelper.Etag<Socket>(socket, etaginfo.etag());
                    }
                    default:
                    {
                        // The connection is closed before the status is turned into an exception;
                        // permission failures also log the request details and the message sent.
                        closeConnectionNoThrow(connection);
                        if (response.status() == Protocol.Status.ERROR_INSUFFICIENT_PERMISSIONS) {
                            _log.error("Permissions failure for request: {}", _requestDetails);
                            if (_messageSent != null) {
                                _log.error("Request message sent: " + _messageSent.toString());
                            }
                        }
                        ExceptionHelper.throwException(response.status());
                        return null;
                    }
                }
            }
            default:
            {
                // A reply that is not a response message at all is reported as a generic ERROR
                // after closing the connection.
                closeConnectionNoThrow(connection);
                _log.error("Response failure for request: {}", _requestDetails);
                if (_messageSent != null) {
                    _log.error("Message sent: " + _messageSent.toString());
                }
                ExceptionHelper.throwException(Protocol.Status.ERROR);
                return null;
            }
        }
    }

    /**
     * Creates a new file given its path name.
     *
     * @param pathName
     * @param permission
     * @param createParent
     * @param progress
     * @return output stream for writing to the file
     * @throws IOException
     */
    public final FSDataOutputStream create(Path pathName, FsPermission permission, int bufferSize, boolean overwrite, boolean createParent, Progressable progress, FileSystem.Statistics statistics, long blockSize) throws IOException {
        // Writes to the new file go straight over the socket of this request's connection.
        validatePath(pathName);

        // A null permission becomes the file default with the configured umask, which the writer
        // then converts to protocol permissions.
        Protocol.Permissions permissions = _writer.permissions(FileSystemHelper.makePermissions(ensure(permission, true)));
        Protocol.Message request = new Protocol.CreateRequestMessage(_namespace, _bucket, strip(pathName), permissions, blockSize, overwrite, createParent, _hdfsTrustedStatus);
        _messageSent = request; // for error reporting.

        ClientConnection.DataConnection connection = _clientConnection.open(request);

        switch (connection.getReply().kind()) {
            case RESPONSE:
            {
                Protocol.ResponseMessage response = connection.getReply().asResponseMessage();

                switch (response.status()) {
                    case OK:
                    {
                        // Writing starts at position 0; on OK the socket belongs to the output
                        // stream and is not closed here.
                        ViPROutputStream output = new ViPROutputStream(connection.getSocket(), bufferSize, progress, 0, blockSize);
                        return new FSDataOutputStream(output, statistics);
                    }
                    default:
                    {
                        // Non-OK statuses close the connection first, so only the exception
                        // reaches the caller.
                        closeConnectionNoThrow(connection);
                        if (response.status() == Protocol.Status.ERROR_INSUFFICIENT_PERMISSIONS) {
                            _log.error("Permissions failure for request: {}", _requestDetails);
                            if (_messageSent != null) {
                                _log.error("Request message sent: " + _messageSent.toString());
                            }
                        }
                        ExceptionHelper.throwException(response.status());
                        return null;
                    }
                }
            }
            default:
            {
                closeConnectionNoThrow(connection);
                _log.error("Response failure for request: {}", _requestDetails);
                if (_messageSent != null) {
                    _log.error("Message sent: " + _messageSent.toString());
                }
                ExceptionHelper.throwException(Protocol.Status.ERROR);
                return null;
            }
        }
    }


    /**
     * The target travels as its full string form, together with a symlink type derived from it;
     * true is returned whenever sendRequest does not throw.
     */
    public final boolean createSymlink(Path path, Path target, boolean createParent) throws IOException {
        validatePath(path);
        validatePath(target);

        Protocol.SymlinkType type = determineSymlinkType(target);
        Protocol.Message request = new Protocol.CreateSymLinkRequestMessage(_namespace, _bucket, strip(path), type, target.toString(), createParent, _hdfsTrustedStatus);

        sendRequest(request);
        return true;
    }


    private final Protocol.SymlinkType determineSymlinkType(Path target) {
        if (!target.isAbsolute()) {
            return Protocol.SymlinkType.RELATIVE;
        }
        else if(target.toString().startsWith("/")){
            return Protocol.SymlinkType.ABSOLUTE;
        }
        else {
            return Protocol.SymlinkType.EXTERNAL;
        }
    }

    /**
     * Creates a directory given its path name.
     *
     * @param dir
     * @param permission
     * @param createParent
     * @throws IOException
     * @throws FileAlreadyExistsException
     * @throws ParentNotDirectoryException
     * @throws AccessControlException
     */
    public final void mkdir(Path dir, FsPermission permission, boolean createParent)
            throws AccessControlException, ParentNotDirectoryException, FileAlreadyExistsException, IOException {
        validatePath(dir);
        // A null permission here falls back to the directory default, not the file default, with
        // the configured umask applied.
        Protocol.Permissions permissions = _writer.permissions(FileSystemHelper.makePermissions(ensure(permission, false)));
        Protocol.Message request = new Protocol.MkDirRequestMessage(_namespace, _bucket, strip(dir), permissions, createParent, _hdfsTrustedStatus);
        try {
            sendRequest(request);
        } catch (FileAlreadyExistsException ex) {
            throw ex;
        } catch (ParentNotDirectoryException ex) {
            throw ex;
        } catch (IOException ex) {
            throw ex;
        }
    }

    /**
     * Deletes a single entry, directory, symlink, or one or more files and directories,
     * depending on the 'recursive' parameter.
     *
     * @param path directory holding the path info of the object to delete
     * @param recursive if true, will delete one or more files and directories
     * @return true if the delete was successful
     * @throws FileNotFoundException
     * @throws AccessControlException
     * @throws IOException
     */
    public final boolean delete(Path path, boolean recursive) throws AccessControlException, FileNotFoundException, IOException {
        // The result is always true; every failure arrives as an exception from sendRequest
        // instead of a false return.
        validatePath(path);
        Protocol.Message request = new Protocol.DeleteRequestMessage(_namespace, _bucket, strip(path), recursive, _hdfsTrustedStatus);
        sendRequest(request);
        return true;
    }


    public final BlockLocation[] getBlockLocations(Path path, long start, long len) throws IOException {
        validatePath(path);
        // Block locations come from a plain stat request; the block list is part of the returned
        // file status.
        Protocol.Message request = new Protocol.StatRequestMessage(_namespace, _bucket, strip(path), _hdfsTrustedStatus);
        _messageSent = request; // for error reporting.
        ClientConnection.DataConnection connection = _clientConnection.open(request);

        try {
            // checkResponse throws on any non-OK reply; the finally block closes the connection on
            // both success and failure, since the full status is read before returning.
            checkResponse(connection.getReply());

            Protocol.INodeStatus current = ProtocolHelper.readINodeStatus(connection.getSocket().getInputStream());

            // Block locations exist only for files, so a directory or symlink status raises
            // ERROR_OPERATION_ONLY_SUPPORTED_FOR_FILE.
            if (!current.isFileStatus()) {
                ExceptionHelper.throwException(Protocol.Status.ERROR_OPERATION_ONLY_SUPPORTED_FOR_FILE);
                return null;
            }

            Collection.Sequence<Protocol.BlockLocation> blocks = current.asFileStatus().blocks();
            // For example, start 100 and len 50 give the range 100 to 150 passed to
            // makeBlockLocations.
            // The connection's server address and port are reported as the host of every block.
            Socket socket = connection.getSocket();
            String ip = socket.getInetAddress().getHostAddress();
            int port = socket.getPort();

            return FileSystemHelper.makeBlockLocations(blocks, start, start + len, ip, port, _conf);
        }
        finally {
            closeConnectionNoThrow(connection);
        }
    }

    public final FsStatus getFsStatus(Path path) throws AccessControlException, FileNotFoundException, IOException {
        validatePath(path);
        Protocol.Message request = new Protocol.FsStatusRequestMessage(_namespace, _bucket, strip(path), _hdfsTrustedStatus);
        // sendRequest has already rejected non-OK replies and closed the connection; the reply
        // must still be the specific file system status type.
        Protocol.ResponseMessage reply = sendRequest(request);
        if (!reply.isFsStatusResponseMessage()) {
            _log.error(reply.toString());
            _log.error("Response failure for request: {}", _requestDetails);
            if (_messageSent != null) {
                _log.error("Message sent: " + _messageSent.toString());
            }
            ExceptionHelper.throwException(Protocol.Status.ERROR);
            return null;
        }
        Protocol.FsStatusResponseMessage response = reply.asFsStatusResponseMessage();
        // Capacity, used and remaining space come from the reply in that order, matching the
        // FsStatus constructor arguments.
        return new FsStatus(response.capacity(), response.used(), response.remaining());
    }


    public final FSDataOutputStream append(Path pathName, int bufferSize, Progressable progress, FileSystem.Statistics statistics) throws IOException {
        validatePath(pathName);

        // The append request has no permissions and no block size; both the starting position and
        // the block size come from the server's status reply.
        Protocol.Message request = new Protocol.AppendRequestMessage(_namespace, _bucket, strip(pathName), _hdfsTrustedStatus);
        _messageSent = request; // for error reporting.
        ClientConnection.DataConnection connection = _clientConnection.open(request);

        switch (connection.getReply().kind()) {
            case RESPONSE:
            {
                Protocol.ResponseMessage response = connection.getReply().asResponseMessage();

                switch (response.status()) {
                    case OK:
                    {
                        Protocol.INodeStatus current;
                        try {
                            // tryReadINodeStatus may return null; a null status or a non-file
                            // status is handled below as a generic failure.
                            current = ProtocolHelper.tryReadINodeStatus(connection.getSocket().getInputStream());
                        } catch (IOException e) {
                            closeConnectionNoThrow(connection);
                            throw e;
                        }

                        if (current != null && current.isFileStatus()) {
                            // Writing continues at the current end of the file: a 300-byte file
                            // yields an output stream starting at position 300, using the file's
                            // own block size.
                            long position = current.asFileStatus().length();
                            long blockSize = current.asFileStatus().blockSize();

                            // On success the socket belongs to the output stream and stays open.
                            ViPROutputStream output = new ViPROutputStream(connection.getSocket(), bufferSize, progress, position, blockSize);
                            return new FSDataOutputStream(output, statistics);
                        }
                        else {
                            closeConnectionNoThrow(connection);
                            _log.error("Response failure for request: {}", _requestDetails);
                            if (_messageSent != null) {
                                _log.error("Message sent: " + _messageSent.toString());
                            }
                            ExceptionHelper.throwException(Protocol.Status.ERROR);
                            return null;
                        }
                    }
                    default:
                    {
                        closeConnectionNoThrow(connection);
                        if (response.status() == Protocol.Status.ERROR_INSUFFICIENT_PERMISSIONS) {
                            _log.error("Permissions failure for request: {}", _requestDetails);
                            if (_messageSent != null) {
                                _log.error("Request message sent: " + _messageSent.toString());
                            }
                        }
                        ExceptionHelper.throwException(response.status());
                        return null;
                    }
                }
            }
            default:
            {
                closeConnectionNoThrow(connection);
                _log.error("Response failure for request: {}", _requestDetails);
                if (_messageSent != null) {
                    _log.error("Message sent: " + _messageSent.toString());
                }
                ExceptionHelper.throwException(Protocol.Status.ERROR);
                return null;
            }
        }
    }

    public final FileStatus[] listStatus(Path path) throws AccessControlException, FileNotFoundException, IOException {
        // The iterator is drained completely, which also reaches end of stream and closes its
        // socket; an empty directory yields an empty array.
        RemoteIterator<LocatedFileStatus> iter = listLocatedStatus(path);

        ArrayList<FileStatus> ret = new ArrayList<FileStatus>();
        while (iter.hasNext()) {
            ret.add(iter.next());
        }

        return ret.toArray(new FileStatus[ret.size()]);
    }



    /**
     * Retrieves the located file status of one or more entries. If the path is a directory,
     * the file status of all contained nodes is returned.
     *
     * @param path the base filesystem path (e.g., "vipr:/my-folder")
     * @return iterator over the located file status entries belonging to the base path
     * @throws AccessControlException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public final RemoteIterator<LocatedFileStatus> listLocatedStatus(Path path) throws AccessControlException, FileNotFoundException, IOException {
        validatePath(path);
        // One list request returns the entries one by one as status records on the same socket,
        // read by the iterator below.
        Protocol.Message request = new Protocol.ListRequestMessage(_namespace, _bucket, strip(path), _hdfsTrustedStatus);
        _messageSent = request;
        ClientConnection.DataConnection connection = _clientConnection.open(request);

        switch(connection.getReply().kind()) {
            case RESPONSE: {
                Protocol.ResponseMessage response = connection.getReply().asResponseMessage();

                switch (response.status()) {
                    case OK: {
                        // On OK the socket is passed to the iterator, which closes it at end of
                        // stream or on a read error.
                        return new INodeStatusRemoteIterator(connection.getSocket(), _root, _conf);
                    }
                    default: {
                        closeConnectionNoThrow(connection);
                        if (response.status() == Protocol.Status.ERROR_INSUFFICIENT_PERMISSIONS) {
                            // In this method, permission failures are logged at debug level, and
                            // the exception gets the operation name and the path text as added
                            // context.
                            _log.debug("Permissions failure for request: {}", _requestDetails);
                            if (_messageSent != null) {
                                _log.debug("Request message sent: " + _messageSent.toString());
                            }
                        }
                        ExceptionHelper.throwException(response.status(), "listLocatedStatus", "Insufficient permission for " + path.toUri().getPath());
                        return null;
                    }
                }
            }
            default: {
                closeConnectionNoThrow(connection);
                _log.error("Response failure for request: {}", _requestDetails);
                if (_messageSent != null) {
                    _log.error("Message sent: " + _messageSent.toString());
                }
                ExceptionHelper.throwException(Protocol.Status.ERROR);
                return null;
            }
        }
    }

    /**
     * Streams one status record per entry from the list socket and holds at most one entry read
     * ahead. The socket is closed once the end of the stream is reached or a read fails.
     */
    private final class INodeStatusRemoteIterator implements RemoteIterator<LocatedFileStatus> {
        /**
         * Root and configuration are kept so that each record can be turned into a
         * LocatedFileStatus with fully qualified paths.
         */
        public INodeStatusRemoteIterator(Socket socket, URI root, Configuration conf) {
            _socket = socket;
            _root = root;
            _conf = conf;
        }

        @Override
        public boolean hasNext() throws IOException {
            // An entry already read ahead is reported without touching the socket, so repeated
            // hasNext calls do not consume records.
            if (_current != null) {
                return true;
            }

            return readNext();
        }

        @Override
        public LocatedFileStatus next() throws IOException {
            // When the stream is exhausted, next returns null rather than throwing, because
            // _current stays null.
            if (_current == null) {
                readNext();
            }

            LocatedFileStatus ret = _current;
            // Clearing the read-ahead slot makes the next hasNext or next call read a fresh
            // record.
            _current = null;
            return ret;
        }

        private final boolean readNext() throws IOException {
            // Once the end flag is set the socket is already closed, so no further read is tried.
            if (_eof) {
                return false;
            }

            try {
                Protocol.INodeStatus current = ProtocolHelper.tryReadINodeStatus(_socket.getInputStream());

                // A null record marks the normal end of the listing.
                if (current == null) {
                    _eof = true;
                    closeSocketNoThrow(_socket);
                    return false;
                }

                // The server address and port of this connection are attached as the location of
                // each entry.
                String ip = _socket.getInetAddress().getHostAddress();
                int port = _socket.getPort();
                _current = FileSystemHelper.makeLocatedFileStatus(_root, current, ip, port, _conf);
                return true;
            } catch (IOException e) {
                // A failed read ends the listing as well.
                _eof = true;
                closeSocketNoThrow(_socket);
                throw e;
            }
        }

        private LocatedFileStatus _current = null;
        private boolean _eof = false;
        private final Socket _socket;
        private final URI _root;
        private final Configuration _conf;
    }

    public final boolean exists(Path path) throws IOException {
        try {
            // Only FileNotFoundException means absent; any other IOException from stat is passed
            // on to the caller.
            return stat(path) != null;
        }
        catch (FileNotFoundException error) {
            return false;
        }
    }

    public final FileStatus stat(Path path) throws IOException {
        validatePath(path);
        // stat and lstat differ only in the request message type; both go through
        // sendFileStatusRequest.
        Protocol.Message request = new Protocol.StatRequestMessage(_namespace, _bucket, strip(path), _hdfsTrustedStatus);
        _messageSent = request;
        return sendFileStatusRequest(request);
    }

    public final FileStatus lstat(Path path) throws AccessControlException, FileNotFoundException, UnsupportedFileSystemException, IOException {
        validatePath(path);
        Protocol.Message request = new Protocol.LinkStatRequestMessage(_namespace, _bucket, strip(path), _hdfsTrustedStatus);
        _messageSent = request;
        return sendFileStatusRequest(request);
    }

    public final boolean rename(Path src, Path dst) throws IOException {
        validatePath(src);
        validatePath(dst);
        // Both paths are stripped on their own and sent together in a single rename request; true
        // is returned whenever no exception is thrown.
        Protocol.Message request = new Protocol.RenameRequestMessage(_namespace, _bucket, strip(src), strip(dst), _hdfsTrustedStatus);
        sendRequest(request);
        return true;
    }

    public final void setPermission(Path path, FsPermission permission) throws FileNotFoundException, IOException {
        validatePath(path);
        Validate.isNotNull(permission, "permission");

        // The permission travels as its short value, for example 0755 becomes 493.
        Protocol.Permissions requested = new Protocol.Permissions(permission.toShort()); // wire format
        // The writer is first tried with no existing ACL; a null result means it needs the entry's
        // current ACL.
        Protocol.Permissions permissions = _writer.tryUpdatePermissions(requested, null);

        if (permissions == null) {
            // A stat of the path fetches the current ACL so the writer can try again; this costs
            // one extra round trip.
            Protocol.Message stat = new Protocol.StatRequestMessage(_namespace, _bucket, strip(path), _hdfsTrustedStatus);
            Protocol.INodeStatus existing = sendINodeStatusRequest(stat);
            _messageSent = stat;
            permissions = _writer.tryUpdatePermissions(requested, existing.acl());
        }

        Protocol.Message request = new Protocol.UpdatePermissionRequestMessage(_namespace, _bucket, strip(path), permissions, _hdfsTrustedStatus);
        sendRequest(request);
    }

    public final void setOwner(Path path, String username, String groupname) throws FileNotFoundException, IOException {
        validatePath(path);
        // At least one of owner and group must be given; a missing one is sent as an empty string,
        // not translated.
        validateOwner(username, groupname);
        String owner = (username == null) ? "" : _writer.owner(username);
        String group = (groupname == null) ? "" : _writer.group(groupname);
        Protocol.Message request = new Protocol.UpdateOwnerRequestMessage(_namespace, _bucket, strip(path), owner, group, _hdfsTrustedStatus);
        sendRequest(request);
    }


    public final void setTimes(Path path, long mtime, long atime) throws FileNotFoundException, IOException {
        validatePath(path);
        // Both times are sent unchanged, with no check of their values.
        Protocol.Message request = new Protocol.UpdateTimesRequestMessage(_namespace, _bucket, strip(path), mtime, atime, _hdfsTrustedStatus);
        sendRequest(request);
    }



    public final void truncate(Path path, long size) throws IOException {
        validatePath(path);

        // The target size is sent unchanged; the server decides whether the size is valid for the
        // file.
        Protocol.Message request = new Protocol.TruncateRequestMessage(_namespace, _bucket, strip(path), size, _hdfsTrustedStatus);

        sendRequest(request);
    }

    public final Token<ViPRDelegationTokenIdentifier> delegationTokenRequest(String renewer) throws IOException {

        // The token request carries only namespace, bucket and trusted status, with no path, and
        // the renewer argument is not sent.
        Protocol.Message request = new Protocol.DelegationTokenRequestMessage(_namespace, _bucket, _hdfsTrustedStatus);
        _messageSent = request; // for error reporting.
        ClientConnection.DataConnection connection = _clientConnection.open(request);

        switch(connection.getReply().kind()) {
            case RESPONSE: {
                Protocol.ResponseMessage response = connection.getReply().asResponseMessage();

                switch (response.status()) {
                    case OK: {

                            Socket socket = connection.getSocket();

                            Protocol.DelegationToken delegationToken;
                            try {
                                // The token record is read and the connection closed in a finally
                                // block, so the socket is released even when the read throws.
                                delegationToken = ProtocolHelper.tryReadDelegationToken(socket.getInputStream());
                            } finally {
                                // The token record is the last thing on the connection.
                                closeConnectionNoThrow(connection);
                            }

                            // A missing token record after an OK status is treated as a generic
                            // ERROR.
                            if(delegationToken == null) {
                                _log.error("Response failure for request: {}", _requestDetails);
                                if (_messageSent != null) {
                                    _log.error("Message sent: " + _messageSent.toString());
                                }
                                ExceptionHelper.throwException(Protocol.Status.ERROR);
                                return null;
                            }
                            // The identifier holds the current user's name and the expiration from
                            // the server reply.
                            ViPRDelegationTokenIdentifier id = new ViPRDelegationTokenIdentifier(new Text(_user.getUserName()),
                                                                  delegationToken.expiration());


                            if(_log.isDebugEnabled()) {
                                _log.info("Delegation token created for user {}, renewer {} (not used)", _user.getUserName(), renewer);
                            }

                            // The token bytes come from the server, while the kind and service
                            // name are constants, so every token from this client uses the "ViPR"
                            // service.
                            return new Token<ViPRDelegationTokenIdentifier>(id.getBytes(),
                                                                            delegationToken.token(),
                                                                            ViPRDelegationTokenIdentifier.VIPRFS_DELEGATION_KIND,
                                                                            CANONICAL_SERVICE_NAME );
                    }
                    default: {
                        closeConnectionNoThrow(connection);
                        _log.error("Response failure for request: {}", _requestDetails);
                        if (_messageSent != null) {
                            _log.error("Message sent: " + _messageSent.toString());
                        }
                        ExceptionHelper.throwException(response.status());
                        return null;
                    }
                }
            }
            default: {
                closeConnectionNoThrow(connection);
                _log.error("Response failure for request: {}", _requestDetails);
                if (_messageSent != null) {
                    _log.error("Message sent: " + _messageSent.toString());
                }
                ExceptionHelper.throwException(Protocol.Status.ERROR);
                return null;
            }
        }
    }

    // -- Helper methods -------

    protected static final void validatePath(Path path) {
        // Both a null path and a path whose string form is empty cause IllegalArgumentException,
        // before any request is built.
        if (path == null || path.toString().isEmpty()) {
            throw new IllegalArgumentException("Path must be non-empty.");
        }
    }

    private static final void validateOwner(String owner, String group) {
        // Only the case where both are null is rejected; one null value means that field is sent
        // as empty by setOwner.
        if (owner == null && group == null) {
            throw new IllegalArgumentException("Both owner and group must not be null.");
        }
    }

    /**
     * Shared path for requests with no follow-on data: the reply is checked and the connection is
     * always closed, whether checkResponse returns or throws.
     */
    protected final Protocol.ResponseMessage sendRequest(Protocol.Message request) throws IOException {
        _messageSent = request; // for error reporting.
        ClientConnection.DataConnection connection = _clientConnection.open(request);

        try {
            return checkResponse(connection.getReply());
        }
        finally {
            closeConnectionNoThrow(connection);
        }
    }

    /**
     * Returns the reply only when it is a response message with status OK; every other case ends
     * in an exception for its status.
     */
    private static final Protocol.ResponseMessage checkResponse(Protocol.Message reply) throws IOException {
        if (reply.isResponseMessage()) {
            Protocol.ResponseMessage response = reply.asResponseMessage();

            if (response.status() == Protocol.Status.OK) {
                return response;
            }
            // Permission and generic errors log extra context; a generic error with a known last
            // message also logs the full reply.
            if (response.status()  == Protocol.Status.ERROR_INSUFFICIENT_PERMISSIONS) {
                _log.error("Permissions failure for request: {}", _requestDetails);
                if (_messageSent != null) {
                    _log.error("Request message sent: " + _messageSent.toString());
                }
            } else if (response.status() == Protocol.Status.ERROR) {
                _log.error("Generic failure for request: {}", _requestDetails);
                if (_messageSent != null) {
                    _log.error("Request message sent: " + _messageSent.toString());
                    _log.error("Reply message received: " + reply.toString());
                }
            }

            ExceptionHelper.throwException(response.status());
            return null;
        }

        // A reply that is not a response message becomes a generic ERROR after the reply is
        // logged.
        _log.error("Response failure for request: {}", _requestDetails);
        _log.error(reply.toString());
        ExceptionHelper.throwException(Protocol.Status.ERROR);
        return null;
    }

    /**
     * Reads one status record after an OK reply and converts it with the connection's server
     * address and port; the connection is closed in every case.
     */
    private final FileStatus sendFileStatusRequest(Protocol.Message request) throws AccessControlException, FileNotFoundException, UnsupportedFileSystemException, IOException {
        _messageSent = request;
        ClientConnection.DataConnection connection = _clientConnection.open(request);

        try {
            checkResponse(connection.getReply());
            Protocol.INodeStatus current = ProtocolHelper.readINodeStatus(connection.getSocket().getInputStream());
            Socket socket = connection.getSocket();
            String ip = socket.getInetAddress().getHostAddress();
            int port = socket.getPort();

            return FileSystemHelper.makeLocatedFileStatus(_root, current, ip, port, _conf);
        }
        finally {
            closeConnectionNoThrow(connection);
        }
    }

    /**
     * Like sendFileStatusRequest but returns the raw status, which setPermission needs for its
     * ACL.
     */
    private final Protocol.INodeStatus sendINodeStatusRequest(Protocol.Message request) throws AccessControlException, FileNotFoundException, UnsupportedFileSystemException, IOException {
        _messageSent = request;
        ClientConnection.DataConnection connection = _clientConnection.open(request);

        try {
            checkResponse(connection.getReply());

            return ProtocolHelper.readINodeStatus(connection.getSocket().getInputStream());
        }
        finally {
            closeConnectionNoThrow(connection);
        }
    }

    /**
     * Closing a connection here means closing its socket.
     */
    private static final void closeConnectionNoThrow(ClientConnection.DataConnection connection) {
        closeSocketNoThrow(connection.getSocket());
    }

    /**
     * Any Throwable from close is logged and swallowed, so cleanup on error paths does not hide
     * the exception being thrown.
     */
    private static final void closeSocketNoThrow(Socket socket) {
        try {
            socket.close();
        }
        catch (Throwable e) {
            _log.error("Failed to close socket", e);
        }
    }

    /**
     * A path that CrackedUri fully resolves uses its own server path; otherwise a missing
     * namespace or bucket gives "/", and a namespace or bucket that differs from this client's
     * gives the raw URI path, for example "/data/x".
     */
    protected final String strip(Path p) {
        CrackedUri cracked = new CrackedUri(p.toUri(), InstallationHandler.installations(_conf));
        boolean isFullyQualified = cracked.root() != null;
        if (isFullyQualified) {
            return cracked.path();
        }
        if (cracked.namespace() == null) {
            return "/";
        }
        if (!_namespace.equals(cracked.namespace())) {
            return p.toUri().getPath();
        }
        if (cracked.bucket() == null) {
            return "/";
        }
        if (!_bucket.equals(cracked.bucket())) {
            return p.toUri().getPath();
        }
        if (cracked.path() == null) {
            return "/";
        }
        return cracked.path();
    }

    /**
     * A null permission gets the file or directory default with the configured umask applied; with
     * umask 022 a file gets 0644 and a directory 0755.
     */
    private final FsPermission ensure(FsPermission permission, boolean isFile) {
        if (permission != null) {
            return permission;
        }
        FsPermission def = isFile ? FsPermission.getFileDefault() : FsPermission.getDirDefault();
        return def.applyUMask(FsPermission.getUMask(_conf));
    }

    // -- Member fields --------

    private final ClientConnection _clientConnection = new ClientConnection();
    /**
     * Set by initialize; also used to look up installations in strip and to build statuses and
     * block locations.
     */
    private Configuration _conf;
    /**
     * Namespace and bucket are set once by initialize and sent in every request message.
     */
    protected String _namespace;
    protected String _bucket;
    protected String _hostFromUri;
    private URI _root;
    /**
     * Null until initialize; create, mkdir, setPermission and setOwner all rely on it.
     */
    private IdentityTranslator.AclWriter _writer = null;

    private static String _requestDetails;
    /**
     * Static and overwritten by every request, so error logs show the message most recently sent
     * by any instance.
     */
    private static Protocol.Message _messageSent = null;

    // -- ViPRFS delegation token ---------------
    UserGroupInformation _user;
    /**
     * Status read from the configuration at initialize and passed in every request message.
     */
    protected Protocol.HdfsTrustedStatus _hdfsTrustedStatus;
}
