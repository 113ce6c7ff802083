/*
 * Checks that ProtocolHelper and DataTransferHelper read back what they wrote, and that they
 * refuse bad input with an IOException. Each test writes to a ByteArrayOutputStream and reads from
 * a ByteArrayInputStream over the same bytes, so no socket is involved. Requests and responses go
 * through roundTrip, which pairs one message with one token. Status records and data frames are
 * written back to back into one stream and must be read in the same order. The last test builds
 * raw ProtocolV1 messages by hand to reach layouts that ProtocolHelper.write cannot produce.
 */
package com.emc.vipr.hdfs.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.emc.vipr.hdfs.proto.Protocol.*;
import com.emc.vipr.hdfs.util.Collection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The wire protocol, written and read back through ProtocolHelper and DataTransferHelper. */
public class ProtocolHelperTest {

    /**
     * The trusted status given to every request built here; only message equality and field values
     * are tested, not what the status does.
     */
    private static final HdfsTrustedStatus TRUSTED = HdfsTrustedStatus.HDFS_USER_TRUSTED;

    /**
     * Writes one message and its token, then reads from a fresh stream over exactly those bytes.
     * The result gives back both the message and the token read. Callers pass null as the token
     * for responses, so write must accept a null token there.
     */
    private static ProtocolHelper.AuthenticatedMessage roundTrip(Message message, Token token) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProtocolHelper.write(out, message, token);
        return ProtocolHelper.read(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void requestsCarryEveryTokenKind() throws IOException {
        Message request = new CreateRequestMessage("ns", "bkt", "/dir/f", new Permissions((short) 0644), 4096,
                true, false, TRUSTED);
        // assertSame, not assertEquals: the anonymous token must read back as the shared
        // ProtocolHelper.ANONYMOUS_TOKEN instance, so code that compares it by identity keeps
        // working.
        assertSame(ProtocolHelper.ANONYMOUS_TOKEN, roundTrip(request, ProtocolHelper.ANONYMOUS_TOKEN).authToken());

        // A local user token with every field set, including the proxy user bob; each field is
        // checked on its own after the round trip.
        LocalUserToken local = roundTrip(request, new LocalUserToken("alice", "staff", Arrays.asList("staff", "dev"),
                "supergroup", "bob")).authToken().asLocalUserToken();
        assertEquals("alice", local.principal());
        assertEquals("staff", local.primary());
        assertEquals(Arrays.asList("staff", "dev"), local.groups());
        assertEquals("supergroup", local.superGroup());
        assertEquals("bob", local.proxyUser());
        // A null proxy user must read back as null, not as an empty string.
        assertNull(roundTrip(request, new LocalUserToken("alice", "staff", Arrays.asList("staff"), "supergroup", null))
                .authToken().proxyUser());

        // A Kerberos token keeps its raw bytes {1, 2, 3}; with no proxy user, null comes back, and
        // with carol as proxy user, carol comes back.
        KerberosToken kerberos = roundTrip(request, new KerberosToken(new byte[] {1, 2, 3}, null)).authToken().asKerberosToken();
        assertArrayEquals(new byte[] {1, 2, 3}, kerberos.token());
        assertNull(kerberos.proxyUser());
        assertEquals("carol", roundTrip(request, new KerberosToken(new byte[] {4}, "carol")).authToken().proxyUser());

        // The delegation token keeps its bytes {9, 8} and its expiration 1234. The message sent
        // with it must also read back equal to the request.
        ProtocolHelper.AuthenticatedMessage read = roundTrip(request, new DelegationToken(new byte[] {9, 8}, 1234L));
        assertArrayEquals(new byte[] {9, 8}, read.authToken().asDelegationToken().token());
        assertEquals(1234L, read.authToken().asDelegationToken().expiration());
        assertEquals(request, read.message());
    }

    @Test
    public void everyRequestKindReadsBackEqual() throws IOException {
        Permissions mode = new Permissions((short) 0750);
        // One request of each kind, all sent with the anonymous token. read builds new objects, so
        // each message class needs value-based equals for the loop below to pass.
        Message[] requests = {
            new ReadRequestMessage("ns", "bkt", "/f", 17, "etag-1", TRUSTED),
            new MkDirRequestMessage("ns", "bkt", "/d", mode, true, TRUSTED),
            new DeleteRequestMessage("ns", "bkt", "/d", true, TRUSTED),
            new AppendRequestMessage("ns", "bkt", "/f", TRUSTED),
            new ListRequestMessage("ns", "bkt", "/d", TRUSTED),
            new StatRequestMessage("ns", "bkt", "/d", TRUSTED),
            new RenameRequestMessage("ns", "bkt", "/a", "/b", TRUSTED),
            new UpdatePermissionRequestMessage("ns", "bkt", "/a", mode, TRUSTED),
            new FsStatusRequestMessage("ns", "bkt", "/", TRUSTED),
            new UpdateOwnerRequestMessage("ns", "bkt", "/a", "alice", "staff", TRUSTED),
            new ServerListRequestMessage(TRUSTED),
            new UpdateTimesRequestMessage("ns", "bkt", "/a", 10, 20, TRUSTED),
            new CreateSymLinkRequestMessage("ns", "bkt", "/l", SymlinkType.RELATIVE, "a", true, TRUSTED),
            new LinkStatRequestMessage("ns", "bkt", "/l", TRUSTED),
            new CreateBucketRequestMessage("ns", "bkt", "project", "vpool", mode, ObjectType.values()[0], TRUSTED),
            new StatBucketRequestMessage("ns", "bkt", TRUSTED),
            new DeleteBucketRequestMessage("ns", "bkt", TRUSTED),
            new ModifyBucketCustomGroupAclRequestMessage("ns", "bkt", "group:dev:rwx", TRUSTED),
            new ListBucketCustomGroupAclRequestMessage("ns", "bkt", TRUSTED),
            new ListBucketsRequestMessage("ns", TRUSTED),
            new TruncateRequestMessage("ns", "bkt", "/f", 5, TRUSTED),
            new ModifyAclEntriesRequestMessage("ns", "bkt", "/f", "user:bob:rwx", TRUSTED),
            new RemoveAclEntriesRequestMessage("ns", "bkt", "/f", "user:bob", TRUSTED),
            new RemoveDefaultAclRequestMessage("ns", "bkt", "/f", TRUSTED),
            new RemoveAclRequestMessage("ns", "bkt", "/f", TRUSTED),
            new SetAclRequestMessage("ns", "bkt", "/f", "user::rwx,group::r-x,other::---", TRUSTED),
            new GetAclStatusRequestMessage("ns", "bkt", "/f", TRUSTED),
            new GetXAttrRequestMessage("ns", "bkt", "/f", "user.a", TRUSTED),
            new GetXAttrsRequestMessage("ns", "bkt", "/f", Arrays.asList("user.a", "user.b"), TRUSTED),
            new ListXAttrsRequestMessage("ns", "bkt", "/f", TRUSTED),
            new RemoveXAttrRequestMessage("ns", "bkt", "/f", "user.a", TRUSTED),
        };
        // Any field that write drops or read misplaces makes that request unequal and fails the
        // assertion.
        for (Message request : requests) {
            assertEquals(request, roundTrip(request, ProtocolHelper.ANONYMOUS_TOKEN).message());
        }
        // A delegation token request reads back when it is sent with a Kerberos token.
        Message delegation = new DelegationTokenRequestMessage("ns", "bkt", TRUSTED);
        assertEquals(delegation, roundTrip(delegation, new KerberosToken(new byte[] {1}, null)).message());
        // With the anonymous token, the same request must fail somewhere in the write-and-read
        // round trip with an IOException; the test does not say which of the two calls throws.
        try {
            roundTrip(delegation, ProtocolHelper.ANONYMOUS_TOKEN);
            fail("a delegation token request needs a Kerberos token");
        } catch (IOException expected) {
        }

        // The set-xattr request is checked field by field: name user.a, value {7}, create true and
        // replace false.
        SetXAttrRequestMessage set = roundTrip(new SetXAttrRequestMessage("ns", "bkt", "/f", "user.a", new byte[] {7},
                true, false, TRUSTED), ProtocolHelper.ANONYMOUS_TOKEN).message().asSetXAttrRequestMessage();
        assertEquals("user.a", set.attributeName());
        assertArrayEquals(new byte[] {7}, set.attributeValue());
        assertTrue(set.create());
        assertTrue(!set.replace());
    }

    @Test
    public void responsesKeepTheirFields() throws IOException {
        // Two head nodes with different addresses, names and ports (9040, 9041) for the server
        // list response.
        Collection.Sequence<Node> heads = new Collection.ArraySequence<Node>(Arrays.asList(
                new Node("127.0.0.1", "localhost", 9040), new Node("127.0.0.2", "other", 9041)));
        // One response of each shape, from a bare status to ones with numbers, a node list, ACL
        // fields and a name list.
        Message[] responses = {
            new ResponseMessage(Status.ERROR_FILE_NOT_FOUND),
            new ReadResponseMessage(Status.OK, "etag-2"),
            new FsStatusResponseMessage(Status.OK, 100, 40, 60),
            new ServerListResponseMessage(Status.OK, heads),
            new GetAclStatusResponseMessage(Status.OK, "alice", "staff", true, "user:bob:rwx"),
            new ListXAttrsResponseMessage(Status.OK, Arrays.asList("user.a", "user.b")),
        };
        // Responses are written with a null token and must still read back equal.
        for (Message response : responses) {
            assertEquals(response, roundTrip(response, null).message());
        }
        // Equality of this response is checked directly, with no round trip. It must not equal a
        // request of the same family, so equals has to tell the message kinds apart.
        Message groups = new ListBucketCustomGroupAclResponseMessage(Status.OK, "group:dev:rwx");
        assertEquals(groups, new ListBucketCustomGroupAclResponseMessage(Status.OK, "group:dev:rwx"));
        assertTrue(!groups.equals(new ListBucketCustomGroupAclRequestMessage("ns", "bkt", TRUSTED)));
        // The single attribute value is compared with assertArrayEquals, because byte arrays only
        // compare by content through the array assertions.
        GetXAttrResponseMessage one = roundTrip(new GetXAttrResponseMessage(Status.OK, new byte[] {1, 2}), null)
                .message().asGetXAttrResponseMessage();
        assertArrayEquals(new byte[] {1, 2}, one.attribute());
        // A map with one attribute. The keys and the value bytes are checked separately, because
        // map equality compares byte[] values by identity.
        Map<String, byte[]> attributes = new HashMap<String, byte[]>();
        attributes.put("user.a", new byte[] {3});
        GetXAttrsResponseMessage all = roundTrip(new GetXAttrsResponseMessage(Status.OK, attributes), null)
                .message().asGetXAttrsResponseMessage();
        assertEquals(Collections.singleton("user.a"), all.attributes().keySet());
        assertArrayEquals(new byte[] {3}, all.attributes().get("user.a"));
    }

    @Test
    public void statusRecordsFollowOneAnother() throws IOException {
        // An ACL with owner alice, group staff, mode 0640 and true as its last flag, shared by
        // every record below.
        Acl acl = new Acl("alice", "staff", new Permissions((short) 0640), true);
        Collection.Sequence<Node> nodes = new Collection.ArraySequence<Node>(new Node("127.0.0.1", "localhost", 9040));
        // Two blocks at offsets 0 and 10, 10 and 5 bytes long, placed end to end on the same
        // single node.
        List<BlockLocation> blocks = Arrays.asList(new BlockLocation(0, 10, nodes), new BlockLocation(10, 5, nodes));
        INodeStatus[] records = {
            new FileStatus("u1", "/d/f", acl, 1, 2, 10, 15, new Collection.ArraySequence<BlockLocation>(blocks)),
            new DirectoryStatus("u2", "/d", acl, 3, 4),
            new SymlinkStatus("u3", "/l", acl, 5, 6, "../target"),
            new UnspecifiedStatus("u4", "/x", INodeStatus.Kind.FILE),
        };
        // Records of several kinds go into one stream with no separators added here, so each write
        // must make its own record self-delimiting.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (INodeStatus record : records) {
            ProtocolHelper.write(out, record);
        }
        ProtocolHelper.write(out, new BucketStatus("bkt", acl));
        ProtocolHelper.write(out, new DelegationToken(new byte[] {5, 6}, 99L));
        ProtocolHelper.write(out, new EtagInfo("etag-3"));
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        // Reads must follow the write order. Each reader has to stop at the end of its own record,
        // or the next read would start mid-record.
        for (INodeStatus record : records) {
            assertEquals(record, ProtocolHelper.readINodeStatus(in));
        }
        BucketStatus bucket = ProtocolHelper.readBucketStatus(in);
        assertEquals("bkt", bucket.name());
        assertEquals(acl, bucket.acl());
        // A delegation token is next in the stream, so this tryRead variant must return it, not
        // null.
        DelegationToken token = ProtocolHelper.tryReadDelegationToken(in);
        assertArrayEquals(new byte[] {5, 6}, token.token());
        assertEquals(99L, token.expiration());
        assertEquals("etag-3", ProtocolHelper.readEtagMessage(in).etag());
        // All bytes are used up at this point; tryReadINodeStatus must return null at the end of
        // the stream rather than throw.
        assertNull(ProtocolHelper.tryReadINodeStatus(in));
    }

