/*
 * Converts between the DataTransfer message objects and the generated protobuf wrapper
 * ProtoDataMessage, and moves them over streams as length-delimited protobuf records. Reading
 * parses one delimited wrapper, then decode switches on its type tag, takes the matching
 * sub-message and builds the DataTransfer object. Writing runs the reverse path through encode,
 * which sets the type tag and attaches the one matching sub-message. The class keeps no state, so
 * its static methods can be called in any order; each write on one side pairs with one read or
 * tryRead on the other.
 */
package com.emc.vipr.hdfs.proto;

import com.emc.vipr.hdfs.proto.DataTransferV1.AppendProtoDataMessage;
import com.emc.vipr.hdfs.proto.DataTransferV1.CloseProtoDataMessage;
import com.emc.vipr.hdfs.proto.DataTransferV1.ProtoDataMessage;
import com.emc.vipr.hdfs.proto.DataTransferV1.ReadProtoDataMessage;
import com.emc.vipr.hdfs.proto.DataTransferV1.ReadRequestProtoDataMessage;
import com.emc.vipr.hdfs.proto.DataTransferV1.SyncProtoDataMessage;
import com.emc.vipr.hdfs.proto.DataTransferV1.SyncResponseProtoDataMessage;
import com.emc.vipr.hdfs.util.Validate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes data transfer messages as length-delimited proto messages.
 */
public final class DataTransferHelper {

    // Method to read a data message (and block if none is supplied).
    public static DataTransfer.DataMessage read(InputStream input) throws IOException {
        Validate.isNotNull(input, "input");
        // parseDelimitedFrom reads a varint length prefix and then that many bytes, blocking until
        // they arrive; it returns null when the stream ends before the first byte of a new record.
        ProtoDataMessage base = ProtoDataMessage.parseDelimitedFrom(input);
        // A clean end of stream is an error here, unlike tryRead, so a caller that expects another
        // message gets an IOException rather than null.
        if (base == null) {
            throw new IOException("No protomessage read");
        }
        return decode(base);
    }

    /**
     * Same as read, except that a stream ending cleanly between records yields null instead of an
     * IOException, so the caller can tell that the peer sent nothing more.
     */
    public static DataTransfer.DataMessage tryRead(InputStream input) throws IOException {
        Validate.isNotNull(input, "input");
        ProtoDataMessage base = ProtoDataMessage.parseDelimitedFrom(input);
        if (base == null) {
            return null;
        }
        return decode(base);
    }

    /**
     * Picks the DataTransfer message by the wrapper's type tag, and the tag alone decides which
     * sub-message field is read. A tag with no case here throws an IOException.
     */
    private static DataTransfer.DataMessage decode(ProtoDataMessage base) throws IOException {
        switch (base.getType()) {

            case ReadRequestProtoDataMessage: {
                ReadRequestProtoDataMessage msg = base.getReadRequest();
                if (msg == null) {
                    throw new IOException("Illegal read request");
                }
                // A read request carries no fields, so only the tag matters.
                return new DataTransfer.ReadRequestDataMessage();
            }

            case ReadProtoDataMessage: {

                // Read ProtoDataMessage
                ReadProtoDataMessage msg = base.getRead();
                if (msg == null) {
                    throw new IOException("Illegal read header");
                }
                // Length and offset go straight into ReadDataMessage, whose constructor rejects
                // negative values; e.g. length 4096 at offset 8192 yields
                // ReadDataMessage[kind=READ,length=4096,offset=8192].
                int length = msg.getLength();
                long offset = msg.getOffset();

                // Return
                return new DataTransfer.ReadDataMessage(length, offset);
            }

            case AppendProtoDataMessage: {

                // Read ProtoDataMessage
                AppendProtoDataMessage msg = base.getAppend();
                if (msg == null) {
                    throw new IOException("Illegal append command");
                }
                // AppendDataMessage requires a positive length, so an append header with length 0
                // fails in its constructor rather than here.
                int length = msg.getLength();

                // Return
                return new DataTransfer.AppendDataMessage(length);
            }

            case SyncProtoDataMessage: {
                SyncProtoDataMessage msg = base.getSync();
                if (msg == null) {
                    throw new IOException("Illegal sync command");
                }
                return new DataTransfer.SyncDataMessage();
            }

            case SyncResponseProtoDataMessage: {
                SyncResponseProtoDataMessage msg = base.getSyncResponse();
                if (msg == null) {
                    throw new IOException("Illegal sync ack command");
                }
                return new DataTransfer.SyncResponseDataMessage();
            }

            case CloseProtoDataMessage: {
                CloseProtoDataMessage msg = base.getClose();
                if (msg == null) {
                    throw new IOException("Illegal close command");
                }
                // Close breaks out instead of returning; the CloseDataMessage is built after the
                // switch, and no other case gets there because each one returns or throws.
                break;
            }

            default:
                throw new IOException("Unexpected proto data message");
        }

        return new DataTransfer.CloseDataMessage();
    }

