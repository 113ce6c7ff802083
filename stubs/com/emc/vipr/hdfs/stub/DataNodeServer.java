/*
 * STAND-IN: a small working replacement for the data node server that the viprfs client talks to.
 * The real server cannot be had; this one is written from the client's side of the protocol
 * (ProtocolHelper, DataTransferHelper, ClientConnection) and keeps everything in memory. It is
 * built with the tests, not into the jar, and started by the tests or by the README command.
 */
package com.emc.vipr.hdfs.stub;

import com.emc.hadoop.fs.vipr.FsServerDefaultsHack;
import com.emc.hadoop.net.vipr.ClientConnection;
import com.emc.vipr.hdfs.proto.DataTransfer;
import com.emc.vipr.hdfs.proto.DataTransferHelper;
import com.emc.vipr.hdfs.proto.Protocol;
import com.emc.vipr.hdfs.proto.Protocol.Status;
import com.emc.vipr.hdfs.proto.ProtocolHelper;
import com.emc.vipr.hdfs.util.Collection;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclEntryScope;
import org.apache.hadoop.fs.permission.AclEntryType;
import org.apache.hadoop.fs.permission.FsAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory data node: namespaces and buckets (made on first use), directories, files with their
 * data, symbolic links, mode bits, owners, times, ACL entries and extended attributes. Every port
 * it listens on shares the one store; each connection carries one request.
 */
public final class DataNodeServer {

    private static final Logger _log = LoggerFactory.getLogger(DataNodeServer.class);

    /** Thrown inside the server to answer a request with a status. */
    static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final Status status;