    @Test
    public void dataFramesAndTheEndOfTheStream() throws IOException {
        // One data frame of each kind; only the read and append frames carry fields that are
        // checked below.
        DataTransfer.DataMessage[] frames = {
            new DataTransfer.ReadRequestDataMessage(),
            new DataTransfer.ReadDataMessage(12, 3000L),
            new DataTransfer.AppendDataMessage(7),
            new DataTransfer.SyncDataMessage(),
            new DataTransfer.SyncResponseDataMessage(),
            new DataTransfer.CloseDataMessage(),
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (DataTransfer.DataMessage frame : frames) {
            DataTransferHelper.write(out, frame);
        }
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        // The first pass compares only kinds, which shows every frame is read whole before the
        // next one.
        for (DataTransfer.DataMessage frame : frames) {
            DataTransfer.DataMessage read = DataTransferHelper.read(in);
            assertEquals(frame.kind(), read.kind());
        }
        in = new ByteArrayInputStream(out.toByteArray());
        // Skips the read request frame to reach the read data frame.
        DataTransferHelper.read(in);
        // The read data frame must keep its length 12 and its offset 3000.
        DataTransfer.ReadDataMessage read = DataTransferHelper.read(in).asReadDataMessage();
        assertEquals(12, read.length());
        assertEquals(3000L, read.offset());
        assertEquals(7, DataTransferHelper.read(in).asAppendDataMessage().length());
        // On an empty stream, tryRead returns null while read throws IOException. This lets a
        // caller tell a clean end of stream from a cut-off one.
        assertNull(DataTransferHelper.tryRead(new ByteArrayInputStream(new byte[0])));
        try {
            DataTransferHelper.read(new ByteArrayInputStream(new byte[0]));
            fail("read at the end of the stream");
        } catch (IOException expected) {
        }
    }

    @Test
    public void refusedLayoutsAndStatuses() throws IOException {
        // These two type values must be refused by ProtocolHelper.read, even in a message that
        // sets nothing but the type.
        ProtocolV1.ProtoMessage.Type[] obsolete = {
            ProtocolV1.ProtoMessage.Type.CreateSymLinkRequestProtoMessage,
            ProtocolV1.ProtoMessage.Type.CreateBucketRequestProtoMessage,
        };
        for (ProtocolV1.ProtoMessage.Type type : obsolete) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // writeDelimitedTo adds the varint length prefix, so the bytes look like a normal
            // message on the wire.
            ProtocolV1.ProtoMessage.newBuilder().setType(type).build().writeDelimitedTo(out);
            try {
                ProtocolHelper.read(new ByteArrayInputStream(out.toByteArray()));
                fail("obsolete layout " + type);
            } catch (IOException expected) {
                // Only the start of the error text is fixed: it must begin with Obsolete.
                assertTrue(expected.getMessage().startsWith("Obsolete"));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A response whose status number the reader does not accept must fail with exactly this
        // message, not map to some default status.
        ProtocolV1.ProtoMessage.newBuilder().setType(ProtocolV1.ProtoMessage.Type.ResponseProtoMessage)
                .setResponseMessage(ProtocolV1.ResponseProtoMessage.newBuilder().setStatus(104)).build().writeDelimitedTo(out);
        try {
            ProtocolHelper.read(new ByteArrayInputStream(out.toByteArray()));
            fail("invalid status");
        } catch (IOException expected) {
            assertEquals("Invalid status in response message", expected.getMessage());
        }
        try {
            // An empty stream is refused too, so read never returns null at the end of the stream.
            ProtocolHelper.read(new ByteArrayInputStream(new byte[0]));
            fail("empty stream");
        } catch (IOException expected) {
        }
    }
}
