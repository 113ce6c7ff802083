/*
 * Converts between the in-memory protocol messages, tokens and status objects and their protobuf
 * wire forms, and moves them over streams as length-delimited frames. Each write method pairs with
 * a read or tryRead method that parses the same framing, so a stream written by one side can be
 * read back record by record by the other. Incoming envelopes go through read, which decodes the
 * authentication token first and then the typed payload chosen by the envelope's type field.
 * Outgoing messages go through encode, which fills a typed builder, wraps it in an envelope with a
 * matching type and, for requests, attaches the encoded token. Nested values such as permissions,
 * ACLs, block locations and nodes have their own encode and decode overloads, which the message
 * and status coders call.
 */
package com.emc.vipr.hdfs.proto;

import com.emc.vipr.hdfs.proto.Protocol.*;
import com.emc.vipr.hdfs.proto.ProtocolV1.*;
import com.emc.vipr.hdfs.proto.ProtocolV1.INodeStatusProto.INodeType;
import com.emc.vipr.hdfs.util.Collection;
import com.emc.vipr.hdfs.util.Collection.Sequence;
import com.emc.vipr.hdfs.util.Collection.Transformation;
import com.emc.vipr.hdfs.util.Validate;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for reading/writing protocol messages and obtaining information about them.
 */
public final class ProtocolHelper {
    /**
     * One shared instance that decodeToken returns for every ANONYMOUS token it reads, so all
     * anonymous incoming messages carry this same object rather than a fresh token each time.
     */
    public static final Protocol.Token ANONYMOUS_TOKEN = new Protocol.AnonymousToken();
    public static final String NO_ETAG = "";

    /** Tagged versions, for more readable code */
    public static class Etag<T> {
        private final T _value;
        private final String _etag;

        /**
         * The etag is required and checked with Validate before any field is set, while the value
         * may be null; equals and toString below both handle a null value.
         */
        public Etag(T value, String etag) {
            Validate.isNotNull(etag, "etag");
            _value = value;
            _etag = etag;
        }

        public final T value() {
            return _value;
        }

        public final String etag() {
            return _etag;
        }