    // Method to write the data message.
    public static void write(OutputStream output, DataTransfer.DataMessage message) throws IOException {
        Validate.isNotNull(output, "output");
        Validate.isNotNull(message, "message");

        // Transform
        ProtoDataMessage proto = encode(message);
        // Every Kind declared in DataTransfer.DataMessage has a case in encode, so null means the
        // two have gone out of step. That is reported as IllegalArgumentException, not as a stream
        // IOException.
        if (proto == null) {
            throw new IllegalArgumentException("Internal error: unexpected message=" + message);
        }

        // Write proto
        proto.writeDelimitedTo(output);
    }

    /**
     * Each case creates the matching sub-message builder, copies any fields, sets the wrapper's
     * type tag and attaches the sub-message. Tag and field must agree, because decode selects the
     * field by tag.
     */
    private static ProtoDataMessage encode(DataTransfer.DataMessage base) {
        switch (base.kind()) {

            case READ_REQUEST: {
                // The empty builder is still attached, so the wrapper carries a read-request
                // sub-message and not just the tag.
                ReadRequestProtoDataMessage.Builder builder = ReadRequestProtoDataMessage.newBuilder();

                // Return
                ProtoDataMessage.Builder wrap = ProtoDataMessage.newBuilder();
                wrap.setType(ProtoDataMessage.Type.ReadRequestProtoDataMessage);
                wrap.setReadRequest(builder);
                return wrap.build();
            }

            case APPEND: {
                // The as-accessor returns this here, because only AppendDataMessage reports kind
                // APPEND.
                DataTransfer.AppendDataMessage msg = base.asAppendDataMessage();

                // Create proto message
                AppendProtoDataMessage.Builder builder = AppendProtoDataMessage.newBuilder();
                builder.setLength(msg.length());

                // Return
                ProtoDataMessage.Builder wrap = ProtoDataMessage.newBuilder();
                wrap.setType(ProtoDataMessage.Type.AppendProtoDataMessage);
                wrap.setAppend(builder);
                return wrap.build();
            }

            case READ: {
                DataTransfer.ReadDataMessage msg = base.asReadDataMessage();

                // Create proto message
                ReadProtoDataMessage.Builder builder = ReadProtoDataMessage.newBuilder();
                // Both values were validated when the ReadDataMessage was built, so they are
                // non-negative.
                builder.setLength(msg.length());
                builder.setOffset(msg.offset());

                // Return
                ProtoDataMessage.Builder wrap = ProtoDataMessage.newBuilder();
                wrap.setType(ProtoDataMessage.Type.ReadProtoDataMessage);
                wrap.setRead(builder);
                return wrap.build();
            }

            // Sync, sync response and close carry no fields; each case sends only its tag and an
            // empty sub-message.
            case SYNC: {
                SyncProtoDataMessage.Builder builder = SyncProtoDataMessage.newBuilder();
                ProtoDataMessage.Builder wrap = ProtoDataMessage.newBuilder();
                wrap.setType(ProtoDataMessage.Type.SyncProtoDataMessage);
                wrap.setSync(builder);
                return wrap.build();
            }

            case SYNC_RESPONSE: {
                SyncResponseProtoDataMessage.Builder builder = SyncResponseProtoDataMessage.newBuilder();
                ProtoDataMessage.Builder wrap = ProtoDataMessage.newBuilder();
                wrap.setType(ProtoDataMessage.Type.SyncResponseProtoDataMessage);
                wrap.setSyncResponse(builder);
                return wrap.build();
            }

            case CLOSE: {
                CloseProtoDataMessage.Builder builder = CloseProtoDataMessage.newBuilder();
                ProtoDataMessage.Builder wrap = ProtoDataMessage.newBuilder();
                wrap.setType(ProtoDataMessage.Type.CloseProtoDataMessage);
                wrap.setClose(builder);
                return wrap.build();
            }

            default:
                return null;
        }
    }
}
