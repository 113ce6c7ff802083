package com.emc.vipr.hdfs.proto;

import com.emc.vipr.hdfs.util.Validate;

/**
 * Types for Data Transfer messages (between clients and Vipr servers).
 */
public class DataTransfer {
    /**
     * Base class for all data message types.
     */
    public static abstract class DataMessage {

        /**
         * Enumeration used (instead of instanceof) to specify data message types.
         */
        public enum Kind {
            /** See ReadRequestDataMessage **/
            READ_REQUEST,
            /** See ReadDataMessage **/
            READ,
            /** See AppendDataMessage **/
            APPEND,
            /** See SyncDataMessage **/
            SYNC,
            /** See SyncResponseDataMessage **/
            SYNC_RESPONSE,
            /** See CloseDataMessage **/
            CLOSE
        };

        /**
         * Get the data message kind
         */
        public abstract Kind kind();

        /**
         * Return true/false if this is a read request data message.
         */
        public boolean isReadRequestDataMessage() {
            // Each default reports false here, and each concrete subclass overrides only its own
            // is/as pair. This lets callers dispatch without instanceof. A new message kind needs
            // a Kind value plus its own pair overridden.
            return false;
        }

        /**
         * Get this as an read request data message or null.
         */
        public ReadRequestDataMessage asReadRequestDataMessage() {
            // Every other subclass returns null here, so check the matching is method or kind()
            // before dereferencing the result.
            return null;
        }

        /**
         * Return true/false if this is a read data message.
         */
        public boolean isReadDataMessage() {
            return false;
        }

        /**
         * Get this as an read data message or null.
         */
        public ReadDataMessage asReadDataMessage() {
            return null;
        }

        /**
         * Return true/false if this is an append data message.
         */
        public boolean isAppendDataMessage() {
            return false;
        }

        /**
         * Get this as an append data message or null.
         */
        public AppendDataMessage asAppendDataMessage() {
            return null;
        }

        /**
         * Return true/false if this is an sync data message.
         */
        public boolean isSyncDataMessage() {
            return false;
        }

        /**
         * Get this as an sync data message or null.
         */
        public SyncDataMessage asSyncDataMessage() {
            return null;
        }

        /**
         * Return true/false if this is an sync response data message.
         */
        public boolean isSyncResponseDataMessage() {
            return false;
        }

        /**
         * Get this as an sync response data message or null.
         */
        public SyncResponseDataMessage asSyncResponseDataMessage() {
            return null;
        }

        /**
         * Return true/false if this is an close data message.
         */
        public boolean isCloseDataMessage() {
            return false;
        }

        /**
         * Get this as an close data message or null.
         */
        public CloseDataMessage asCloseDataMessage() {
            return null;
        }

        @Override
        public String toString() {
            // Output has the form SimpleName[kind=KIND followed by the subclass fields]. For
            // example, ReadDataMessage[kind=READ,length=10,offset=0].
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName());
            sb.append("[kind=").append(kind());
            printFields(sb);
            sb.append("]");
            return sb.toString();
        }

        /**
         * Method to help with printing individual messages to a string builder.  Each
         * individual message is responsible for printing the fields.
         */
        protected void printFields(StringBuilder sb) {
        }
    }

    /**
     * Data message sent from client to server to request reading data.
     */
    public static final class ReadRequestDataMessage extends DataMessage {

        /**
         * kind() and the is/as overrides must name the same type. The helper's encoder switches on
         * kind() and then calls the matching as method.
         */
        @Override
        public final Kind kind() {
            return Kind.READ_REQUEST;
        }

        @Override
        public final boolean isReadRequestDataMessage() {
            return true;
        }

        @Override
        public final ReadRequestDataMessage asReadRequestDataMessage() {
            return this;
        }
    }

    /**
     * Data message sent from server to client in response to request to read data.
     */
    public static final class ReadDataMessage extends DataMessage {

        @Override
        public final Kind kind() {
            return Kind.READ;
        }

        @Override
        public final boolean isReadDataMessage() {
            return true;
        }

        @Override
        public final ReadDataMessage asReadDataMessage() {
            return this;
        }

        /**
         * Both fields are final and set only in the constructor, so a read message is immutable
         * once built.
         */
        private final int _length;
        private final long _offset;

        /**
         * Create a read data message.
         */
        public ReadDataMessage(int length, long offset) {
            // Zero is accepted for both values, so an empty read at any non-negative offset is
            // valid. This differs from append, which requires at least one byte.
            Validate.isNotNegative(length, "length");
            Validate.isNotNegative(offset, "offset");
            _length = length;
            _offset = offset;
        }

        /**
         * Get the number of bytes sent.
         */
        public final int length() {
            return _length;
        }

        /**
         * Get the offset of the bytes sent.
         */
        public final long offset() {
            return _offset;
        }

        /**
         * Each field starts with a comma because toString has already written "[kind=..." and
         * closes the bracket afterwards.
         */
        @Override
        protected void printFields(StringBuilder sb) {
            sb.append(",length=").append(length());
            sb.append(",offset=").append(offset());
        }
    }

    /**
     * Data message sent from client to server to request appending data.
     */
    public static final class AppendDataMessage extends DataMessage {

        @Override
        public final Kind kind() {
            return Kind.APPEND;
        }

        @Override
        public final boolean isAppendDataMessage() {
            return true;
        }

        @Override
        public final AppendDataMessage asAppendDataMessage() {
            return this;
        }

        private final int _length;

        /**
         * Create an append data message.
         */
        public AppendDataMessage(int length) {
            // An append must carry at least one byte, so a length of zero or less is rejected.
            // Decoded append headers pass through here as well.
            Validate.isPositive(length, "length");
            _length = length;
        }

        /**
         * Get the number of bytes to be sent.
         */
        public final int length() {
            return _length;
        }

        @Override
        protected void printFields(StringBuilder sb) {
            sb.append(",length=").append(length());
        }
    }

    /**
     * Data message sent between client and server to force fsync the open file.
     */
    public static final class SyncDataMessage extends DataMessage {

        /**
         * Sync has no fields; its kind alone is the whole message.
         */
        @Override
        public final Kind kind() {
            return Kind.SYNC;
        }

        @Override
        public final boolean isSyncDataMessage() {
            return true;
        }

        @Override
        public final SyncDataMessage asSyncDataMessage() {
            return this;
        }
    }

    /**
     * Data message sent between server and client in response to fsync a file.
     */
    public static final class SyncResponseDataMessage extends DataMessage {

        @Override
        public final Kind kind() {
            return Kind.SYNC_RESPONSE;
        }

        @Override
        public final boolean isSyncResponseDataMessage() {
            return true;
        }

        @Override
        public final SyncResponseDataMessage asSyncResponseDataMessage() {
            return this;
        }
    }

    /**
     * Data message sent from client to server to close a file.
     */
    public static final class CloseDataMessage extends DataMessage {

        /**
         * Close has no fields; its kind alone is the whole message.
         */
        @Override
        public final Kind kind() {
            return Kind.CLOSE;
        }

        @Override
        public final boolean isCloseDataMessage() {
            return true;
        }

        @Override
        public final CloseDataMessage asCloseDataMessage() {
            return this;
        }
    }
}