        Failure(Status status) {
            super(status.name());
            this.status = status;
        }
    }

    /** Who a request comes from, as its token says. */
    static final class Identity {
        final String name;
        final String group;
        final List<String> groups;
        final String superGroup;
        final boolean anonymous;

        Identity(String name, String group, List<String> groups, String superGroup, boolean anonymous) {
            this.name = name;
            this.group = group;
            this.groups = groups;
            this.superGroup = superGroup;
            this.anonymous = anonymous;
        }
    }

    /** Accepts a Kerberos token and names its client principal; set by the Kerberos set-up. */
    public interface KerberosAcceptor {
        String accept(byte[] token) throws Exception;
    }

    enum Type { DIRECTORY, FILE, SYMLINK }

    /** One directory, file or link. */
    static final class Entry {
        final Type type;
        final String uuid = UUID.randomUUID().toString();
        short mode;
        String owner;
        String group;
        long atime;
        long mtime;
        long blockSize;
        byte[] data = new byte[0];
        int length;
        int version;
        String target;
        Protocol.SymlinkType targetType;
        final TreeMap<String, Entry> children = new TreeMap<String, Entry>();
        final List<AclEntry> acl = new ArrayList<AclEntry>();
        final Map<String, byte[]> xattrs = new LinkedHashMap<String, byte[]>();

        Entry(Type type, short mode, Identity who) {
            this.type = type;
            this.mode = mode;
            this.owner = who.name;
            this.group = who.group;
            this.atime = this.mtime = System.currentTimeMillis();
        }

        void append(byte[] bytes, int count) {
            if (length + count > data.length) {
                data = Arrays.copyOf(data, Math.max(length + count, data.length * 2));
            }
            System.arraycopy(bytes, 0, data, length, count);
            length += count;
            version++;
            mtime = System.currentTimeMillis();
        }
    }

    /** The result of walking a path: the parent directory, the last name and the entry there. */
    static final class Located {
        final String[] parts;
        final Entry parent;
        final Entry entry;

        Located(String[] parts, Entry parent, Entry entry) {
            this.parts = parts;
            this.parent = parent;
            this.entry = entry;
        }

        String name() {
            return parts.length == 0 ? "" : parts[parts.length - 1];
        }
    }

    private static final int CHUNK = 64 * 1024;
    private static final long TOKEN_LIFETIME_MS = 24L * 3600 * 1000;

    private final Object _lock = new Object();
    private final Map<String, Entry> _buckets = new HashMap<String, Entry>();
    private final Map<String, Identity> _delegationTokens = new HashMap<String, Identity>();
    private final List<ServerSocket> _listeners = new ArrayList<ServerSocket>();
    private final List<Protocol.Node> _nodes = new ArrayList<Protocol.Node>();
    private final Map<Integer, AtomicInteger> _served = new HashMap<Integer, AtomicInteger>();
    private final long _capacity;
    private final SecureRandom _random = new SecureRandom();
    private volatile KerberosAcceptor _kerberos;
    private long _stored;

    /**
     * Listens on each given loopback port (0 for a free one) with the given capacity in bytes.
     */
    public DataNodeServer(long capacity, int... ports) throws IOException {
        _capacity = capacity;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        for (int port : ports) {
            final ServerSocket listener = new ServerSocket(port, 50, loopback);
            _listeners.add(listener);
            _nodes.add(new Protocol.Node("127.0.0.1", "localhost", listener.getLocalPort()));
            _served.put(listener.getLocalPort(), new AtomicInteger());
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    acceptLoop(listener);
                }
            }, "datanode-" + listener.getLocalPort());
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** The ports listened on, in the order given. */
    public int[] ports() {
        int[] ports = new int[_nodes.size()];
        for (int i = 0; i < ports.length; i++) {
            ports[i] = _nodes.get(i).port();
        }
        return ports;
    }

    /** How many connections the port has accepted. */
    public int served(int port) {
        return _served.get(port).get();
    }

    public void setKerberosAcceptor(KerberosAcceptor acceptor) {
        _kerberos = acceptor;
    }

    /** Stops listening on the given port (a dead node); open connections finish. */
    public void stopPort(int port) throws IOException {
        for (ServerSocket listener : _listeners) {
            if (listener.getLocalPort() == port) {
                listener.close();
            }
        }
    }

    public void close() throws IOException {
        for (ServerSocket listener : _listeners) {
            listener.close();
        }
    }

    private void acceptLoop(ServerSocket listener) {
        AtomicInteger served = _served.get(listener.getLocalPort());
        while (!listener.isClosed()) {
            try {
                final Socket socket = listener.accept();
                served.incrementAndGet();
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "datanode-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    _log.warn("accept failed", e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ProtocolHelper.AuthenticatedMessage request = ProtocolHelper.read(in);
            Identity who;
            try {
                who = authenticate(request.authToken());
            } catch (Failure f) {
                respond(out, f.status);
                return;
            }
            handle(request.message(), who, in, out);
            out.flush();
        } catch (IOException e) {
            _log.debug("connection ended: {}", e.toString());
        } catch (RuntimeException e) {
            _log.warn("request failed", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                _log.debug("close failed", e);
            }
        }
    }

    private Identity authenticate(Protocol.Token token) throws Failure {
        switch (token.kind()) {
            case LOCAL_USER_TOKEN: {
                Protocol.LocalUserToken local = token.asLocalUserToken();
                String name = local.proxyUser() != null && !local.proxyUser().isEmpty() ? local.proxyUser() : local.principal();
                return new Identity(name, local.primary(), local.groups(), local.superGroup(), false);
            }
            case KERBEROS: {
                KerberosAcceptor acceptor = _kerberos;
                if (acceptor == null) {
                    throw new Failure(Status.ERROR_INSUFFICIENT_PERMISSIONS);
                }
                String principal;
                try {
                    principal = acceptor.accept(token.asKerberosToken().token());
                } catch (Exception e) {
                    _log.info("Kerberos token refused: {}", e.toString());
                    throw new Failure(Status.ERROR_INSUFFICIENT_PERMISSIONS);
                }
                String proxy = token.proxyUser();
                String name = proxy != null && !proxy.isEmpty() ? proxy : principal;
                return new Identity(name, "", Collections.<String>emptyList(), "", false);
            }
            case DELEGATION_TOKEN: {
                Protocol.DelegationToken delegation = token.asDelegationToken();
                synchronized (_lock) {
                    Identity owner = _delegationTokens.get(hex(delegation.token()));
                    if (owner == null || delegation.expiration() < System.currentTimeMillis()) {
                        throw new Failure(Status.ERROR_INSUFFICIENT_PERMISSIONS);
                    }
                    return owner;
                }
            }
            default:
                return new Identity("", "", Collections.<String>emptyList(), "", true);
        }
    }

    private static void respond(OutputStream out, Status status) throws IOException {
        ProtocolHelper.write(out, new Protocol.ResponseMessage(status), null);
    }

    private static void respond(OutputStream out, Protocol.Message message) throws IOException {
        ProtocolHelper.write(out, message, null);
    }

    private void handle(Protocol.Message message, Identity who, InputStream in, OutputStream out) throws IOException {
        try {
            switch (message.kind()) {
                case CREATE_REQUEST:
                    create(message.asCreateRequestMessage(), who, in, out);
                    return;
                case APPEND_REQUEST:
                    append(message.asAppendRequestMessage(), who, in, out);
                    return;
                case READ_REQUEST:
                    read(message.asReadRequestMessage(), who, out);
                    return;
                case STAT_REQUEST:
                case LINKSTAT_REQUEST:
                    stat((Protocol.PathMessage) message, who, message.kind() == Protocol.Message.Kind.LINKSTAT_REQUEST, out);
                    return;
                case LIST_REQUEST:
                    list(message.asListRequestMessage(), who, out);
                    return;
                case DELEGATION_TOKEN_REQUEST:
                    delegationToken(who, out);
                    return;
                default:
                    respond(out, answer(message, who));
            }
        } catch (Failure f) {
            respond(out, f.status);
        }
    }

    /** Requests answered by one response message. */
    private Protocol.Message answer(Protocol.Message message, Identity who) throws Failure {
        synchronized (_lock) {
            switch (message.kind()) {
                case MKDIR_REQUEST:
                    mkdir(message.asMkDirRequestMessage(), who);
                    break;
                case DELETE_REQUEST:
                    delete(message.asDeleteRequestMessage(), who);
                    break;
                case RENAME_REQUEST:
                    rename(message.asRenameRequestMessage(), who);
                    break;
                case UPDATEPERMISSION_REQUEST: {
                    Entry entry = existing((Protocol.PathMessage) message);
                    entry.mode = message.asUpdatePermissionRequestMessage().permissions().value();
                    break;
                }
                case UPDATEOWNER_REQUEST: {
                    Protocol.UpdateOwnerRequestMessage request = message.asUpdateOwnerRequestMessage();
                    Entry entry = existing(request);
                    if (!request.username().isEmpty()) {
                        entry.owner = request.username();
                    }
                    if (!request.groupname().isEmpty()) {
                        entry.group = request.groupname();
                    }
                    break;
                }
                case UPDATETIMES_REQUEST: {
                    Protocol.UpdateTimesRequestMessage request = message.asUpdateTimesRequestMessage();
                    Entry entry = existing(request);
                    if (request.mtime() != -1) {
                        entry.mtime = request.mtime();
                    }
                    if (request.atime() != -1) {
                        entry.atime = request.atime();
                    }
                    break;
                }
                case TRUNCATE_REQUEST: {
                    Protocol.TruncateRequestMessage request = message.asTruncateRequestMessage();
                    Entry entry = file(existing(request));
                    if (request.length() < 0 || request.length() > entry.length) {
                        throw new Failure(Status.ERROR_BAD_REQUEST);
                    }
                    _stored -= entry.length - request.length();
                    entry.length = (int) request.length();
                    entry.version++;
                    entry.mtime = System.currentTimeMillis();
                    break;
                }
                case FSSTATUS_REQUEST:
                    existing((Protocol.PathMessage) message);
                    return new Protocol.FsStatusResponseMessage(Status.OK, _capacity, _stored, _capacity - _stored);
                case SERVERLIST_REQUEST: {
                    List<Protocol.Node> listening = new ArrayList<Protocol.Node>();
                    for (int i = 0; i < _nodes.size(); i++) {
                        if (!_listeners.get(i).isClosed()) {
                            listening.add(_nodes.get(i));
                        }
                    }
                    return new Protocol.ServerListResponseMessage(Status.OK, new Collection.ArraySequence<Protocol.Node>(listening));
                }
                case CREATESYMLINK_REQUEST:
                    symlink(message.asCreateSymLinkRequestMessage(), who);
                    break;
                case MODIFYACLENTRIES_REQUEST:
                case REMOVEACLENTRIES_REQUEST:
                case REMOVEDEFAULTACL_REQUEST:
                case REMOVEACL_REQUEST:
                case SETACL_REQUEST:
                    changeAcl(message);
                    break;
                case GETACLSTATUS_REQUEST: {
                    Entry entry = existing((Protocol.PathMessage) message);
                    List<AclEntry> listed = listed(entry);
                    return new Protocol.GetAclStatusResponseMessage(Status.OK, entry.owner, entry.group,
                            (entry.mode & Protocol.Permissions.STICKY_MASK) != 0, listed.isEmpty() ? "" : AclEntry.aclSpecToString(listed));
                }
                case SETXATTR_REQUEST: {
                    Protocol.SetXAttrRequestMessage request = message.asSetXAttrRequestMessage();
                    Entry entry = existing(request);
                    boolean present = entry.xattrs.containsKey(request.attributeName());
                    if (present && request.create() && !request.replace()) {
                        throw new Failure(Status.ERROR_FILE_EXISTS);
                    }
                    if (!present && request.replace() && !request.create()) {
                        throw new Failure(Status.ERROR_FAILED_TO_PROCESS_REQUEST);
                    }
                    entry.xattrs.put(request.attributeName(), request.attributeValue());
                    break;
                }
                case GETXATTR_REQUEST: {
                    Protocol.GetXAttrRequestMessage request = message.asGetXAttrRequestMessage();
                    return new Protocol.GetXAttrResponseMessage(Status.OK, xattr(existing(request), request.attribute()));
                }
                case GETXATTRS_REQUEST: {
                    Protocol.GetXAttrsRequestMessage request = message.asGetXAttrsRequestMessage();
                    Entry entry = existing(request);
                    Map<String, byte[]> result = new LinkedHashMap<String, byte[]>();
                    if (request.attributes().isEmpty()) {
                        result.putAll(entry.xattrs);
                    }
                    for (String name : request.attributes()) {
                        result.put(name, xattr(entry, name));
                    }
                    return new Protocol.GetXAttrsResponseMessage(Status.OK, result);
                }
                case LISTXATTRS_REQUEST: {
                    Entry entry = existing((Protocol.PathMessage) message);
                    return new Protocol.ListXAttrsResponseMessage(Status.OK, new ArrayList<String>(entry.xattrs.keySet()));
                }
                case REMOVEXATTR_REQUEST: {
                    Protocol.RemoveXAttrRequestMessage request = message.asRemoveXAttrRequestMessage();
                    Entry entry = existing(request);
                    xattr(entry, request.attribute());
                    entry.xattrs.remove(request.attribute());
                    break;
                }
                default:
                    throw new Failure(Status.ERROR_BAD_REQUEST);
            }
            return new Protocol.ResponseMessage(Status.OK);
        }
    }

    // ---- paths ----

    private Entry bucket(String namespace, String bucket) {
        String key = namespace + "/" + bucket;
        Entry root = _buckets.get(key);
        if (root == null) {
            root = new Entry(Type.DIRECTORY, Protocol.Permissions.DEFAULT_BUCKET_PERMISSIONS.value(), new Identity("", "", null, "", true));
            _buckets.put(key, root);
        }
        return root;
    }

    private static String[] split(String path) {
        List<String> parts = new ArrayList<String>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Walks the path. A link or file before the last name ends the walk with
     * ERROR_UNRESOLVED_LINK or ERROR_PARENT_NOT_DIRECTORY; a missing directory with
     * ERROR_FILE_NOT_FOUND. The last entry may be null when it does not exist.
     */
    private Located locate(Protocol.PathMessage message) throws Failure {
        Entry current = bucket(message.namespace(), message.bucket());
        String[] parts = split(message.path());
        Entry parent = null;
        for (int i = 0; i < parts.length; i++) {
            if (current == null) {
                throw new Failure(Status.ERROR_FILE_NOT_FOUND);
            }
            if (current.type == Type.SYMLINK) {
                throw new Failure(Status.ERROR_UNRESOLVED_LINK);
            }
            if (current.type == Type.FILE) {
                throw new Failure(Status.ERROR_PARENT_NOT_DIRECTORY);
            }
            parent = current;
            current = current.children.get(parts[i]);
        }
        return new Located(parts, parent, current);
    }

    /** The entry at the path; a link there is left to the client to follow. */
    private Entry existing(Protocol.PathMessage message) throws Failure {
        Entry entry = found(message).entry;
        if (entry.type == Type.SYMLINK) {
            throw new Failure(Status.ERROR_UNRESOLVED_LINK);
        }
        return entry;
    }

    /** The walk to an entry that exists; a file or nothing on the way is ERROR_FILE_NOT_FOUND. */
    private Located found(Protocol.PathMessage message) throws Failure {
        Located located;
        try {
            located = locate(message);
        } catch (Failure f) {
            if (f.status == Status.ERROR_PARENT_NOT_DIRECTORY) {
                throw new Failure(Status.ERROR_FILE_NOT_FOUND);
            }
            throw f;
        }
        if (located.entry == null) {
            throw new Failure(Status.ERROR_FILE_NOT_FOUND);
        }
        return located;
    }

    private static Entry file(Entry entry) throws Failure {
        if (entry.type != Type.FILE) {
            throw new Failure(Status.ERROR_OPERATION_ONLY_SUPPORTED_FOR_FILE);
        }
        return entry;
    }

    private static String join(String[] parts, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append('/').append(parts[i]);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /** Makes the missing directories of the path up to count names, checking write access. */
    private Entry makeDirectories(Protocol.PathMessage message, int count, short mode, Identity who,
                                  boolean createParent, Protocol.HdfsTrustedStatus trusted) throws Failure {
        Entry current = bucket(message.namespace(), message.bucket());
        String[] parts = split(message.path());
        for (int i = 0; i < count; i++) {
            Entry next = current.children.get(parts[i]);
            if (next == null) {
                if (!createParent) {
                    throw new Failure(Status.ERROR_FILE_NOT_FOUND);
                }
                checkAccess(who, trusted, current, FsAction.WRITE);
                next = new Entry(Type.DIRECTORY, mode, who);
                current.children.put(parts[i], next);
                current.mtime = System.currentTimeMillis();
            } else if (next.type == Type.SYMLINK) {
                throw new Failure(Status.ERROR_UNRESOLVED_LINK);
            } else if (next.type == Type.FILE) {
                throw new Failure(Status.ERROR_PARENT_NOT_DIRECTORY);
            }
            current = next;
        }
        return current;
    }

    // ---- access ----

    /**
     * Anonymous and trusted requests, and members of the token's superuser group, pass; a named
     * user is checked against the owner, group and other bits.
     */
    private static void checkAccess(Identity who, Protocol.HdfsTrustedStatus trusted, Entry entry, FsAction action)
            throws Failure {
        if (who.anonymous || trusted == Protocol.HdfsTrustedStatus.HDFS_USER_TRUSTED) {
            return;
        }
        if (!who.superGroup.isEmpty() && who.groups.contains(who.superGroup)) {
            return;
        }
        int shift;
        if (who.name.equals(entry.owner)) {
            shift = 6;
        } else if (who.groups.contains(entry.group) || who.group.equals(entry.group)) {
            shift = 3;
        } else {
            shift = 0;
        }
        FsAction granted = FsAction.values()[(entry.mode >> shift) & 7];
        if (!granted.implies(action)) {
            throw new Failure(Status.ERROR_INSUFFICIENT_PERMISSIONS);
        }
    }

    // ---- requests ----

    private void create(Protocol.CreateRequestMessage request, Identity who, InputStream in, OutputStream out)
            throws IOException, Failure {
        Entry entry;
        synchronized (_lock) {
            String[] parts = split(request.path());
            if (parts.length == 0) {
                throw new Failure(Status.ERROR_FILE_EXISTS);
            }
            Entry parent = makeDirectories(request, parts.length - 1, (short) 0755, who, request.createParent(),
                    request.hdfsTrustedStatus());
            Entry old = parent.children.get(parts[parts.length - 1]);
            if (old != null) {
                if (old.type == Type.SYMLINK) {
                    throw new Failure(Status.ERROR_UNRESOLVED_LINK);
                }
                if (old.type == Type.DIRECTORY || !request.overwrite()) {
                    throw new Failure(Status.ERROR_FILE_EXISTS);
                }
            }
            checkAccess(who, request.hdfsTrustedStatus(), parent, FsAction.WRITE);
            if (old != null) {
                _stored -= old.length;
            }
            entry = new Entry(Type.FILE, request.permissions().value(), who);
            entry.blockSize = request.blockSize() > 0 ? request.blockSize() : FsServerDefaultsHack.DEFAULT_BLOCK_SIZE;
            parent.children.put(parts[parts.length - 1], entry);
            parent.mtime = System.currentTimeMillis();
        }
        respond(out, Status.OK);
        receive(entry, in, out);
    }

    private void append(Protocol.AppendRequestMessage request, Identity who, InputStream in, OutputStream out)
            throws IOException, Failure {
        Protocol.INodeStatus status;
        Entry entry;
        synchronized (_lock) {
            entry = file(existing(request));
            checkAccess(who, request.hdfsTrustedStatus(), entry, FsAction.WRITE);
            status = status(request, split(request.path()), entry);
        }
        respond(out, Status.OK);
        ProtocolHelper.write(out, status);
        receive(entry, in, out);
    }

    /** Reads data frames until CLOSE or the end of the stream, answering each SYNC. */
    private void receive(Entry entry, InputStream in, OutputStream out) throws IOException {
        DataInputStream data = new DataInputStream(in);
        while (true) {
            DataTransfer.DataMessage frame = DataTransferHelper.tryRead(in);
            if (frame == null || frame.isCloseDataMessage()) {
                return;
            }
            if (frame.isAppendDataMessage()) {
                byte[] bytes = new byte[frame.asAppendDataMessage().length()];
                data.readFully(bytes);
                synchronized (_lock) {
                    entry.append(bytes, bytes.length);
                    _stored += bytes.length;
                }
            } else if (frame.isSyncDataMessage()) {
                DataTransferHelper.write(out, new DataTransfer.SyncResponseDataMessage());
                out.flush();
            } else {
                throw new IOException("Unexpected frame " + frame);
            }
        }
    }

    private void read(Protocol.ReadRequestMessage request, Identity who, OutputStream out) throws IOException, Failure {
        byte[] bytes;
        String etag;
        synchronized (_lock) {
            Entry entry = file(existing(request));
            checkAccess(who, request.hdfsTrustedStatus(), entry, FsAction.READ);
            if (request.offset() < 0 || request.offset() > entry.length) {
                throw new Failure(Status.ERROR_END_OF_FILE);
            }
            bytes = Arrays.copyOfRange(entry.data, (int) request.offset(), entry.length);
            etag = entry.uuid + "-" + entry.version;
            entry.atime = System.currentTimeMillis();
        }
        respond(out, Status.OK);
        ProtocolHelper.write(out, new Protocol.EtagInfo(etag));
        for (int next = 0; next < bytes.length; next += CHUNK) {
            int count = Math.min(CHUNK, bytes.length - next);
            DataTransferHelper.write(out, new DataTransfer.ReadDataMessage(count, request.offset() + next));
            out.write(bytes, next, count);
        }
        DataTransferHelper.write(out, new DataTransfer.ReadDataMessage(0, request.offset() + bytes.length));
    }

    private void stat(Protocol.PathMessage request, Identity who, boolean link, OutputStream out)
            throws IOException, Failure {
        Protocol.INodeStatus status = null;
        synchronized (_lock) {
            Located located;
            try {
                located = locate(request);
            } catch (Failure f) {
                if (!link || f.status != Status.ERROR_UNRESOLVED_LINK) {
                    throw f.status == Status.ERROR_PARENT_NOT_DIRECTORY ? new Failure(Status.ERROR_FILE_NOT_FOUND) : f;
                }
                status = throughLink(request);
                located = null;
            }
            if (located != null) {
                if (located.entry == null) {
                    throw new Failure(Status.ERROR_FILE_NOT_FOUND);
                }
                if (!link && located.entry.type == Type.SYMLINK) {
                    throw new Failure(Status.ERROR_UNRESOLVED_LINK);
                }
                status = status(request, located.parts, located.entry);
            }
        }
        respond(out, Status.OK);
        ProtocolHelper.write(out, status);
    }

    /**
     * The status of a path that runs through a link: a link whose target is the first link's
     * target with the rest of the path after it.
     */
    private Protocol.INodeStatus throughLink(Protocol.PathMessage request) throws Failure {
        Entry current = bucket(request.namespace(), request.bucket());
        String[] parts = split(request.path());
        for (int i = 0; i < parts.length; i++) {
            current = current.children.get(parts[i]);
            if (current == null) {
                throw new Failure(Status.ERROR_FILE_NOT_FOUND);
            }
            if (current.type == Type.SYMLINK) {
                String target = current.target;
                if (current.targetType == Protocol.SymlinkType.RELATIVE) {
                    target = join(parts, i).replaceAll("/$", "") + "/" + target;
                }
                String rest = join(Arrays.copyOfRange(parts, i + 1, parts.length), parts.length - i - 1);
                return new Protocol.SymlinkStatus(current.uuid, join(parts, parts.length), acl(current),
                        current.atime, current.mtime, target.replaceAll("/$", "") + rest);
            }
        }
        throw new Failure(Status.ERROR_FILE_NOT_FOUND);
    }

    private void list(Protocol.ListRequestMessage request, Identity who, OutputStream out) throws IOException, Failure {
        List<Protocol.INodeStatus> statuses = new ArrayList<Protocol.INodeStatus>();
        synchronized (_lock) {
            Entry entry = existing(request);
            checkAccess(who, request.hdfsTrustedStatus(), entry, FsAction.READ);
            String[] parts = split(request.path());
            if (entry.type == Type.FILE) {
                statuses.add(status(request, parts, entry));
            } else {
                for (Map.Entry<String, Entry> child : entry.children.entrySet()) {
                    String[] childParts = Arrays.copyOf(parts, parts.length + 1);
                    childParts[parts.length] = child.getKey();
                    statuses.add(status(request, childParts, child.getValue()));
                }
            }
        }
        respond(out, Status.OK);
        for (Protocol.INodeStatus status : statuses) {
            ProtocolHelper.write(out, status);
        }
    }

    private void delegationToken(Identity who, OutputStream out) throws IOException, Failure {
        if (who.anonymous) {
            throw new Failure(Status.ERROR_INSUFFICIENT_PERMISSIONS);
        }
        byte[] token = new byte[32];
        _random.nextBytes(token);
        long expiration = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        synchronized (_lock) {
            _delegationTokens.put(hex(token), who);
        }
        respond(out, Status.OK);
        ProtocolHelper.write(out, new Protocol.DelegationToken(token, expiration));
    }

    private void mkdir(Protocol.MkDirRequestMessage request, Identity who) throws Failure {
        String[] parts = split(request.path());
        if (parts.length == 0) {
            throw new Failure(Status.ERROR_DIRECTORY_EXISTS);
        }
        Entry parent = makeDirectories(request, parts.length - 1, request.permissions().value(), who,
                request.createParent(), request.hdfsTrustedStatus());
        Entry old = parent.children.get(parts[parts.length - 1]);
        if (old != null) {
            throw new Failure(old.type == Type.DIRECTORY ? Status.ERROR_DIRECTORY_EXISTS : Status.ERROR_FILE_EXISTS);
        }
        checkAccess(who, request.hdfsTrustedStatus(), parent, FsAction.WRITE);
        parent.children.put(parts[parts.length - 1], new Entry(Type.DIRECTORY, request.permissions().value(), who));
        parent.mtime = System.currentTimeMillis();
    }

    private void delete(Protocol.DeleteRequestMessage request, Identity who) throws Failure {
        Located located = found(request);
        if (located.parent == null) {
            throw new Failure(Status.ERROR_FAILED_TO_PROCESS_REQUEST);
        }
        if (located.entry.type == Type.DIRECTORY && !located.entry.children.isEmpty() && !request.recursive()) {
            throw new Failure(Status.ERROR_FAILED_TO_PROCESS_REQUEST);
        }
        checkAccess(who, request.hdfsTrustedStatus(), located.parent, FsAction.WRITE);
        located.parent.children.remove(located.name());
        located.parent.mtime = System.currentTimeMillis();
        _stored -= size(located.entry);
    }

    private static long size(Entry entry) {
        long total = entry.type == Type.FILE ? entry.length : 0;
        for (Entry child : entry.children.values()) {
            total += size(child);
        }
        return total;
    }

    private void rename(Protocol.RenameRequestMessage request, Identity who) throws Failure {
        Located source = found(request);
        if (source.parent == null) {
            throw new Failure(Status.ERROR_FAILED_TO_PROCESS_REQUEST);
        }
        Protocol.PathMessage destination = new Protocol.StatRequestMessage(request.namespace(), request.bucket(),
                request.dstPath(), request.hdfsTrustedStatus());
        Located target = locate(destination);
        if (target.parent == null && target.entry == null) {
            throw new Failure(Status.ERROR_FILE_NOT_FOUND);
        }
        Entry parent = target.parent;
        String name = target.name();
        if (target.entry != null) {
            if (target.entry == source.entry) {
                return;
            }
            if (target.entry.type != Type.DIRECTORY) {
                throw new Failure(Status.ERROR_FILE_EXISTS);
            }
            parent = target.entry;
            name = source.name();
            if (parent.children.containsKey(name)) {
                throw new Failure(Status.ERROR_FILE_EXISTS);
            }
        }
        if (contains(source.entry, parent)) {
            throw new Failure(Status.ERROR_FAILED_TO_PROCESS_REQUEST);
        }
        checkAccess(who, request.hdfsTrustedStatus(), source.parent, FsAction.WRITE);
        checkAccess(who, request.hdfsTrustedStatus(), parent, FsAction.WRITE);
        source.parent.children.remove(source.name());
        parent.children.put(name, source.entry);
        source.parent.mtime = parent.mtime = System.currentTimeMillis();
    }

    private static boolean contains(Entry tree, Entry entry) {
        if (tree == entry) {
            return true;
        }
        for (Entry child : tree.children.values()) {
            if (contains(child, entry)) {
                return true;
            }
        }
        return false;
    }

    private void symlink(Protocol.CreateSymLinkRequestMessage request, Identity who) throws Failure {
        String[] parts = split(request.path());
        if (parts.length == 0) {
            throw new Failure(Status.ERROR_FILE_EXISTS);
        }
        Entry parent = makeDirectories(request, parts.length - 1, (short) 0755, who, request.createParent(),
                request.hdfsTrustedStatus());
        if (parent.children.containsKey(parts[parts.length - 1])) {
            throw new Failure(Status.ERROR_FILE_EXISTS);
        }
        checkAccess(who, request.hdfsTrustedStatus(), parent, FsAction.WRITE);
        Entry link = new Entry(Type.SYMLINK, Protocol.Permissions.SYMLINK_PERMISSIONS.value(), who);
        link.target = request.target();
        link.targetType = request.type();
        parent.children.put(parts[parts.length - 1], link);
    }

    private static byte[] xattr(Entry entry, String name) throws Failure {
        byte[] value = entry.xattrs.get(name);
        if (value == null) {
            throw new Failure(Status.ERROR_FAILED_TO_PROCESS_REQUEST);
        }
        return value;
    }

    // ---- ACL entries ----

    private static boolean sameKey(AclEntry a, AclEntry b) {
        return a.getScope() == b.getScope() && a.getType() == b.getType()
                && (a.getName() == null ? b.getName() == null : a.getName().equals(b.getName()));
    }

    private static AclEntry aclEntry(AclEntryScope scope, AclEntryType type, FsAction permission) {
        return new AclEntry.Builder().setScope(scope).setType(type).setPermission(permission).build();
    }

    /** The unnamed entry of a scope and type, or null. */
    private static AclEntry find(List<AclEntry> acl, AclEntryScope scope, AclEntryType type) {
        for (AclEntry entry : acl) {
            if (entry.getScope() == scope && entry.getType() == type && entry.getName() == null) {
                return entry;
            }
        }
        return null;
    }

    private static void removeKeys(List<AclEntry> acl, List<AclEntry> keys) {
        for (AclEntry key : keys) {
            for (Iterator<AclEntry> it = acl.iterator(); it.hasNext();) {
                if (sameKey(it.next(), key)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * The entries an ACL status lists, in the order user, group, mask, other and access before
     * default: the kept entries (named access entries with group::, and the default ACL).
     */
    private static List<AclEntry> listed(Entry entry) {
        List<AclEntry> listed = new ArrayList<AclEntry>(entry.acl);
        Collections.sort(listed, new Comparator<AclEntry>() {
            public int compare(AclEntry a, AclEntry b) {
                int order = (a.getScope().ordinal() * 10 + a.getType().ordinal())
                        - (b.getScope().ordinal() * 10 + b.getType().ordinal());
                if (order != 0) {
                    return order;
                }
                if (a.getName() == null || b.getName() == null) {
                    return (a.getName() == null ? 0 : 1) - (b.getName() == null ? 0 : 1);
                }
                return a.getName().compareTo(b.getName());
            }
        });
        return listed;
    }

    /**
     * Applies an ACL change as HDFS keeps ACLs. The mode bits hold user::, other:: and, while named
     * access entries exist, the mask (group:: otherwise). A default ACL is completed with user::,
     * group:: and other:: from the access entries. A scope with named entries gets a mask: the one
     * the change gives, else the union of its group class when the change touched the scope or it
     * had none.
     */
    private void changeAcl(Protocol.Message message) throws Failure {
        Entry entry = existing((Protocol.PathMessage) message);
        List<AclEntry> acl = new ArrayList<AclEntry>(entry.acl);
        boolean extended = find(acl, AclEntryScope.ACCESS, AclEntryType.GROUP) != null;
        acl.add(aclEntry(AclEntryScope.ACCESS, AclEntryType.USER, FsAction.values()[(entry.mode >> 6) & 7]));
        acl.add(aclEntry(AclEntryScope.ACCESS, extended ? AclEntryType.MASK : AclEntryType.GROUP,
                FsAction.values()[(entry.mode >> 3) & 7]));
        acl.add(aclEntry(AclEntryScope.ACCESS, AclEntryType.OTHER, FsAction.values()[entry.mode & 7]));
        List<AclEntry> spec = new ArrayList<AclEntry>();
        try {
            switch (message.kind()) {
                case MODIFYACLENTRIES_REQUEST:
                    spec = AclEntry.parseAclSpec(message.asModifyAclEntriesRequestMessage().aclSpecString(), true);
                    removeKeys(acl, spec);
                    acl.addAll(spec);
                    break;
                case REMOVEACLENTRIES_REQUEST:
                    spec = AclEntry.parseAclSpec(message.asRemoveAclEntriesRequestMessage().aclSpecString(), false);
                    removeKeys(acl, spec);
                    break;
                case REMOVEDEFAULTACL_REQUEST:
                case REMOVEACL_REQUEST:
                    boolean all = message.kind() == Protocol.Message.Kind.REMOVEACL_REQUEST;
                    for (Iterator<AclEntry> it = acl.iterator(); it.hasNext();) {
                        AclEntry next = it.next();
                        if (next.getScope() == AclEntryScope.DEFAULT
                                || all && (next.getName() != null || next.getType() == AclEntryType.MASK)) {
                            it.remove();
                        }
                    }
                    break;
                default:
                    spec = AclEntry.parseAclSpec(message.asSetAclRequestMessage().aclSpecString(), true);
                    for (AclEntry given : spec) {
                        for (Iterator<AclEntry> it = acl.iterator(); it.hasNext();) {
                            if (it.next().getScope() == given.getScope()) {
                                it.remove();
                            }
                        }
                    }
                    acl.addAll(spec);
            }
        } catch (IllegalArgumentException e) {
            throw new Failure(Status.ERROR_BAD_REQUEST);
        }
        boolean defaults = false;
        for (AclEntry kept : acl) {
            defaults |= kept.getScope() == AclEntryScope.DEFAULT;
        }
        for (AclEntryType type : new AclEntryType[] {AclEntryType.USER, AclEntryType.GROUP, AclEntryType.OTHER}) {
            if (defaults && find(acl, AclEntryScope.DEFAULT, type) == null) {
                acl.add(aclEntry(AclEntryScope.DEFAULT, type, find(acl, AclEntryScope.ACCESS, type).getPermission()));
            }
        }
        for (AclEntryScope scope : AclEntryScope.values()) {
            boolean touched = false;
            boolean given = false;
            for (AclEntry change : spec) {
                touched |= change.getScope() == scope;
                given |= change.getScope() == scope && change.getType() == AclEntryType.MASK;
            }
            boolean named = false;
            FsAction union = FsAction.NONE;
            for (AclEntry kept : acl) {
                if (kept.getScope() == scope && (kept.getName() != null || kept.getType() == AclEntryType.GROUP)) {
                    named |= kept.getName() != null;
                    union = union.or(kept.getPermission());
                }
            }
            AclEntry mask = find(acl, scope, AclEntryType.MASK);
            if (!named || !given && touched) {
                acl.remove(mask);
                mask = null;
            }
            if (named && mask == null) {
                acl.add(aclEntry(scope, AclEntryType.MASK, union));
            }
        }
        AclEntry mask = find(acl, AclEntryScope.ACCESS, AclEntryType.MASK);
        entry.acl.clear();
        for (AclEntry kept : acl) {
            if (kept.getScope() == AclEntryScope.DEFAULT || kept.getName() != null
                    || mask != null && kept.getType() == AclEntryType.GROUP) {
                entry.acl.add(kept);
            }
        }
        AclEntry group = mask != null ? mask : find(acl, AclEntryScope.ACCESS, AclEntryType.GROUP);
        entry.mode = (short) ((entry.mode & ~0777)
                | find(acl, AclEntryScope.ACCESS, AclEntryType.USER).getPermission().ordinal() << 6
                | group.getPermission().ordinal() << 3
                | find(acl, AclEntryScope.ACCESS, AclEntryType.OTHER).getPermission().ordinal());
    }

    // ---- records ----

    private static Protocol.Acl acl(Entry entry) {
        return new Protocol.Acl(entry.owner, entry.group, new Protocol.Permissions(entry.mode), !entry.acl.isEmpty());
    }

    private Protocol.INodeStatus status(Protocol.PathMessage request, String[] parts, Entry entry) {
        String path = join(parts, parts.length);
        switch (entry.type) {
            case FILE: {
                List<Protocol.BlockLocation> blocks = new ArrayList<Protocol.BlockLocation>();
                for (long offset = 0; offset < entry.length; offset += entry.blockSize) {
                    blocks.add(new Protocol.BlockLocation(offset, Math.min(entry.blockSize, entry.length - offset),
                            new Collection.ArraySequence<Protocol.Node>(_nodes)));
                }
                return new Protocol.FileStatus(entry.uuid, path, acl(entry), entry.atime, entry.mtime, entry.blockSize,
                        entry.length, new Collection.ArraySequence<Protocol.BlockLocation>(blocks));
            }
            case SYMLINK:
                return new Protocol.SymlinkStatus(entry.uuid, path, acl(entry), entry.atime, entry.mtime, entry.target);
            default:
                return new Protocol.DirectoryStatus(entry.uuid, path, acl(entry), entry.atime, entry.mtime);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Starts the server on the given ports (9040 when none is given) and runs until stopped. After
     * the ports, --kerberos <service principal> <keytab> makes it accept Kerberos clients.
     */
    public static void main(String[] args) throws Exception {
        int count = Arrays.asList(args).indexOf("--kerberos");
        count = count < 0 ? args.length : count;
        int[] ports = new int[Math.max(1, count)];
        ports[0] = ClientConnection.VIPRFS_DEFAULT_PORT;
        for (int i = 0; i < count; i++) {
            ports[i] = Integer.parseInt(args[i]);
        }
        DataNodeServer server = new DataNodeServer(1L << 40, ports);
        if (count < args.length) {
            server.setKerberosAcceptor(new KeytabAcceptor(args[count + 1], new File(args[count + 2])));
        }
        System.out.println("Stand-in data node server listening on 127.0.0.1 ports " + Arrays.toString(server.ports()));
        Thread.currentThread().join();
    }
}