        /**
         * Two tags are equal only when their etags are equal and their values are equal, with two
         * null values counting as equal. The instanceof check accepts any Etag regardless of its
         * type argument, since generics are erased at run time.
         */
        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof Etag<?>)) {
                return false;
            } else {
                Etag<?> etag = (Etag<?>) other;

                // The etag is compared first because it is never null, so the cheaper String
                // comparison can reject most mismatches before the value is looked at.
                if (!_etag.equals(etag.etag())) {
                    return false;
                } else if (_value == null) {
                    return etag.value() == null;
                } else {
                    return _value.equals(etag.value());
                }
            }
        }

        /**
         * Only the etag feeds the hash. This stays consistent with equals because equal tags
         * always share an etag; for example two tags with etag "a" and different values hash alike
         * but are not equal, which is allowed.
         */
        @Override
        public final int hashCode() {
            return _etag.hashCode();
        }

        @Override
        public final String toString() {
            // Produces text of the form SimpleName[etag=...,value=...]; append handles a null
            // value by writing the word null, so toString never throws on it.
            StringBuffer sb = new StringBuffer();
            sb.append(getClass().getSimpleName());
            sb.append("[etag=").append(_etag);
            sb.append(",value=").append(_value);
            sb.append("]");
            return sb.toString();
        }
    }

    /** Tagged return values, for more readable code */
    public static final class AuthenticatedMessage {
        private final Protocol.Token _authToken;
        private final Message _message;

        /**
         * Both parts are validated as non-null, so callers of read can use authToken() and
         * message() without null checks; anonymous senders are represented by ANONYMOUS_TOKEN, not
         * by null.
         */
        public AuthenticatedMessage(Protocol.Token authToken, Message message) {
            Validate.isNotNull(authToken, "authToken");
            Validate.isNotNull(message, "message");
            _authToken = authToken;
            _message = message;
        }

        public final Protocol.Token authToken() {
            return _authToken;
        }

        public final Message message() {
            return _message;
        }
    }

    /* Logger which is used to print debug messages */
    private static final Logger _log = LoggerFactory.getLogger(ProtocolHelper.class);

    /**
     * Reads a protocol message from the provided input stream.
     *
     * @param  input  The input stream.
     *
     * @return The authToken and protocol message.
     *
     * @throws IOException On error.
     */
    public static final AuthenticatedMessage read(InputStream input)
        throws IOException
    {
        // parseDelimitedFrom first reads a varint length prefix and then exactly that many bytes,
        // the framing that write produces with writeDelimitedTo. For example a 300-byte envelope
        // is preceded by the two bytes 0xAC 0x02. It returns null when the stream ends before the
        // first byte of a frame.
        ProtoMessage base = ProtoMessage.parseDelimitedFrom(input);
        // Unlike the tryRead methods, which treat end of stream as no more records, a missing
        // envelope here is an error because the caller expects exactly one message.
        if (base == null) {
            throw new IOException("No protomessage read");
        }

        // The guard skips the debug call altogether when debug logging is off; when it is on, the
        // placeholder formats the whole envelope through its toString.
        if (_log.isDebugEnabled()) {
            _log.debug("In read, Received {}", base);
        }

        // The token and the payload come from the same envelope, so they are decoded
        // independently; a failure in either step aborts the read with an IOException and no
        // partial result.
        Protocol.Token authToken =decodeToken(base);
        Message message = decode(base);
        return new AuthenticatedMessage(authToken, message);
    }

    /**
     * Decodes authentication token
     *
     */
    private static final Protocol.Token decodeToken(ProtoMessage base)
        throws IOException
    {
        // Reads the envelope's second-generation token field and maps its declared type to the
        // matching Protocol token class, copying byte fields into fresh arrays with toByteArray.
        ProtocolV1.Token token = base.getAuthenticationTokenV2();
        if (token == null) {
            throw new IOException("New authentication token is not found - is the client up to date?");
        }
        // The token's type field picks which sub-message is read; the other sub-messages in the
        // token are ignored even if present.
        switch (token.getType()) {
            case ANONYMOUS:
                return ANONYMOUS_TOKEN;
            case LOCAL_USER_TOKEN:
                ProtocolV1.LocalUserToken localUserToken = token.getLocalUserToken();
                // The proxy user is optional on the wire: hasProxyUser distinguishes an absent
                // field from a set one, and absence becomes null in the Protocol token, mirroring
                // how encode only sets the field when the proxy user is non-null.
                return new Protocol.LocalUserToken(
                        localUserToken.getPrincipal(),
                        localUserToken.getPrimary(),
                        localUserToken.getGroupsList(),
                        localUserToken.getSuperGroup(),
                        localUserToken.hasProxyUser() ? localUserToken.getProxyUser() : null);
            case DELEGATION_TOKEN:
                ProtocolV1.DelegationToken delToken = token.getDelegationToken();
                // The opaque token bytes are copied out of the ByteString into a new array, and
                // the expiration is passed through unchanged.
                return new Protocol.DelegationToken(
                        delToken.getToken().toByteArray(), delToken.getExpiration());
            case KERBEROS:
                ProtocolV1.KerberosToken krb5Token = token.getKerberosToken();
                // Same optional proxy-user handling as the local user token: absent on the wire
                // becomes null here.
                return new Protocol.KerberosToken(
                        krb5Token.getToken().toByteArray(), krb5Token.hasProxyUser() ? krb5Token.getProxyUser() : null);
                // Any token type not listed above is refused with an IOException, so read never
                // returns a message without a recognised token.
                default:
                    throw new IOException("Unexpected token");
        }
    }

    /**
     * Decodes the specified protocol buffer into a message.
     *
     * @param  base  The base protocol buffer message.
     *
     * @return The constructed message.
     *
     * @throws IOException If the protocol buffer is invalid.
     */
    public static final Message decode(ProtoMessage base)
        throws IOException
    {
        // Dispatches on the envelope type; each case reads its typed sub-message, copies the
        // fields into a Protocol message object and returns it. The sub-message read must match
        // the type, because the envelope holds one payload field per message kind.
        switch (base.getType()) {
            case CreateRequestProtoMessage:
            {
                // Every request case follows this pattern: fetch the typed sub-message, reject it
                // when the getter yields null, then read namespace, bucket and path plus the
                // trusted status and any kind-specific fields.
                CreateRequestProtoMessage message = base.getCreateRequest();
                if (message == null) {
                    throw new IOException("Illegal create request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path = message.getPath();
                // The trusted status travels as a plain integer and is turned back into the enum
                // here; encode writes it with value(), so the two conversions must agree on the
                // numbering.
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                // Uses the PermissionsProto overload of decode, which narrows the wire integer to
                // a short.
                Permissions permissions = decode(message.getPermissions());
                long blockSize = message.getBlockSize();
                boolean overwrite = message.getOverwrite();
                boolean createParent = message.getCreateParent();
                return new CreateRequestMessage(
                            namespace, bucket, path, permissions,
                            blockSize, overwrite, createParent, hdfsTrustedStatus);
            }

            case ReadRequestProtoMessage:
            {
                ReadRequestProtoMessage message = base.getReadRequest();
                if (message == null) {
                    throw new IOException("Illegal read request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path  = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                long offset = message.getOffset();
                // The etag is read as given and handed to the request object; encode writes
                // message.etag() back into the same field.
                String etag = message.getEtag();

                return new ReadRequestMessage(namespace, bucket, path, offset, etag, hdfsTrustedStatus);
            }

            case ReadResponseProtoMessage:
            {
                ReadResponseProtoMessage message = base.getReadResponse();
                if (message == null) {
                    throw new IOException("Illegal read response message");
                }

                // Response cases convert the integer status and refuse a null result, so every
                // decoded response carries a usable Status.
                Status status = Status.valueOf(message.getStatus());
                if (status == null) {
                    throw new IOException("Invalid status in response message");
                }

                String etag = message.getEtag();

                // A read response carries only the status and etag; unlike requests it has no
                // namespace, bucket or path.
                return new ReadResponseMessage(status, etag);
            }

            case ResponseProtoMessage:
            {
                ResponseProtoMessage message = base.getResponseMessage();
                if (message == null) {
                    throw new IOException("Illegal response message");
                }

                // Same status validation as the read response; the plain response has nothing else
                // to decode.
                Status status = Status.valueOf(message.getStatus());
                if (status == null) {
                    throw new IOException("Invalid status in response message");
                }

                return new ResponseMessage(status);
            }

            case MkDirRequestProtoMessage:
            {
                MkDirRequestProtoMessage message = base.getMkDirRequest();
                if (message == null) {
                    throw new IOException("Illegal mkdir request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                Permissions permissions = decode(message.getPermissions());
                boolean createParent = message.getCreateParent();
                return new MkDirRequestMessage(namespace, bucket, path, permissions, createParent, hdfsTrustedStatus);
            }

            case DeleteRequestProtoMessage:
            {
                DeleteRequestProtoMessage message = base.getDeleteRequest();
                if (message == null) {
                    throw new IOException("Illegal delete request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                boolean recursive = message.getRecursive();
                return new DeleteRequestMessage(namespace, bucket, path, recursive, hdfsTrustedStatus);
            }

            case AppendRequestProtoMessage:
            {
                AppendRequestProtoMessage message = base.getAppendRequest();
                if (message == null) {
                    throw new IOException("Illegal append request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path  = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new AppendRequestMessage(namespace, bucket, path, hdfsTrustedStatus);
            }

            case ListRequestProtoMessage:
            {
                ListRequestProtoMessage message = base.getListRequest();
                if (message == null) {
                    throw new IOException("Illegal list request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path  = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new ListRequestMessage(namespace, bucket, path, hdfsTrustedStatus);
            }

            case StatRequestProtoMessage:
            {
                StatRequestProtoMessage message = base.getStatRequest();
                if (message == null) {
                    throw new IOException("Illegal stat request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path  = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new StatRequestMessage(namespace, bucket, path, hdfsTrustedStatus);
            }

            case RenameRequestProtoMessage:
            {
                RenameRequestProtoMessage message = base.getRenameRequest();
                if (message == null) {
                    throw new IOException("Illegal rename request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path  = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                String dstPath = message.getDstPath();
                return new RenameRequestMessage(namespace, bucket, path, dstPath, hdfsTrustedStatus);
            }

            case UpdatePermissionRequestProtoMessage:
            {
                UpdatePermissionRequestProtoMessage message = base.getPermissionRequest();
                if (message == null) {
                    throw new IOException("Illegal rename request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path  = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                // Here permissions are a bare integer field, not a PermissionsProto, so the cast
                // is done inline. The narrowing cast keeps the low 16 bits; for example a mode of
                // 493 (octal 0755) passes through unchanged.
                Permissions permissions = new Permissions((short) message.getPermissions());
                return new UpdatePermissionRequestMessage(namespace, bucket, path, permissions, hdfsTrustedStatus);
            }

            case FsStatusRequestProtoMessage:
            {
                FsStatusRequestProtoMessage message = base.getFsStatusRequest();
                if (message == null) {
                    throw new IOException("Illegal rename request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path  = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new FsStatusRequestMessage(namespace, bucket, path, hdfsTrustedStatus);
            }

            case FsStatusResponseProtoMessage:
            {
                FsStatusResponseProtoMessage message = base.getFsStatusResponse();
                if (message == null) {
                    throw new IOException("Illegal response message");
                }

                Status status = Status.valueOf(message.getStatus());
                if (status == null) {
                    throw new IOException("Invalid status in response message");
                }

                // Capacity, used and remaining are copied as-is from the response, after the
                // status has been validated.
                return new FsStatusResponseMessage(status, message.getCapacity(), message.getUsed(), message.getRemaining());
            }

            case ServerListRequestProtoMessage:
            {
                ServerListRequestProtoMessage message = base.getServerListRequest();
                if (message == null) {
                    throw new IOException("Illegal serverlist request message");
                }

                // A server list request carries no namespace, bucket or path; the trusted status
                // is its only field.
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new ServerListRequestMessage(hdfsTrustedStatus);
            }

            case ServerListResponseProtoMessage:
            {
                ServerListResponseProtoMessage message = base.getServerListResponse();
                if (message == null) {
                    throw new IOException("Illegal response message");
                }

                Status status = Status.valueOf(message.getStatus());
                if (status == null) {
                    throw new IOException("Invalid status in response message");
                }

                // Each NodeProto is turned into a Node directly here rather than through
                // decode(NodeProto), preserving the order of the heads list; an empty list yields
                // an empty sequence.
                List<Node> serverList = new ArrayList<Node>();
                for (NodeProto node : message.getHeadsList()) {
                    serverList.add(new Node(node.getIp(), node.getHostname(), node.getPort()));
                }

                // The filled ArrayList is wrapped in an ArraySequence, the sequence type the
                // response message expects.
                return new ServerListResponseMessage(status, new Collection.ArraySequence<Node>(serverList));
            }

            case UpdateOwnerRequestProtoMessage:
            {
                UpdateOwnerRequestProtoMessage message = base.getOwnerRequest();
                if (message == null) {
                    throw new IOException("Illegal update owner request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path  = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                String username = message.getUsername();
                String groupname = message.getGroupname();
                return new UpdateOwnerRequestMessage(namespace, bucket, path, username, groupname, hdfsTrustedStatus);
            }

            case UpdateTimesRequestProtoMessage:
            {
                UpdateTimesRequestProtoMessage message = base.getTimesRequest();
                if (message == null) {
                    throw new IOException("Illegal update times request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                // Note the argument order: the constructor takes mtime before atime, while the
                // wire fields are read atime first. For example atime=1000 and mtime=2000 become
                // the constructor arguments 2000, 1000.
                long atime = message.getAtime();
                long mtime = message.getMtime();
                return new UpdateTimesRequestMessage(namespace, bucket, path, mtime, atime, hdfsTrustedStatus);
            }

            // The first-generation symlink request type is refused outright; encode always emits
            // CreateSymLinkRequest2ProtoMessage for symlink creation.
            case CreateSymLinkRequestProtoMessage:
                throw new IOException("Obsolete create symlink message.");

            case CreateSymLinkRequest2ProtoMessage:
            {
                CreateSymLinkRequest2ProtoMessage message = base.getCreateSymLinkRequest2();
                if (message == null) {
                    throw new IOException("Illegal create symLink request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path  = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                // The symlink type travels as an integer and is mapped back to the enum; encode
                // writes it with type().value().
                SymlinkType type = SymlinkType.valueOf(message.getType());
                String target = message.getTarget();
                boolean createParent = message.getCreateParent();

                return new CreateSymLinkRequestMessage(namespace, bucket, path, type, target, createParent, hdfsTrustedStatus);
            }

            case LinkStatRequestProtoMessage:
            {
                LinkStatRequestProtoMessage message = base.getLinkStatRequest();
                if (message == null) {
                    throw new IOException("Illegal link stat request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path  = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new LinkStatRequestMessage(namespace, bucket, path, hdfsTrustedStatus);
            }

            case CreateBucketRequestProtoMessage:
            {
                // As with symlinks, the first-generation bucket creation type is refused, and
                // encode always sends CreateBucketRequest2ProtoMessage.
                throw new IOException("Obsolete create bucket message.");
            }

            case CreateBucketRequest2ProtoMessage:
            {
                CreateBucketRequest2ProtoMessage message = base.getCreateBucketRequest2();
                if (message == null) {
                    throw new IOException("Illegal create bucket request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String projectId = message.getProjectId();
                String vpoolId = message.getVpoolId();
                // The object type is converted from its wire integer; encode writes it with
                // objectType().value().
                ObjectType objType = ObjectType.valueOf(message.getObjType());
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                Permissions permissions = decode(message.getPermissions());
                return new CreateBucketRequestMessage(namespace, bucket, projectId, vpoolId,
                          permissions, objType, hdfsTrustedStatus);
            }

            case StatBucketRequestProtoMessage:
            {
                StatBucketRequestProtoMessage message = base.getStatBucketRequest();
                if (message == null) {
                    throw new IOException("Illegal stat bucket request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new StatBucketRequestMessage(namespace, bucket, hdfsTrustedStatus);
            }

            case DeleteBucketRequestProtoMessage:
            {
                DeleteBucketRequestProtoMessage message = base.getDeleteBucketRequest();
                if (message == null) {
                    throw new IOException("Illegal delete bucket request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new DeleteBucketRequestMessage(namespace, bucket, hdfsTrustedStatus);
            }

            case ModifyBucketCustomGroupAclRequestProtoMessage:
            {
                ModifyBucketCustomGroupAclRequestProtoMessage message = base.getModifyBucketCustomGroupAclRequest();
                if (message == null) {
                    throw new IOException("Illegal delete bucket request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                // The custom groups travel as one string and are passed through without parsing
                // here.
                String customGroups = message.getCustomgroups();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new ModifyBucketCustomGroupAclRequestMessage(namespace, bucket, customGroups, hdfsTrustedStatus);
            }

            case ListBucketCustomGroupAclRequestProtoMessage:
            {
                ListBucketCustomGroupAclRequestProtoMessage message = base.getListBucketCustomGroupAclRequest();
                if (message == null) {
                    throw new IOException("Illegal list buckets request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new ListBucketCustomGroupAclRequestMessage(namespace, bucket, hdfsTrustedStatus);
            }

            case ListBucketsRequestProtoMessage:
            {
                ListBucketsRequestProtoMessage message = base.getListBucketsRequest();
                if (message == null) {
                    throw new IOException("Illegal list buckets request message");
                }

                String namespace = message.getNamespace();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new ListBucketsRequestMessage(namespace, hdfsTrustedStatus);
            }

            case TruncateRequestProtoMessage:
            {
                TruncateRequestProtoMessage message = base.getTruncateRequest();
                if (message == null) {
                    throw new IOException("Illegal truncate message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                long length = message.getLength();
                return new TruncateRequestMessage(namespace, bucket, path, length, hdfsTrustedStatus);
            }

            case DelegationTokenRequestProtoMessage:
            {
                DelegationTokenRequestProtoMessage message = base.getDelegationTokenRequest();
                if (message == null) {
                    throw new IOException("Illegal delegation token request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new DelegationTokenRequestMessage(namespace, bucket, hdfsTrustedStatus);
            }

            case ModifyAclEntriesRequestProtoMessage:
            {
                ProtocolV1.ModifyAclEntriesRequestProtoMessage message = base.getModifyAclEntriesRequest();
                if (message == null) {
                    throw new IOException("Illegal modifyAclEntries request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                // The ACL specification is carried as a single string; parsing it into entries is
                // left to the message class, and encode writes it back with aclSpecString().
                String aclSpec = message.getAclSpec();
                return new ModifyAclEntriesRequestMessage(namespace, bucket, path, aclSpec, hdfsTrustedStatus);
            }

            case RemoveAclEntriesRequestProtoMessage:
            {
                ProtocolV1.RemoveAclEntriesRequestProtoMessage message = base.getRemoveAclEntriesRequest();
                if (message == null) {
                    throw new IOException("Illegal removeAclEntries token request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                String aclSpec = message.getAclSpec();
                return new RemoveAclEntriesRequestMessage(namespace, bucket, path, aclSpec, hdfsTrustedStatus);
            }

            case RemoveDefaultAclRequestProtoMessage:
            {
                ProtocolV1.RemoveDefaultAclRequestProtoMessage message = base.getRemoveDefaultAclRequest();
                if (message == null) {
                    throw new IOException("Illegal removeDefaultAcl request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new RemoveDefaultAclRequestMessage(namespace, bucket, path, hdfsTrustedStatus);
            }

            case RemoveAclRequestProtoMessage:
            {
                ProtocolV1.RemoveAclRequestProtoMessage message = base.getRemoveAclRequest();
                if (message == null) {
                    throw new IOException("Illegal removeAcl request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new RemoveAclRequestMessage(namespace, bucket, path, hdfsTrustedStatus);
            }

            case SetAclRequestProtoMessage:
            {
                ProtocolV1.SetAclRequestProtoMessage message = base.getSetAclRequest();
                if (message == null) {
                    throw new IOException("Illegal setAclRequest request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                String aclSpec = message.getAclSpec();
                return new SetAclRequestMessage(namespace, bucket, path, aclSpec, hdfsTrustedStatus);
            }

            case GetAclStatusRequestProtoMessage:
            {
                ProtocolV1.GetAclStatusRequestProtoMessage message = base.getGetAclStatusRequest();
                if (message == null) {
                    throw new IOException("Illegal getAclStatus request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new GetAclStatusRequestMessage(namespace, bucket, path, hdfsTrustedStatus);
            }

            case GetAclStatusResponseProtoMessage:
            {
                ProtocolV1.GetAclStatusResponseProtoMessage message = base.getGetAclStatusResponse();
                if (message == null) {
                    throw new IOException("Illegal AclStatus response message");
                }

                Status status = Status.valueOf(message.getStatus());
                if (status == null) {
                    throw new IOException("Invalid status in response message");
                }

                String owner = message.getOwner();
                String group = message.getGroup();
                boolean stickyBit = message.getStickyBit();
                String aclSpec = message.getAclSpec();
                return new GetAclStatusResponseMessage(status, owner, group, stickyBit, aclSpec);
            }

            case SetXAttrRequestProtoMessage:
            {
                ProtocolV1.SetXAttrRequestProtoMessage message = base.getSetXAttrRequest();
                if (message == null) {
                    throw new IOException("Illegal setXAttr request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path  = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                String attributeName = message.getAttributeName();
                byte[] attributeValue = message.getAttributeValue().toByteArray();
                // The CREATE and REPLACE flags of XAttrSetFlag travel with the request.
                return new SetXAttrRequestMessage(namespace, bucket, path, attributeName, attributeValue,
                            message.getCreate(), message.getReplace(), hdfsTrustedStatus);
            }

            case GetXAttrRequestProtoMessage:
            {
                ProtocolV1.GetXAttrRequestProtoMessage message = base.getGetXAttrRequest();
                if (message == null) {
                    throw new IOException("Illegal getXAttr request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path  = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                String attribute = message.getAttribute();
                return new GetXAttrRequestMessage(namespace, bucket, path, attribute, hdfsTrustedStatus);
            }

            case GetXAttrResponseProtoMessage:
            {
                ProtocolV1.GetXAttrResponseProtoMessage message = base.getGetXAttrResponse();
                if (message == null) {
                    throw new IOException("Illegal getXAttr request message");
                }

                Status status = Status.valueOf(message.getStatus());
                if (status == null) {
                    throw new IOException("Invalid status in response message");
                }

                // The attribute value is copied out of the ByteString into a new byte array for
                // the response message.
                return new GetXAttrResponseMessage(status, message.getAttribute().toByteArray());
            }

            case GetXAttrsResponseProtoMessage:
            {
                ProtocolV1.GetXAttrsResponseProtoMessage message = base.getGetXAttrsResponse();
                if (message == null) {
                    throw new IOException("Illegal getXAttr request message");
                }

                Status status = Status.valueOf(message.getStatus());
                if (status == null) {
                    throw new IOException("Invalid status in response message");
                }

                // Attributes are collected into a HashMap keyed by name, so if the same name
                // appears twice the later entry's value replaces the earlier one, and the original
                // order of the list is not kept.
                Map<String, byte[]> attributes = new HashMap<String, byte[]>();
                for (XattrProto xattr : message.getAttributeList()) {
                    attributes.put(xattr.getName(), xattr.getValue().toByteArray());
                }

                return new GetXAttrsResponseMessage(status, attributes);
            }

            case GetXAttrsRequestProtoMessage:
            {
                ProtocolV1.GetXAttrsRequestProtoMessage message = base.getGetXAttrsRequest();
                if (message == null) {
                    throw new IOException("Illegal getXAttrs request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path  = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                // The requested attribute names are passed as the protobuf's list, not copied;
                // protobuf returns such lists as unmodifiable.
                List<String> attributes = message.getAttributesList();
                return new GetXAttrsRequestMessage(namespace, bucket, path, attributes, hdfsTrustedStatus);
            }

            case ListXAttrsRequestProtoMessage:
            {
                ProtocolV1.ListXAttrsRequestProtoMessage message = base.getListXAttrsRequest();
                if (message == null) {
                    throw new IOException("Illegal listXAttrs request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path  = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                return new ListXAttrsRequestMessage(namespace, bucket, path, hdfsTrustedStatus);
            }

            case ListXAttrsResponseProtoMessage:
            {
                ProtocolV1.ListXAttrsResponseProtoMessage message = base.getListXAttrsResponse();
                if (message == null) {
                    throw new IOException("Illegal listXAttrs response message");
                }

                Status status = Status.valueOf(message.getStatus());
                if (status == null) {
                    throw new IOException("Invalid status in response message");
                }
                // Unlike the request case above, the names are copied into a new ArrayList, so the
                // response message holds its own modifiable list.
                return new ListXAttrsResponseMessage(status, new ArrayList<String>(message.getAttributesList()));
            }

            case RemoveXAttrRequestProtoMessage:
            {
                ProtocolV1.RemoveXAttrRequestProtoMessage message = base.getRemoveXAttrRequest();
                if (message == null) {
                    throw new IOException("Illegal removeXAttrs request message");
                }

                String namespace = message.getNamespace();
                String bucket = message.getBucket();
                String path  = message.getPath();
                HdfsTrustedStatus hdfsTrustedStatus = HdfsTrustedStatus.valueOf(message.getTrustedHdfsStatus());
                String attribute = message.getAttribute();
                return new RemoveXAttrRequestMessage(namespace, bucket, path, attribute, hdfsTrustedStatus);
            }

            // Any envelope type without a case here, including those only sent in the other
            // direction, fails with an IOException instead of producing a message.
            default:
                throw new IOException("Unexpected message");
        }
    }

    /**
     * Decodes the specified protocol buffer into permissions.
     *
     * @param  permissions  The permissions protocol buffer.
     *
     * @return The permissions.
     */
    public static final Permissions decode(PermissionsProto permissions)
    {
        // The wire value is an integer; the cast to short keeps the low 16 bits, which hold the
        // permission bits. Encode writes permissions.value() back into the same field.
        short value = (short)permissions.getPermission();
        return new Permissions(value);
    }

    public static final Acl decode(AclProto acl)
        throws IOException
    {
        // A null ACL maps to the shared Acl.EMPTY_ACL instead of an exception; otherwise the
        // owner, group, permissions and extended flag are copied into a new Acl.
        if (acl == null) {
            return Acl.EMPTY_ACL;
        } else {
            String owner = acl.getOwner();
            String group = acl.getGroup();
            Permissions permissions = decode(acl.getPermissions());
            boolean extended = acl.getExtended();
            return new Acl(owner, group, permissions, extended);
        }
    }

    /**
     * Tries to read a block location from the given input stream.
     *
     * @param  input  The input stream.
     *
     * @return The block location, or <code>null</code> if a block location
     *         couldn't be read (end of stream).
     *
     * @throws IOException On error.
     */
    public static final BlockLocation tryReadBlockLocation(InputStream input)
        throws IOException
    {
        // Meant for a stream of consecutive block location frames: a caller can loop until this
        // returns null at end of stream, while a malformed frame still throws.
        BlockLocationProto base = BlockLocationProto.parseDelimitedFrom(input);
        if (base == null) {
            return null;
        }

        return decode(base);
    }

    /**
     * Tries to read a status from the given input stream.
     *
     * @param  input  The input stream.
     *
     * @return The object status, or <code>null</code> if an object status
     *         couldn't be read (end of stream).
     *
     * @throws IOException On error.
     */
    public static final BucketStatus tryReadBucketStatus(InputStream input)
        throws IOException
    {
        // Same end-of-stream convention as tryReadBlockLocation, applied to bucket status frames
        // written by write(OutputStream, BucketStatus).
        BucketStatusProto base = BucketStatusProto.parseDelimitedFrom(input);
        if (base == null) {
            return null;
        }

        return decode(base);
    }

    /**
     * Reads a bucket status from the given input stream.
     *
     * @param  input  The input stream.
     *
     * @return The bucket status 
     *
     * @throws IOException On error.
     */
    public static final BucketStatus readBucketStatus(InputStream input)
        throws IOException
    {
        // The strict counterpart of tryReadBucketStatus: here a stream that ends before a frame is
        // an error.
        BucketStatusProto base = BucketStatusProto.parseDelimitedFrom(input);
        if (base == null) {
            throw new IOException("No protomessage read");
        }
        return decode(base);
    }

    /**
     * Decodes the specified protocol buffer into a bucket status object.
     *
     * @param  status  The bucket status buffer.
     *
     * @return The bucket status.
     *
     * @throws IOException On error.
     */
    public static final BucketStatus decode(BucketStatusProto status)
        throws IOException
    {
        // A bucket status is just a name and an ACL; the ACL goes through decode(AclProto),
        // including its null handling.
        String name = status.getName();
        Acl acl  = decode(status.getAcl());
        return new BucketStatus(name, acl);
    }

    /**
     * Tries to read a status from the given input stream.
     *
     * @param  input  The input stream.
     *
     * @return The node status, or <code>null</code> if a node status couldn't
     *         be read (end of stream).
     *
     * @throws IOException On error.
     */
    public static final INodeStatus tryReadINodeStatus(InputStream input)
        throws IOException
    {
        // Tolerant reader for node status frames written by write(OutputStream, INodeStatus); null
        // means the stream ended cleanly between frames.
        INodeStatusProto base = INodeStatusProto.parseDelimitedFrom(input);
        if (base == null) {
            return null;
        }

        return decode(base);
    }

    /**
     * Reads a status from the given input stream.
     *
     * @param  input  The input stream.
     *
     * @return The node status, 
     *
     * @throws IOException On error.
     */
    public static final INodeStatus readINodeStatus(InputStream input)
        throws IOException
    {
        // Strict reader for one expected node status; end of stream is reported as an IOException
        // rather than null.
        INodeStatusProto base = INodeStatusProto.parseDelimitedFrom(input);
        if (base == null) {
            throw new IOException("No protomessage read");
        }
        return decode(base);
    }

    /**
     * Reads a etag from the given input stream.
     *
     * @param  input  The input stream.
     *
     * @return The etag 
     *
     * @throws IOException On error.
     */
    public static final EtagInfo readEtagMessage(InputStream input)
        throws IOException
    {
        // Reads the frame written by write(OutputStream, EtagInfo) and wraps its string in a new
        // EtagInfo; end of stream is an error here.
        EtagProto etagMsg = EtagProto.parseDelimitedFrom(input);
        if (etagMsg == null) {
            throw new IOException("No etagmessage read");
        }

        String etag = etagMsg.getEtag();
        return new EtagInfo(etag);
    }

    /**
     * Decodes the specified protocol buffer into a node status object.
     *
     * @param  base  The node status buffer.
     *
     * @return The node status.
     *
     * @throws IOException On error.
     */
    public static final INodeStatus decode(INodeStatusProto base)
        throws IOException
    {
        // Directory, file and symlink decode the shared uuid, path, ACL and times and then add
        // their kind-specific fields; the unspecified kind keeps only uuid, path and the real
        // kind.
        switch (base.getType()) {
            case DIRECTORY: {
                String uuid = base.getUuid();
                String path = base.getPath();
                Acl acl = decode(base.getAcl());
                long modificationTimeMs = base.getModificationTimeMs();
                long accessTimeMs = base.getAccessTimeMs();
                // The constructor takes the access time before the modification time, the reverse
                // of the order in which they are read above.
                return new DirectoryStatus(uuid, path, acl, accessTimeMs,
                			modificationTimeMs);
            }

            case FILE: {
                FileStatusProto status = base.getFileStatus();
                String uuid = base.getUuid();
                String path = base.getPath();
                Acl acl = decode(base.getAcl());
                long modificationTimeMs = base.getModificationTimeMs();
                long accessTimeMs = base.getAccessTimeMs();
                long blockSize = status.getBlockSize();
                long length = status.getLength();
                // The protobuf block list is paired with BLOCK_DECODE, which turns each
                // BlockLocationProto into a BlockLocation through decode(BlockLocationProto), and
                // through it each node via NODE_DECODE.
                Sequence<BlockLocation> blocks =
                    new Collection.ArraySequence<BlockLocation>(
                        status.getBlocksList(), BLOCK_DECODE);
                return new FileStatus(uuid, path, acl, accessTimeMs, modificationTimeMs, blockSize,
                                      length, blocks);
            }

            case SYMLINK: {
                SymlinkStatusProto status = base.getSymlinkStatus();
                String uuid = base.getUuid();
                String path = base.getPath();
                Acl acl = decode(base.getAcl());
                long modificationTimeMs = base.getModificationTimeMs();
                long accessTimeMs = base.getAccessTimeMs();
                String target = status.getTarget();
                return new SymlinkStatus(uuid, path, acl, accessTimeMs, modificationTimeMs, target);
            }

            // Only uuid, path and the real kind are read for this kind; the ACL and times that
            // encode also writes for it are not used on decoding.
            case UNSPECIFIED: {
                String uuid = base.getUuid();
                String path = base.getPath();
                UnspecifiedStatusProto status = base.getUnspecifiedStatus();
                // The real kind is stored inside the unspecified sub-message and is mapped back
                // from INodeType to INodeStatus.Kind by convert.
                INodeType kind = status.getKind();
                return new UnspecifiedStatus(uuid, path, convert(kind));
            }

            // A type outside the four handled kinds is refused with an IOException.
            default:
                throw new IOException("Unexpected status type");
        }
    }

    /**
     * Decodes the specified protocol buffer into a node.
     *
     * @param  node  The node buffer.
     *
     * @return The node.
     */
    public static final Node decode(NodeProto node)
    {
        // Rejects a null node up front, before any getter is called.
        Validate.isNotNull(node, "node");

        String ip = node.getIp();
        String hostname = node.getHostname();
        int port = node.getPort();
        
        return new Node(ip, hostname, port);
    }

    /**
     * Adapts decode(NodeProto) to the Transformation interface so ArraySequence can convert a list
     * of NodeProto into Nodes.
     */
    private static final Transformation<NodeProto, Node> NODE_DECODE =
        new Transformation<NodeProto, Node>() {
            public Node transform(NodeProto t)
                throws Exception
            {
                return decode(t);
            }
        };

    /**
     * Decodes the specified protocol buffer into a block.
     *
     * @param  block  The block buffer.
     *
     * @return The block.
     *
     * @throws IOException On error.
     */
    public static final BlockLocation decode(BlockLocationProto block)
        throws IOException
    {
        long offset = block.getOffset();
        long length = block.getLength();
        // Nodes are converted through NODE_DECODE rather than in a loop here, in the same way file
        // status blocks use BLOCK_DECODE.
        Sequence<Node> nodes =
            new Collection.ArraySequence<Node>(block.getNodesList(), NODE_DECODE);
        return new BlockLocation(offset, length, nodes);
    }

    /**
     * Adapts decode(BlockLocationProto) to the Transformation interface; used when decoding file
     * status block lists.
     */
    private static final Transformation<BlockLocationProto, BlockLocation> BLOCK_DECODE =
        new Transformation<BlockLocationProto, BlockLocation>() {
            public BlockLocation transform(BlockLocationProto t)
                throws Exception
            {
                return decode(t);
            }
        };

    /**
     * Writes a message to the given output stream.
     *
     * @param  output   The output stream.
     * @param  message  The message.
     * @param  authToken The authToken.
     *
     * @throws IOException On error.
     */
    public static final void write(OutputStream output, Message message, Protocol.Token authToken)
        throws IOException
    {
        // The counterpart of read: a null message is an IOException, while a message kind that
        // encode cannot handle surfaces below as an IllegalArgumentException.
        if (message == null) {
            throw new IOException("write message bad");
        }

        if (_log.isDebugEnabled()) {
            _log.debug("In write, Received {}", message);
        }

        // The token is passed along to encode, which attaches it to request envelopes; response
        // envelopes are built without it.
        ProtoMessage protoMessage = encode(message, authToken);
        // encode returns null only from its default branch, for a message kind it has no case for.
        if (protoMessage == null) {
            throw new IllegalArgumentException("Internal error: unexpected message=" + message);
        }

        // Writes a varint length prefix followed by the envelope, the framing that read's
        // parseDelimitedFrom expects; anything else on the same stream must use the same framing
        // to stay in step.
        protoMessage.writeDelimitedTo(output);
    }

    /**
     * Encodes the specified authentication token into a protocol buffer.
     *
     * @param  authToken  The object authentication token
     *
     * @return The token protocol buffer.
     *
     * @throws IOException On error.
     */
    private static final ProtocolV1.Token encode(Protocol.Token authToken)
        throws IOException
    {
        // Builds the typed sub-token for the token's kind and wraps it in an envelope whose type
        // field names that kind, which is the field decodeToken dispatches on when reading.
        switch (authToken.kind()) {
            case ANONYMOUS: {
                // The anonymous sub-token has no fields, but an empty one is still set so the
                // envelope's anonymous field is present alongside the type.
                ProtocolV1.AnonymousToken.Builder builder = ProtocolV1.AnonymousToken.newBuilder();
                ProtocolV1.Token.Builder envelope = ProtocolV1.Token.newBuilder();
                envelope.setType(ProtocolV1.Token.TokenType.ANONYMOUS);
                envelope.setAnonymousToken(builder);
                return envelope.build();
            }
            case LOCAL_USER_TOKEN: {
                Protocol.LocalUserToken localUserToken =
                        authToken.asLocalUserToken();
                ProtocolV1.LocalUserToken.Builder builder = ProtocolV1.LocalUserToken.newBuilder();
                builder.setPrincipal(localUserToken.principal());
                builder.setPrimary(localUserToken.primary());
                // All group names are appended in the order the token returns them.
                builder.addAllGroups(localUserToken.groups());
                builder.setSuperGroup(localUserToken.superGroup());
                // The proxy user is only set when present, so an absent proxy user stays unset on
                // the wire and decodes back to null through hasProxyUser.
                if (localUserToken.proxyUser() != null) {
                    builder.setProxyUser(localUserToken.proxyUser());
                }
                ProtocolV1.Token.Builder envelope = ProtocolV1.Token.newBuilder();
                envelope.setType(ProtocolV1.Token.TokenType.LOCAL_USER_TOKEN);
                envelope.setLocalUserToken(builder);
                return envelope.build();
            }
            case DELEGATION_TOKEN: {
                Protocol.DelegationToken delToken =
                        authToken.asDelegationToken();
                ProtocolV1.DelegationToken.Builder builder = ProtocolV1.DelegationToken.newBuilder();
                // copyFrom copies the token bytes, so later changes to the token's array do not
                // affect the built message.
                builder.setToken(ByteString.copyFrom(delToken.token()));
                builder.setExpiration(delToken.expiration());
                ProtocolV1.Token.Builder envelope = ProtocolV1.Token.newBuilder();
                envelope.setType(ProtocolV1.Token.TokenType.DELEGATION_TOKEN);
                envelope.setDelegationToken(builder);
                return envelope.build();
            }
            case KERBEROS: {
                Protocol.KerberosToken krb5Token =
                        authToken.asKerberosToken();
                ProtocolV1.KerberosToken.Builder builder = ProtocolV1.KerberosToken.newBuilder();
                builder.setToken(ByteString.copyFrom(krb5Token.token()));
                // Same optional proxy-user rule as the local user token.
                if (krb5Token.proxyUser() != null) {
                    builder.setProxyUser(krb5Token.proxyUser());
                }
                ProtocolV1.Token.Builder envelope = ProtocolV1.Token.newBuilder();
                envelope.setType(ProtocolV1.Token.TokenType.KERBEROS);
                envelope.setKerberosToken(builder);
                return envelope.build();
            }
            // A token kind outside the four handled ones is refused with an IOException.
            default:
                throw new IOException("Unexpected token type");
        }
    }

    /**
     * Encodes the specified message into a protocol buffer.
     *
     * @param  base     The message.
     * @param  token    The authentication token
     *
     * @return The protocol buffer.
     *
     * @throws IOException On error.
     */
    public static final ProtoMessage encode(Message base, Protocol.Token token)
        throws IOException
    {
        // Each case copies the message's fields into its typed builder, wraps it in an envelope
        // whose type names the payload, and for requests attaches the encoded token. The envelope
        // type must match the payload setter, since decode picks the payload by type.
        switch (base.kind()) {
            case CREATE_REQUEST: {
                CreateRequestMessage message = base.asCreateRequestMessage();
                CreateRequestProtoMessage.Builder builder = CreateRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                // The trusted status enum is sent as its integer value, which decode turns back
                // with HdfsTrustedStatus.valueOf.
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                // The private Permissions overload returns a builder, which setPermissions accepts
                // directly.
                builder.setPermissions(encode(message.permissions()));
                builder.setBlockSize(message.blockSize());
                builder.setOverwrite(message.overwrite());
                builder.setCreateParent(message.createParent());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.CreateRequestProtoMessage);
                // Request envelopes carry the token in the second-generation field, the one
                // decodeToken reads.
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setCreateRequest(builder);
                return envelope.build();
            }

            case READ_REQUEST: {
                ReadRequestMessage message = base.asReadRequestMessage();
                ReadRequestProtoMessage.Builder builder = ReadRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                builder.setOffset(message.offset());
                builder.setEtag(message.etag());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.ReadRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setReadRequest(builder);
                return envelope.build();
            }

            // Response cases build envelopes without a token; only the status and response fields
            // are set.
            case READ_RESPONSE: {
                ReadResponseMessage message = base.asReadResponseMessage();
                ReadResponseProtoMessage.Builder builder =
                    ReadResponseProtoMessage.newBuilder();
                // The status is sent as its integer value and decoded back with Status.valueOf,
                // which decode checks for null.
                builder.setStatus(message.status().value());
                builder.setEtag(message.etag());
                ProtoMessage.Builder envelope =
                    ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.ReadResponseProtoMessage);
                envelope.setReadResponse(builder);
                return envelope.build();
            }

            case RESPONSE: {
                ResponseMessage message = base.asResponseMessage();
                ResponseProtoMessage.Builder builder =
                    ResponseProtoMessage.newBuilder();
                builder.setStatus(message.status().value());
                ProtoMessage.Builder envelope =
                    ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.ResponseProtoMessage);
                envelope.setResponseMessage(builder);
                return envelope.build();
            }

            case MKDIR_REQUEST: {
                MkDirRequestMessage message = base.asMkDirRequestMessage();
                MkDirRequestProtoMessage.Builder builder = MkDirRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                builder.setPermissions(encode(message.permissions()));
                builder.setCreateParent(message.createParent());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.MkDirRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setMkDirRequest(builder);
                return envelope.build();
            }

            case DELETE_REQUEST: {
                DeleteRequestMessage message = base.asDeleteRequestMessage();
                DeleteRequestProtoMessage.Builder builder = DeleteRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                builder.setRecursive(message.recursive());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.DeleteRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setDeleteRequest(builder);
                return envelope.build();
            }

            case APPEND_REQUEST: {
                AppendRequestMessage message = base.asAppendRequestMessage();
                AppendRequestProtoMessage.Builder builder = AppendRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.AppendRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setAppendRequest(builder);
                return envelope.build();
            }

            case LIST_REQUEST: {
                ListRequestMessage message = base.asListRequestMessage();
                ListRequestProtoMessage.Builder builder = ListRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.ListRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setListRequest(builder);
                return envelope.build();
            }

            case STAT_REQUEST: {
                StatRequestMessage message = base.asStatRequestMessage();
                StatRequestProtoMessage.Builder builder = StatRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.StatRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setStatRequest(builder);
                return envelope.build();
            }

            case RENAME_REQUEST: {
                RenameRequestMessage message = base.asRenameRequestMessage();
                RenameRequestProtoMessage.Builder builder = RenameRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setDstPath(message.dstPath());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.RenameRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setRenameRequest(builder);
                return envelope.build();
            }

            case UPDATEPERMISSION_REQUEST: {
                UpdatePermissionRequestMessage message = base.asUpdatePermissionRequestMessage();
                UpdatePermissionRequestProtoMessage.Builder builder = UpdatePermissionRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                // Here permissions go into a plain integer field rather than a PermissionsProto,
                // matching the inline short cast in the decode case.
                builder.setPermissions(message.permissions().value());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.UpdatePermissionRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setPermissionRequest(builder);
                return envelope.build();
            }

            case FSSTATUS_REQUEST: {
                FsStatusRequestMessage message = base.asFsStatusRequestMessage();
                FsStatusRequestProtoMessage.Builder builder = FsStatusRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.FsStatusRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setFsStatusRequest(builder);
                return envelope.build();
            }

            case FSSTATUS_RESPONSE: {
                FsStatusResponseMessage message = base.asFsStatusResponseMessage();
                FsStatusResponseProtoMessage.Builder builder = FsStatusResponseProtoMessage.newBuilder();
                builder.setStatus(message.status().value());
                builder.setCapacity(message.capacity());
                builder.setUsed(message.used());
                builder.setRemaining(message.remaining());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.FsStatusResponseProtoMessage);
                envelope.setFsStatusResponse(builder);
                return envelope.build();
            }

            case UPDATEOWNER_REQUEST: {
                UpdateOwnerRequestMessage message = base.asUpdateOwnerRequestMessage();
                UpdateOwnerRequestProtoMessage.Builder builder = UpdateOwnerRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setUsername(message.username());
                builder.setGroupname(message.groupname());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.UpdateOwnerRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setOwnerRequest(builder);
                return envelope.build();
            }

            case SERVERLIST_REQUEST: {
                ServerListRequestMessage message = base.asServerListRequestMessage();
                ServerListRequestProtoMessage.Builder builder = ServerListRequestProtoMessage.newBuilder();
                // A server list request has no namespace, bucket or path; only the trusted status
                // and token are sent.
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.ServerListRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setServerListRequest(builder);
                return envelope.build();
            }

            case SERVERLIST_RESPONSE: {
                ServerListResponseMessage message = base.asServerListResponseMessage();
                ServerListResponseProtoMessage.Builder builder = ServerListResponseProtoMessage.newBuilder();
                builder.setStatus(message.status().value());
                // Copies the servers in index order, one head per node; for example three servers
                // produce heads 0, 1 and 2 in the same order, which decode keeps when rebuilding
                // the list.
                for(int i=0; i<message.serverList().length(); i++){
                    NodeProto.Builder nodeBuilder = NodeProto.newBuilder();
                    Node server = message.serverList().get(i);
                    nodeBuilder.setHostname(server.hostname());
                    nodeBuilder.setIp(server.ip());
                    nodeBuilder.setPort(server.port());
                    builder.addHeads(nodeBuilder);
                }
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.ServerListResponseProtoMessage);
                envelope.setServerListResponse(builder);
                return envelope.build();
            }

            case UPDATETIMES_REQUEST: {
                UpdateTimesRequestMessage message = base.asUpdateTimesRequestMessage();
                UpdateTimesRequestProtoMessage.Builder builder = UpdateTimesRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                // Field order on the builder does not matter; decode reads atime and mtime by
                // field and passes mtime first to the constructor.
                builder.setAtime(message.atime());
                builder.setMtime(message.mtime());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.UpdateTimesRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setTimesRequest(builder);
                return envelope.build();
            }

            case CREATESYMLINK_REQUEST: {
                CreateSymLinkRequestMessage message = base.asCreateSymLinkRequestMessage();
                // Symlink creation always uses the second-generation sub-message; decode refuses
                // the first-generation type.
                CreateSymLinkRequest2ProtoMessage.Builder builder = CreateSymLinkRequest2ProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                builder.setType(message.type().value());
                builder.setTarget(message.target());
                builder.setCreateParent(message.createParent());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.CreateSymLinkRequest2ProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setCreateSymLinkRequest2(builder);
                return envelope.build();
            }

            case LINKSTAT_REQUEST: {
                LinkStatRequestMessage message = base.asLinkStatRequestMessage();
                LinkStatRequestProtoMessage.Builder builder = LinkStatRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.LinkStatRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setLinkStatRequest(builder);
                return envelope.build();
            }

            case CREATEBUCKET_REQUEST: {
                CreateBucketRequestMessage message = base.asCreateBucketRequestMessage();
                // Bucket creation likewise always uses the second-generation sub-message that
                // decode accepts.
                CreateBucketRequest2ProtoMessage.Builder builder = CreateBucketRequest2ProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPermissions(encode(message.permissions()));
                builder.setProjectId(message.projectId());
                builder.setVpoolId(message.vpoolId());
                // The object type enum is sent as its integer value and mapped back with
                // ObjectType.valueOf.
                builder.setObjType(message.objectType().value());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.CreateBucketRequest2ProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setCreateBucketRequest2(builder);
                return envelope.build();
            }

            case STATBUCKET_REQUEST: {
                StatBucketRequestMessage message = base.asStatBucketRequestMessage();
                StatBucketRequestProtoMessage.Builder builder = StatBucketRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.StatBucketRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setStatBucketRequest(builder);
                return envelope.build();
            }

            case DELETEBUCKET_REQUEST: {
                DeleteBucketRequestMessage message = base.asDeleteBucketRequestMessage();
                DeleteBucketRequestProtoMessage.Builder builder = DeleteBucketRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.DeleteBucketRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setDeleteBucketRequest(builder);
                return envelope.build();
            }

            case MODIFYCUSTOMGROUPACL_REQUEST: {
                ModifyBucketCustomGroupAclRequestMessage message = base.asModifyBucketCustomGroupAclRequestMessage();
                ModifyBucketCustomGroupAclRequestProtoMessage.Builder builder =
                    ModifyBucketCustomGroupAclRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setCustomgroups(message.customGroups());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.ModifyBucketCustomGroupAclRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setModifyBucketCustomGroupAclRequest(builder);
                return envelope.build();
            }

            case LISTCUSTOMGROUPACL_REQUEST: {
                ListBucketCustomGroupAclRequestMessage message = base.asListBucketCustomGroupAclRequestMessage();
                ListBucketCustomGroupAclRequestProtoMessage.Builder builder =
                    ListBucketCustomGroupAclRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.ListBucketCustomGroupAclRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setListBucketCustomGroupAclRequest(builder);
                return envelope.build();
            }

            case LISTBUCKETS_REQUEST: {
                ListBucketsRequestMessage message = base.asListBucketsRequestMessage();
                ListBucketsRequestProtoMessage.Builder builder = ListBucketsRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.ListBucketsRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setListBucketsRequest(builder);
                return envelope.build();
            }

            case TRUNCATE_REQUEST: {
                TruncateRequestMessage message = base.asTruncateRequestMessage();
                TruncateRequestProtoMessage.Builder builder = TruncateRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setLength(message.length());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.TruncateRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setTruncateRequest(builder);
                return envelope.build();
            }

            case DELEGATION_TOKEN_REQUEST: {
                // This request needs a token, and only a Kerberos token; both checks run before
                // the builder is created, so no envelope is produced for any other kind.
                Validate.isNotNull(token, "authToken");
                if (token.kind() != Protocol.Token.Kind.KERBEROS) {
                    throw new IOException("Expecting kerberos authentication to generate delegation token");                	
                }
                DelegationTokenRequestMessage message = base.asDelegationTokenRequestMessage();
                DelegationTokenRequestProtoMessage.Builder builder = DelegationTokenRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.DelegationTokenRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setDelegationTokenRequest(builder);
                return envelope.build();
            }

            case MODIFYACLENTRIES_REQUEST: {
                ModifyAclEntriesRequestMessage message = base.asModifyAclEntriesRequestMessage();
                ModifyAclEntriesRequestProtoMessage.Builder builder = ModifyAclEntriesRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                // The ACL entries are sent as one specification string, the same field decode
                // passes back to the request constructor.
                builder.setAclSpec(message.aclSpecString());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.ModifyAclEntriesRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setModifyAclEntriesRequest(builder);
                return envelope.build();
            }

            case REMOVEACLENTRIES_REQUEST: {
                RemoveAclEntriesRequestMessage message = base.asRemoveAclEntriesRequestMessage();
                RemoveAclEntriesRequestProtoMessage.Builder builder = RemoveAclEntriesRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setAclSpec(message.aclSpecString());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.RemoveAclEntriesRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setRemoveAclEntriesRequest(builder);
                return envelope.build();
            }

            case REMOVEDEFAULTACL_REQUEST: {
                RemoveDefaultAclRequestMessage message = base.asRemoveDefaultAclRequestMessage();
                RemoveDefaultAclRequestProtoMessage.Builder builder = RemoveDefaultAclRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.RemoveDefaultAclRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setRemoveDefaultAclRequest(builder);
                return envelope.build();
            }

            case REMOVEACL_REQUEST: {
                RemoveAclRequestMessage message = base.asRemoveAclRequestMessage();
                RemoveAclRequestProtoMessage.Builder builder = RemoveAclRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.RemoveAclRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setRemoveAclRequest(builder);
                return envelope.build();
            }

            case SETACL_REQUEST: {
                SetAclRequestMessage message = base.asSetAclRequestMessage();
                SetAclRequestProtoMessage.Builder builder = SetAclRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setAclSpec(message.aclSpecString());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.SetAclRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setSetAclRequest(builder);
                return envelope.build();
            }

            case GETACLSTATUS_REQUEST: {
                GetAclStatusRequestMessage message = base.asGetAclStatusRequestMessage();
                GetAclStatusRequestProtoMessage.Builder builder = GetAclStatusRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.GetAclStatusRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setGetAclStatusRequest(builder);
                return envelope.build();
            }

            case GETACLSTATUS_RESPONSE: {
                GetAclStatusResponseMessage message = base.asGetAclStatusResponseMessage();
                GetAclStatusResponseProtoMessage.Builder builder = GetAclStatusResponseProtoMessage.newBuilder();
                builder.setStatus(message.status().value());
                builder.setOwner(message.owner());
                builder.setGroup(message.group());
                builder.setStickyBit(message.stickyBit());
                builder.setAclSpec(message.aclSpecString());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.GetAclStatusResponseProtoMessage);
                envelope.setGetAclStatusResponse(builder);
                return envelope.build();
            }

            case SETXATTR_REQUEST: {
                SetXAttrRequestMessage message = base.asSetXAttrRequestMessage();
                SetXAttrRequestProtoMessage.Builder builder = SetXAttrRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setAttributeName(message.attributeName());
                // copyFrom copies the value. A null value (setfattr without -v) is sent empty.
                builder.setAttributeValue(message.attributeValue() == null ? ByteString.EMPTY
                        : ByteString.copyFrom(message.attributeValue()));
                builder.setCreate(message.create());
                builder.setReplace(message.replace());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.SetXAttrRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setSetXAttrRequest(builder);
                return envelope.build();
            }

            case GETXATTR_REQUEST: {
                GetXAttrRequestMessage message = base.asGetXAttrRequestMessage();
                GetXAttrRequestProtoMessage.Builder builder = GetXAttrRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setAttribute(message.attribute());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.GetXAttrRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setGetXAttrRequest(builder);
                return envelope.build();
            }

            case GETXATTR_RESPONSE: {
                GetXAttrResponseMessage message = base.asGetXAttrResponseMessage();
                GetXAttrResponseProtoMessage.Builder builder = GetXAttrResponseProtoMessage.newBuilder();
                builder.setStatus(message.status().value());
                // The attribute bytes are copied into the ByteString, so the built response does
                // not share the message's array.
                builder.setAttribute(ByteString.copyFrom(message.attribute()));
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.GetXAttrResponseProtoMessage);
                envelope.setGetXAttrResponse(builder);
                return envelope.build();
            }

            case GETXATTRS_REQUEST: {
                GetXAttrsRequestMessage message = base.asGetXAttrsRequestMessage();
                GetXAttrsRequestProtoMessage.Builder builder = GetXAttrsRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.addAllAttributes(message.attributes());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.GetXAttrsRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setGetXAttrsRequest(builder);
                return envelope.build();
            }

            case GETXATTRS_RESPONSE: {
                GetXAttrsResponseMessage message = base.asGetXAttrsResponseMessage();
                GetXAttrsResponseProtoMessage.Builder builder = GetXAttrsResponseProtoMessage.newBuilder();
                builder.setStatus(message.status().value());
                // One XattrProto per map entry, in the map's iteration order; decode collects them
                // back into a HashMap, so order is not preserved across the trip.
                for (Map.Entry<String, byte[]> xattr : message.attributes().entrySet()) {
                    ProtocolV1.XattrProto.Builder xattrBuilder= ProtocolV1.XattrProto.newBuilder();
                    xattrBuilder.setName(xattr.getKey());
                    xattrBuilder.setValue(ByteString.copyFrom(xattr.getValue()));
                    builder.addAttribute(xattrBuilder);
                }
                ProtoMessage.Builder envelop = ProtoMessage.newBuilder();
                envelop.setType(ProtoMessage.Type.GetXAttrsResponseProtoMessage);
                envelop.setGetXAttrsResponse(builder);
                return envelop.build();
            }

            case LISTXATTRS_REQUEST: {
                ListXAttrsRequestMessage message = base.asListXAttrsRequestMessage();
                ListXAttrsRequestProtoMessage.Builder builder = ListXAttrsRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.ListXAttrsRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setListXAttrsRequest(builder);
                return envelope.build();
            }

            case LISTXATTRS_RESPONSE: {
                ListXAttrsResponseMessage message = base.asListXAttrsResponseMessage();
                ListXAttrsResponseProtoMessage.Builder builder = ListXAttrsResponseProtoMessage.newBuilder();
                builder.setStatus(message.status().value());
                // The attribute names are appended in list order; decode copies them into a new
                // ArrayList.
                builder.addAllAttributes(message.attributes());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.ListXAttrsResponseProtoMessage);
                envelope.setListXAttrsResponse(builder);
                return envelope.build();
            }

            case REMOVEXATTR_REQUEST: {
                RemoveXAttrRequestMessage message = base.asRemoveXAttrRequestMessage();
                RemoveXAttrRequestProtoMessage.Builder builder = RemoveXAttrRequestProtoMessage.newBuilder();
                builder.setNamespace(message.namespace());
                builder.setBucket(message.bucket());
                builder.setPath(message.path());
                builder.setAttribute(message.attribute());
                builder.setTrustedHdfsStatus(message.hdfsTrustedStatus().value());
                ProtoMessage.Builder envelope = ProtoMessage.newBuilder();
                envelope.setType(ProtoMessage.Type.RemoveXAttrRequestProtoMessage);
                envelope.setAuthenticationTokenV2(encode(token));
                envelope.setRemoveXAttrRequest(builder);
                return envelope.build();
            }

            // Message kinds without a case yield null; write turns this into an
            // IllegalArgumentException.
            default:
                return null;
        }
    }

    /**
     * Encodes the specified permissions into a protocol buffer.
     *
     * @param  permissions  The permissions.
     *
     * @return The permissions protocol buffer builder.
     */
    private static final PermissionsProto.Builder encode(Permissions permissions)
    {
        // Sends the short permission value in the integer field; decode(PermissionsProto) narrows
        // it back to a short.
        PermissionsProto.Builder builder = PermissionsProto.newBuilder();
        builder.setPermission(permissions.value());
        return builder;
    }

    /**
     * Encodes the specified ACL into a protocol buffer.
     *
     * @param  acl  The ACL.
     *
     * @return The ACL protocol buffer builder.
     */
    public static final AclProto.Builder encode(Acl acl)
    {
        // Copies owner, group, permissions and the extended flag, the same four fields
        // decode(AclProto) reads. It returns a builder so callers can set it on a parent builder.
        AclProto.Builder builder = AclProto.newBuilder();
        builder.setOwner(acl.owner());
        builder.setGroup(acl.group());
        builder.setPermissions(encode(acl.permissions()));
        builder.setExtended(acl.extended());
        return builder;
    }

    /**
     * Writes a BlockLocation message to the given output stream.
     *
     * @param  output   The output stream.
     * @param  message  The message.
     *
     * @throws IOException On error.
     */
    public static final void write(OutputStream output, BlockLocation message)
            throws IOException
    {
        // Writes one block location frame for tryReadBlockLocation to read; a null location is an
        // IOException.
        if (message == null) {
            throw new IOException("write message bad");
        }

        BlockLocationProto proto = encode(message);

        if (proto == null) {
            throw new IllegalArgumentException("Internal error: unexpected message=" + message);
        }

        proto.writeDelimitedTo(output);
    }

    /**
     * Writes a INodeStatus message to the given output stream.
     *
     * @param  output   The output stream.
     * @param  message  The message.
     *
     * @throws IOException On error.
     */
    public static final void write(OutputStream output, INodeStatus message) 
            throws IOException {
   	 // Writes one node status frame; the kind-specific encoding and its failure for an unknown
   	 // kind happen in encode(INodeStatus).
   	 if (message == null) {    				
	        throw new IOException("write message bad");
	    }
	
        INodeStatusProto proto = encode(message);
        
        if (proto == null) {
            throw new IllegalArgumentException("Internal error: unexpected message=" + message);
        }

        proto.writeDelimitedTo(output);
    }

    /**
     * Writes a BucketStatus message to the given output stream.
     *
     * @param  output   The output stream.
     * @param  message  The message.
     *
     * @throws IOException On error.
     */
    public static final void write(OutputStream output, BucketStatus message)
            throws IOException {
        if (message == null) {
            throw new IOException("write message bad");
        }

        // Bucket status frames written here are read back by readBucketStatus or
        // tryReadBucketStatus.
        BucketStatusProto proto = encode(message);

        if (proto == null) {
            throw new IllegalArgumentException("Internal error: unexpected message=" + message);
        }

        proto.writeDelimitedTo(output);
    }

    /**
     * Writes a DelegationToken message to the given output stream.
     *
     * @param  output   The output stream.
     * @param  token    The token.
     *
     * @throws IOException On error.
     */
    public static final void write(OutputStream output, Protocol.DelegationToken token) throws IOException {
        // A null token is refused before encoding, so encode(Protocol.DelegationToken) never sees
        // null from this path.
        if (token == null) {
            throw new IOException("write token bad");
        }
        // The token is written as a bare DelegationToken frame, not inside a Token envelope, which
        // is the form tryReadDelegationToken parses.
        ProtocolV1.DelegationToken proto = encode(token);
        if (proto == null) {
            throw new IllegalArgumentException("Internal error: unexpected message=" + token);
        }
        proto.writeDelimitedTo(output);
    }

    /**
     * Encodes the specified bucket status into a protocol buffer.
     *
     * @param  status  The bucket status.
     *
     * @return The bucket status buffer.
     *
     * @throws IOException On error.
     */
    public static final BucketStatusProto encode(BucketStatus status)
        throws IOException
    {
        // The ACL is encoded with encode(Acl), so a null ACL is not handled here, unlike decoding
        // where a null AclProto maps to Acl.EMPTY_ACL.
        BucketStatusProto.Builder builder = BucketStatusProto.newBuilder();
        builder.setName(status.name());
        builder.setAcl(encode(status.acl()));
        return builder.build();
    }

    /**
     * Encodes the specified node status into a protocol buffer.
     *
     * @param  base  The node status.
     *
     * @return The node status buffer.
     *
     * @throws IOException On error.
     */
    public static final INodeStatusProto encode(INodeStatus base)
        throws IOException
    {
        // The fields shared by all kinds are set first; the switch then adds the type and any
        // kind-specific sub-message.
        INodeStatusProto.Builder envelope = INodeStatusProto.newBuilder();
        envelope.setUuid(base.uuid());
        envelope.setPath(base.path());
        envelope.setAcl(encode(base.acl()));
        envelope.setModificationTimeMs(base.modificationTimeMs());
        envelope.setAccessTimeMs(base.accessTimeMs());
        // Each kind must set the type it is encoded as, because decode(INodeStatusProto)
        // dispatches on that type to choose which sub-message to read.
        switch (base.kind()) {
            case DIRECTORY: {
                envelope.setType(INodeType.DIRECTORY);
                break;
            }

            case FILE: {
                FileStatus status = base.asFileStatus();
                FileStatusProto.Builder builder = FileStatusProto.newBuilder();
                builder.setBlockSize(status.blockSize());
                builder.setLength(status.length());
                // Blocks are encoded in index order with encode(BlockLocation); decode rebuilds
                // them in the same order through BLOCK_DECODE.
                for (int i = 0; i < status.blocks().length(); i++) {
                    builder.addBlocks(encode(status.blocks().get(i)));
                }
                envelope.setType(INodeType.FILE);
                envelope.setFileStatus(builder);
                break;
            }

            case SYMLINK: {
                SymlinkStatus status = base.asSymlinkStatus();
                SymlinkStatusProto.Builder builder = SymlinkStatusProto.newBuilder();
                builder.setTarget(status.target());
                envelope.setType(INodeType.SYMLINK);
                envelope.setSymlinkStatus(builder);
                break;
            }

            case UNSPECIFIED: {
                UnspecifiedStatus status = base.asUnspecifiedINodeStatus();
                UnspecifiedStatusProto.Builder builder = UnspecifiedStatusProto.newBuilder();
                // The real kind of an unspecified node is stored in its sub-message, converted
                // from INodeStatus.Kind to INodeType.
                builder.setKind(convert(status.realKind()));
                envelope.setType(INodeType.UNSPECIFIED);
                envelope.setUnspecifiedStatus(builder);
                break;
            }

            // An unknown kind aborts with an IOException; the partly filled builder is discarded.
            default:
                throw new IOException("Unexpected node status");
        }
        return envelope.build();
    }

    /**
     * Encodes the specified token into a protocol buffer.
     *
     * @param  token     The delegationToken.
     *
     * @return The delegation token protocol buffer.
     */
    private static final ProtocolV1.DelegationToken encode(Protocol.DelegationToken token) {
        // Copies the token bytes and expiration into a standalone message; the Token envelope
        // encoding in encode(Protocol.Token) builds the same fields inside its own sub-message.
        ProtocolV1.DelegationToken.Builder envelope = ProtocolV1.DelegationToken.newBuilder();
        envelope.setToken(ByteString.copyFrom(token.token()));
        envelope.setExpiration(token.expiration());
        return envelope.build();
    }

    /**
     * Converts the specified node status kind into its protocol buffer
     * equivalent.
     *
     * @param  fileType  The node status kind.
     *
     * @return The conrresponding protocol buffer equivalent.
     */
    private static final INodeStatusProto.INodeType convert(INodeStatus.Kind fileType)
    {
        // Maps each node kind to the wire enum value of the same name.
        switch (fileType) {
            case DIRECTORY:
                return INodeType.DIRECTORY;
            case FILE:
                return INodeType.FILE;
            case SYMLINK:
                return INodeType.SYMLINK;
            case UNSPECIFIED:
                return INodeType.UNSPECIFIED;
        }
        // A kind with no matching case above falls through the switch to this exception.
        throw new RuntimeException("Unexpected node status");
    }

    /**
     * Converts the specified protocol buffer value into its node status kind
     * equivalent.
     *
     * @param  type  The protocol buffer value.
     *
     * @return The corresponding node status kind equivalent.
     */
    private static final INodeStatus.Kind convert(INodeType type)
    {
        // The reverse mapping of the converter above, from the wire enum to the node kind.
        switch (type) {
            case DIRECTORY:
                return INodeStatus.Kind.DIRECTORY;
            case FILE:
                return INodeStatus.Kind.FILE;
            case SYMLINK:
                return INodeStatus.Kind.SYMLINK;
            case UNSPECIFIED:
                return INodeStatus.Kind.UNSPECIFIED;
        }
        // Reached only for a wire value with no case above.
        throw new RuntimeException("Unexpected type");
    }

    /**
     * Encodes the specified block into a protocol buffer.
     *
     * @param  block  The encoded block.
     *
     * @return The encoded block buffer.
     */
    public static final BlockLocationProto encode(BlockLocation block)
    {
        // Offset and length are copied as-is, and each node is encoded in index order; decode
        // rebuilds the nodes in the same order through NODE_DECODE.
        BlockLocationProto.Builder builder = BlockLocationProto.newBuilder();
        builder.setOffset(block.offset());
        builder.setLength(block.length());
        for (int i = 0; i < block.nodes().length(); i++) {
            builder.addNodes(encode(block.nodes().get(i)));
        }
        return builder.build();
    }

    /**
     * Encodes the specified node into a protocol buffer.
     *
     * @param  node  The encodable node.
     *
     * @return The encoded node buffer.
     */
    public static final NodeProto encode(Node node)
    {
        // Copies ip, port and hostname, the three fields decode(NodeProto) and the server list
        // decoding read back.
        NodeProto.Builder builder = NodeProto.newBuilder();
        builder.setIp(node.ip());
        builder.setPort(node.port());
        builder.setHostname(node.hostname());
        return builder.build();
    }

    /**
     * Tries to read a DelegationToken from the given input stream.
     *
     * @param  input  The input stream.
     *
     * @return The delegation token, or <code>null</code> if a token couldn't be read (end of stream).
     *
     * @throws IOException On error.
     */
    public static final Protocol.DelegationToken tryReadDelegationToken(InputStream input) throws IOException {
        // Reads the bare frame written by write(OutputStream, Protocol.DelegationToken); null
        // means the stream ended cleanly before a frame.
        ProtocolV1.DelegationToken base = ProtocolV1.DelegationToken.parseDelimitedFrom(input);
        if (base == null) {
            return null;
        }
        // The token bytes are copied into a new array and the expiration is passed through, as in
        // the DELEGATION_TOKEN case of decodeToken.
        return new Protocol.DelegationToken(base.getToken().toByteArray(), base.getExpiration());
    }

    /**
     * Writes a EtagInfo message to the given output stream.
     *
     * @param  output   The output stream.
     * @param  etag     The etag.
     *
     * @throws IOException On error.
     */
    public static final void write(OutputStream output, Protocol.EtagInfo etag)
            throws IOException {
        if (etag == null) {
            throw new IOException("write message bad");
        }

        // The etag string is wrapped in its own EtagProto, the frame readEtagMessage parses.
        EtagProto.Builder builder = EtagProto.newBuilder();
        builder.setEtag(etag.etag());
        EtagProto proto = builder.build();
        // Uses the same length-delimited framing as the other writers, so the frame can share a
        // stream with them as long as the reader knows the order.
        proto.writeDelimitedTo(output);
    }
}
