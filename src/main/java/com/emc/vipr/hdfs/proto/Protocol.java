package com.emc.vipr.hdfs.proto;

import com.emc.vipr.hdfs.util.Collection;
import com.emc.vipr.hdfs.util.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents the API for the FileSystem Handler server.
 * 
 */
public final class Protocol {

    /**
     * Details the status of an operation.
     * 
     */
    public enum Status {
        /**
         * The operation completed successfully
         */
        OK(0),

        /**
         * An unknown error has occurred
         */
        ERROR(100),

        /**
         * The request message is invalid
         */
        ERROR_BAD_REQUEST(101),

        /**
         * The server failed to process the request
         */
        ERROR_FAILED_TO_PROCESS_REQUEST(102),

        /**
         * The server failed to read the request
         */
        ERROR_FAILED_TO_READ_MESSAGE(103),

        /**
         * The requested file was not found
         */
        ERROR_FILE_NOT_FOUND(200),

        /**
         * The specified file already exists
         */
        ERROR_FILE_EXISTS(201),

        /**
         * The user does not have sufficient permissions to complete the
         * operation.
         */
        ERROR_INSUFFICIENT_PERMISSIONS(202),

        /**
         * The operation is not supported for directories (e.g. append).
         */
        ERROR_OPERATION_ONLY_SUPPORTED_FOR_FILE(203),

        /**
         * The specified link could not be resolved.
         */
        ERROR_UNRESOLVED_LINK(204),

        /**
         * The specified parent path is not a directory.
         */
        ERROR_PARENT_NOT_DIRECTORY(205),

        /**
         * The end of the file was reached.
         */
        ERROR_END_OF_FILE(206),

        /**
         * The specified directory already exists.
         */
        ERROR_DIRECTORY_EXISTS(207);

        /**
         * Each status carries a fixed numeric code that is separate from its ordinal. Codes are
         * grouped: 0 is success, the 100s are request-level errors and the 200s are file-system
         * errors.
         */
        private final int _value;
        /**
         * Lookup table indexed by code, so it must be larger than the highest code, which is 207.
         * A status with code 500 or more would overflow it during class initialization, and the
         * enum would fail to load.
         */
        private static final Status[] _values = new Status[500];
        static {
            // Enum constants are created before static fields and blocks, which then run in
            // textual order. The array above is declared first, so it already exists here; moving
            // its declaration below this block would leave it null.
            for (Status status : values()) {
                _values[status.value()] = status;
            }
        }

        /**
         * Internal constructor...
         * 
         * @param value
         *            the ordinal value of the status.
         */
        private Status(int value) {
            _value = value;
        }

        /**
         * Returns the ordinal value of the status.
         * 
         * @return the ordinal value.
         */
        public int value() {
            return _value;
        }

        /**
         * Returns the status with the specified ordinal value.
         * 
         * @param value
         *            the ordinal value of the desired status.
         * 
         * @return the status with the corresponding value or <code>null</code> if
         *         no status with the ordinal value exists.
         */
        public static Status valueOf(int value) {
            // Negative codes, codes past the table and unused slots such as 1 or 104 all give null
            // rather than an exception, so callers must handle null.
            return (value < 0 || value > (_values.length - 1) ? null : _values[value]);
        }
    }

    /**
     * Supported symlink types
     *
     */
    public enum SymlinkType {
        /**
         * Values start at 1, so 0 maps to no type.
         */
        RELATIVE(1),
        ABSOLUTE(2),
        EXTERNAL(3);

        private final int _value;
        /**
         * Sized one past the largest value, 3. Slot 0 stays empty, so valueOf(0) returns null.
         */
        private static final SymlinkType[] _values = new SymlinkType[4];
        static {
            for (SymlinkType type : values()) {
                _values[type.value()] = type;
            }
        }

        private SymlinkType(int value) {
            _value = value;
        }

        public int value() {
            return _value;
        }

        public static SymlinkType valueOf(int value) {
            return (value < 0 || value > (_values.length - 1) ? null : _values[value]);
        }
    }

    /**
     * Supported object types
     *
     *
     */
    public enum ObjectType {
        /**
         * Values 1, 2 and 4 are not contiguous, so the lookup table has gaps.
         */
        S3(1),
        SWIFT(2),
        ATMOS(4);

        private final int _value;
        /**
         * Sized one past the largest value, 4. Slots 0 and 3 stay empty and map to null.
         */
        private static final ObjectType[] _values = new ObjectType[5];
        public static final ObjectType DEFAULT_OBJECT_TYPE = ObjectType.S3;
        static {
            // Runs after the table is allocated, because that declaration comes first in the text.
            for (ObjectType objType : values()) {
                _values[objType.value()] = objType;
            }
        }

        public int value() {
            return _value;
        }

        public static ObjectType valueOf(int value) {
            return (value < 0 || value > (_values.length - 1) ? null : _values[value]);
        }

        private ObjectType(int value) {
            _value = value;
        }
    }
    /**
     * Represents the permissions for a file or directory.
     * 
     */
    public static final class Permissions {

        /**
         * All components of this instance.
         */
        public static enum Component {
            /**
             * The bit shift of each three-bit group within the mode: owner is bits 6 to 8, group 3
             * to 5 and other 0 to 2. For 0755, the owner group is (0755 >> 6) & 7 = 7.
             */
            OWNER(6),
            GROUP(3),
            OTHER(0);

            private final int _offset;

            Component(int offset) {
                _offset = offset;
            }

            public final int offset() {
                return _offset;
            }
        }

        /**
         * All permissions of a component of this instance.
         */
        public static enum Permission {
            /**
             * Masks apply within a single three-bit group, so callers must shift the group down
             * first. READ plus EXECUTE is 5, as in r-x.
             */
            READ((short) 0x4),
            WRITE((short) 0x2),
            EXECUTE((short) 0x1);

            private final short _mask;

            Permission(short mask) {
                _mask = mask;
            }

            public final short mask() {
                return _mask;
            }
        }

        /**
         * Shared presets. Each lies in the 0 to 01777 range the constructor accepts.
         */
        public static final Permissions EMPTY_PERMISSIONS = new Permissions((short) 0);
        public static final Permissions DEFAULT_DIRECTORY_PERMISSIONS = new Permissions((short) 0755);
        public static final Permissions DEFAULT_BUCKET_PERMISSIONS = new Permissions((short)0777);
        public static final Permissions DEFAULT_ANON_DIRECTORY_PERMISSIONS = new Permissions((short)07);
        public static final Permissions SYMLINK_PERMISSIONS = new Permissions((short)0777);
        /**
         * Bit 9, just above the nine mode bits. 01755 has it set and 0755 does not.
         */
        public static final short STICKY_MASK = 01000;
        private final short _permissions;
        /**
         * Stored next to the mode but not used by equals, hashCode or value().
         */
        private final short _mask;
        /**
         * Keeps one three-bit group after shifting.
         */
        private static final short COMPONENT_MASK = 0x7;

        /**
         * Creates a new permission instance with the specified value.
         * 
         * @param permissions
         *            the value of the permission in octal (e.g. 0755).
         */
        public Permissions(short permissions) {
            // Accepts 0 through 01777 inclusive, which is the nine mode bits plus the sticky bit.
            // Negative values and values with higher bits set are rejected.
            Validate.isNotNegative(permissions, "permissions");
            if (permissions > 01777) {
                throw new IllegalArgumentException("'permissions' must be less than 01777");
            }

            _permissions = permissions;
            // This form carries no mask.
            _mask = 0;
        }

        /**
         * Creates a new permission instance with the specified value.
         * 
         * @param permissions
         *            the value of the permission in octal (e.g. 0755).
         */
        public Permissions(short permissions, short mask) {
            // Same range check as the single-argument form. The mask itself is not range-checked.
            Validate.isNotNegative(permissions, "permissions");
            if (permissions > 01777) {
                throw new IllegalArgumentException("'permissions' must be less than 01777");
            }

            _permissions = permissions;
            _mask = mask;
        }

        /**
         * Returns whether this instance has the specified component and
         * permission.
         * 
         * @param component
         *            the desired component.
         * @param permission
         *            the desired permission.
         * 
         * @return True if the permission is present, otherwise false.
         */
        public final boolean has(Component component, Permission permission) {
            // Both arguments are required. A null component or permission is rejected before any
            // bit arithmetic.
            Validate.isNotNull(component, "component");
            Validate.isNotNull(permission, "permission");

            // The component comes back already shifted to the low three bits, so the unshifted
            // Permission mask can be applied directly.
            short permissions = component(component);
            // All bits of the mask must be present. For 0754 with OTHER the group is 4, so READ is
            // true and EXECUTE is false.
            return (permissions & permission.mask()) == permission.mask();
        }

        /**
         * Returns whether the sticky bit is set.
         * 
         * @return True if sticky bit set, false otherwise
         */
        public final boolean hasStickyBit() {
            // The sticky bit is tested on the full value, because component() drops it.
            return (_permissions & STICKY_MASK) == STICKY_MASK;
        }

        /**
         * The entire value of this instance.
         * 
         * @return the value of this instance in octal.
         */
        public final short value() {
            return _permissions;
        }

        /**
         * Returns a signed short value of the entire component provided.
         * 
         * @param component
         *            the desired component.
         * 
         * @return the value of the desired component as a short in octal.
         */
        public final short component(Component component) {
            // Shifts the wanted group to the low bits, then keeps three bits. For 01755 with
            // GROUP, 01755 >> 3 = 0175, and & 7 gives 5. The mask also drops the sticky bit for
            // OWNER: 01755 >> 6 = 017, and & 7 gives 7.
            return (short) ((_permissions >> component.offset()) & COMPONENT_MASK);
        }

        /**
         * Returns the value of the stickybit.
         * 
         * @return the value of the desired component as a short in octal.
         */
        public final short stickyBit() {
            // Returns 01000 (512) when the bit is set and 0 otherwise, not 1 or 0.
            return (short) (_permissions & STICKY_MASK);
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            // Only the mode bits decide equality. Two instances that differ only in mask compare
            // equal.
            if (!(other instanceof Permissions)) {
                return false;
            }

            Permissions permissions = (Permissions) other;
            return _permissions == permissions._permissions;
        }

        @Override
        public final int hashCode() {
            // Hashes the same value equals compares, so equal instances always share a hash.
            return _permissions;
        }

        @Override
        public final String toString() {
            // Nine characters in ls style, with no file-type prefix. 0755 prints rwxr-xr-x.
            StringBuilder sb = new StringBuilder();
            sb.append(has(Component.OWNER, Permission.READ) ? "r" : "-");
            sb.append(has(Component.OWNER, Permission.WRITE) ? "w" : "-");
            sb.append(has(Component.OWNER, Permission.EXECUTE) ? "x" : "-");
            sb.append(has(Component.GROUP, Permission.READ) ? "r" : "-");
            sb.append(has(Component.GROUP, Permission.WRITE) ? "w" : "-");
            sb.append(has(Component.GROUP, Permission.EXECUTE) ? "x" : "-");
            sb.append(has(Component.OTHER, Permission.READ) ? "r" : "-");
            sb.append(has(Component.OTHER, Permission.WRITE) ? "w" : "-");

            // The sticky bit shares the last position with other-execute: t when both are set, T
            // when only sticky is set. 01777 prints rwxrwxrwt and 01776 prints rwxrwxrwT.
            if (!hasStickyBit()) {
                sb.append(has(Component.OTHER, Permission.EXECUTE) ? "x" : "-");
            } else {
                sb.append(has(Component.OTHER, Permission.EXECUTE) ? "t" : "T");
            }

            return sb.toString();
        }
    }

    /**
     * Trust flag carried by requests. NONE is the unset default, followed by explicit not-trusted
     * and trusted. Each value doubles as its index in the lookup table.
     */
    public enum HdfsTrustedStatus {
        NONE(0),
        HDFS_USER_NOT_TRUSTED(1),
        HDFS_USER_TRUSTED(2),
        ;

        private final int _value;
        /**
         * Sized exactly for values 0 to 2. A new status needs a larger array, or the static block
         * below overflows.
         */
        private static final HdfsTrustedStatus[] _values = new HdfsTrustedStatus[3];
        /**
         * NONE has value 0, so unlike the other tables in this file, slot 0 is filled.
         */
        public static final HdfsTrustedStatus DEFAULT_HDFS_TRUSTED_STATUS = HdfsTrustedStatus.NONE;
        static {
            for (HdfsTrustedStatus trustedType : values()) {
                _values[trustedType.value()] = trustedType;
            }
        }

        public int value() {
            return _value;
        }

        public static HdfsTrustedStatus valueOf(int value) {
            return (value < 0 || value > (_values.length - 1) ? null : _values[value]);
        }

        private HdfsTrustedStatus(int value) {
            _value = value;
        }
    }

    /**
     * Represents an access control list.
     * 
     */
    public static final class Acl {

        /**
         * Shared ACL with empty owner and group and no permissions. UnspecifiedStatus uses it when
         * nothing is known about a node.
         */
        public static final Acl EMPTY_ACL = new Acl("", "", Permissions.EMPTY_PERMISSIONS);
        private final String _owner;
        private final String _group;
        /**
         * Defaults to empty. Only the customGroups constructor sets another value, which is why
         * the field is not final: that constructor assigns it after delegating.
         */
        private String _customGroups = "";
        private final Permissions _permissions;
        private final boolean _extended;

        /**
         * Creates a new ACL with the specified owner, group, and permissions.
         * 
         * @param owner
         *            the owner of the item.
         * @param group
         *            the group for the item.
         * @param permissions
         *            the permissions for the item.
         */
        public Acl(String owner, String group, Permissions permissions) {
            // Extended defaults to false.
            this(owner, group, permissions, false);
        }

        /**
         * Creates a new ACL with the specified owner, group, and permissions.
         * 
         * @param owner
         *            the owner of the item.
         * @param group
         *            the group for the item.
         * @param permissions
         *            the permissions for the item.
         * @param extended
         *            whether the item has extended permissions associated with it.
         */
        public Acl(String owner, String group, Permissions permissions, boolean extended) {
            // Owner and group are checked only against null here.
            Validate.isNotNull(owner, "owner");
            Validate.isNotNull(group, "group");
            Validate.isNotNull(permissions, "permissions");

            _owner = owner;
            _group = group;
            _permissions = permissions;
            _extended = extended;
        }

        /**
         * Creates a new ACL with the specified owner, group, and permissions.
         *
         * @param owner
         *            the owner of the item.
         * @param group
         *            the group for the item.
         * @param permissions
         *            the permissions for the item.
         */
        public Acl(String owner, String group, Permissions permissions, String customGroups) {
            // The delegation must come first, so extended is always false for this form.
            // customGroups is checked only after the other fields are set.
            this(owner, group, permissions);
            Validate.isNotNull(customGroups, "customGroups");
            _customGroups = customGroups;
        }

        /**
         * The owner of the file or directory.
         * 
         * @return the owner of the file or directory.
         */
        public final String owner() {
            return _owner;
        }

        /**
         * The group of the file or directory.
         * 
         * @return the group of the file or directory.
         */
        public final String group() {
            return _group;
        }

        /**
         * Returns whether extended permissions are associated with this ACL.
         * 
         * @return true if extended permissions exist, false otherwise.
         */
        public final boolean extended() {
            return _extended;
        }

        /**
         * The custom group of the object.
         * 
         * @return the custom group string.
         */
        public final String customGroup() {
            return _customGroups;
        }

        /**
         * The permissions associated with the file or directory.
         * 
         * @return the permissions of the file or directory.
         */
        public final Permissions permissions() {
            return _permissions;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof Acl)) {
                return false;
            }

            Acl acl = (Acl) other;
            // customGroups takes no part in equality, so ACLs that differ only in custom groups
            // compare equal.
            return ((_owner.equals(acl._owner) &&
                _group.equals(acl._group) &&
                _permissions.equals(acl._permissions)) &&
                _extended == acl._extended);
        }

        @Override
        public final int hashCode() {
            // extended is left out of the hash. Equal ACLs still hash alike, because owner, group
            // and permissions must all match for equality.
            return _owner.hashCode() ^
                   _group.hashCode() ^
                   _permissions.value();
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("oid=").append(_owner);
            sb.append(",gid=").append(_group);
            // Omitted when empty, which is the case for every ACL built without custom groups.
            if (_customGroups != null && _customGroups.length() > 0) {
                sb.append(",customGroups=").append(_customGroups);
            }
            sb.append(",perm=").append(_permissions.toString());
            sb.append(",extended=").append(_extended);
            sb.append("}");

            return sb.toString();
        }
    }

    /**
     * Represents the information required to access a cluster node.
     */
    public static final class Node {
        private final String _ip;
        private final String _hostname;
        private final int _port;

        /**
         * Creates a new node with the specified information.
         */
        public Node(String ip, String hostname, int port) {
            // IP and hostname are checked only against null. The port must be positive, so 0 is
            // rejected.
            Validate.isNotNull(ip, "ip");
            Validate.isNotNull(hostname, "hostname");
            Validate.isPositive(port, "port");

            _ip = ip;
            _hostname = hostname;
            _port = port;
        }

        /**
         * Returns the IP address for the node.
         * 
         * @return the IP address for the node.
         */
        public final String ip() {
            return _ip;
        }

        /**
         * Returns the hostname of the node.
         * 
         * @return the hostname of the node.
         */
        public final String hostname() {
            return _hostname;
        }

        /**
         * Returns the port for the node.
         * 
         * @return the port for the node.
         */
        public final int port() {
            return _port;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof Node)) {
                return false;
            }

            Node node = (Node) other;
            // All three fields must match, including the port.
            return (_ip.equals(node._ip) &&
                _hostname.equals(node._hostname) &&
                _port == node._port);
        }

        @Override
        public final int hashCode() {
            // The port is left out of the hash, so nodes on one host with different ports share a
            // hash. Equal nodes still hash alike.
            return _ip.hashCode() ^
                   _hostname.hashCode();
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("ip=").append(_ip);
            sb.append(",hostname=").append(_hostname);
            sb.append(",port=").append(_port);
            sb.append("}");

            return sb.toString();
        }
    }

    /**
     * Represents a block of a file.
     * 
     */
    public static final class BlockLocation {
        private final long _offset;
        private final long _length;
        private final Collection.Sequence<Node> _nodes;

        /**
         * Creates a new block location for the specified file offset and length.
         * 
         * @param offset
         *            the offset of the block in bytes.
         * @param length
         *            the length of the block in bytes.
         * @param nodes
         *            the nodes containing this block.
         */
        public BlockLocation(long offset, long length, Collection.Sequence<Node> nodes) {
            // Offset may be 0 for the first block. Length must be at least 1.
            Validate.isNotNegative(offset, "offset");
            Validate.isPositive(length, "length");
            Validate.isNotNull(nodes, "nodes");

            _offset = offset;
            _length = length;
            // The sequence is stored as given.
            _nodes = nodes;
        }

        /**
         * Returns the offset of this block in bytes.
         * 
         * @return the offset of the block in bytes.
         */
        public final long offset() {
            return _offset;
        }

        /**
         * The length of this block in bytes.
         * 
         * @return the length of the block in bytes.
         */
        public final long length() {
            return _length;
        }

        /**
         * The nodes which have this block.
         * 
         * @return the nodes which have this block.
         */
        public final Collection.Sequence<Node> nodes() {
            return _nodes;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof BlockLocation)) {
                return false;
            }

            BlockLocation block = (BlockLocation) other;
            // Nodes are compared with Collection.equals, after the cheaper offset and length
            // checks.
            return ((_offset == block._offset &&
                _length == block._length) &&
                (Collection.equals(_nodes, block._nodes)));
        }

        @Override
        public final int hashCode() {
            // Each cast keeps only the low 32 bits of its long before the XOR. An offset of
            // 4294967296 casts to 0.
            return ((int) _offset ^ (int) _length);
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Block[");
            sb.append("offset=").append(_offset);
            sb.append(",length=").append(_length);
            sb.append(",nodes=");
            // Collection.print writes the node list straight into the same builder.
            Collection.print(_nodes, sb);
            sb.append("]");

            return sb.toString();
        }
    }

    /**
     * Represents the status of a particular INode in the system.
     * 
     */
    public static abstract class INodeStatus {

        /**
         * Describes the type of INodeStatus.
         * 
         */
        public enum Kind {
            /**
             * UNSPECIFIED marks a placeholder status whose details are not yet known; see
             * UnspecifiedStatus.
             */
            DIRECTORY,
            FILE,
            SYMLINK,
            UNSPECIFIED
        }

        private final String _uuid;
        private final String _path;
        private final Acl _acl;
        private final long _accessTimeMs;
        private final long _modificationTimeMs;

        /*
         * Internal constructor
         */
        protected INodeStatus(String uuid, String path, Acl acl, long accessTimeMs, long modificationTimeMs) {
            // uuid and path must be non-empty. Times may be 0, which UnspecifiedStatus relies on.
            Validate.isNotNullOrEmpty(uuid, "uuid");
            Validate.isNotNullOrEmpty(path, "path");
            Validate.isNotNull(acl, "acl");
            Validate.isNotNegative(accessTimeMs, "accessNameMs");
            Validate.isNotNegative(modificationTimeMs, "modificationTimeMs");

            _uuid = uuid;
            _path = path;
            _acl = acl;
            _modificationTimeMs = modificationTimeMs;
            _accessTimeMs = accessTimeMs;
        }

        /**
         * Returns the type of INodeStatus instance that this is.
         * 
         * @return the type of INodeStatus instance.
         */
        public abstract Kind kind();

        /**
         * Returns whether this instance is a DirectoryStatus.
         * 
         * @return true if this is a DirectoryStatus, otherwise false.
         */
        public boolean isDirectoryStatus() {
            // Default for the type tests. Each subclass overrides only its own is/as pair, and
            // every other as* method returns null.
            return false;
        }

        /**
         * Returns this instance as a DirectoryStatus.
         * 
         * @return this instance as a DirectoryStatus.
         */
        public DirectoryStatus asDirectoryStatus() {
            return null;
        }

        /**
         * Returns whether this instance is a FileStatus.
         * 
         * @return true if this is a FileStatus, otherwise false.
         */
        public boolean isFileStatus() {
            return false;
        }

        /**
         * Returns this instance as a FileStatus.
         * 
         * @return this instance as a FileStatus.
         */
        public FileStatus asFileStatus() {
            return null;
        }

        /**
         * Returns whether this instance is a SymlinkStatus.
         * 
         * @return true if this is a SymlinkStatus, otherwise false.
         */
        public boolean isSymlinkStatus() {
            return false;
        }

        /**
         * Returns this instance as a SymlinkStatus.
         * 
         * @return this instance as a SymlinkStatus.
         */
        public SymlinkStatus asSymlinkStatus() {
            return null;
        }

        /**
         * Returns whether this instance is an UnspecifiedINodeStatus.
         *
         * @return true if this is an UnspecifiedINodeStatus, otherwise false.
         */
        public boolean isUnspecifiedINodeStatus() {
            return false;
        }

        /**
         * Returns this instance as an UnspecifiedINodeStatus.
         *
         * @return this instance as an UnspecifiedINodeStatus.
         */
        public UnspecifiedStatus asUnspecifiedINodeStatus() {
            return null;
        }

        /**
         * Returns the UUID of this node.
         * 
         * @return the UUID of this node.
         */
        public final String uuid() {
            return _uuid;
        }

        /**
         * Returns the path of this node.
         * 
         * @return the path of this node.
         */
        public final String path() {
            return _path;
        }

        /**
         * The access control list of this node.
         * 
         * @return the ACL of this node.
         */
        public final Acl acl() {
            return _acl;
        }

        /**
         * Returns the access time of this node in milliseconds.
         * 
         * @return the access time in milliseconds.
         */
        public final long accessTimeMs() {
            return _accessTimeMs;
        }

        /**
         * Returns the modification time of this node in milliseconds.
         * 
         * @return the modification time in milliseconds.
         */
        public final long modificationTimeMs() {
            return _modificationTimeMs;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof INodeStatus)) {
                return false;
            }

            INodeStatus base = (INodeStatus) other;
            // Kinds must match before the switch, so every as* call below returns non-null on both
            // sides.
            if (kind() != base.kind()) {
                return false;
            }

            // Access and modification times are not compared. Two snapshots of the same node taken
            // at different times are still equal.
            if (!(_uuid.equals(base._uuid) &&
                _path.equals(base._path) &&
                _acl.equals(base._acl))) {
                return false;
            }

            switch (kind()) {
                case FILE:
                    // Each subclass compares only its own fields here, because the shared ones
                    // were checked above.
                    return asFileStatus().equalsFields(base.asFileStatus());
                case SYMLINK:
                    return asSymlinkStatus().equalsFields(base.asSymlinkStatus());
                // These kinds add no fields of their own. UnspecifiedStatus always reports
                // UNSPECIFIED, so its realKind is not compared.
                case DIRECTORY:
                case UNSPECIFIED:
                    return true;
                // Reached only if a Kind is added without a case here.
                default:
                    throw new RuntimeException("Unexpected INodeStatus");
            }
        }

        @Override
        public final int hashCode() {
            // Uses uuid alone. Equal statuses always share a uuid, so the hash stays consistent
            // with equals.
            return _uuid.hashCode();
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName());
            sb.append("[kind=").append(kind());
            printFields(sb);
            sb.append("]");

            return sb.toString();
        }

        /**
         * Subclasses call this first and then append their own fields, which keeps the shared
         * fields at the front of toString.
         */
        protected void printFields(StringBuilder sb) {
            sb.append(",uuid=").append(_uuid);
            sb.append(",path=").append(_path);
            sb.append(",acl=").append(_acl);
            sb.append(",accessTimeMs=").append(_accessTimeMs);
            sb.append(",modificationTimeMs=").append(_modificationTimeMs);
        }
    }

    /**
     * Place holder status whose real kind is known but whose details are not;
     * stat() must be called to get the actual INode status.
     *
     */
    public static final class UnspecifiedStatus extends INodeStatus {
        /**
         * The kind the node really has. kind() still reports UNSPECIFIED so callers can tell the
         * details are missing and a stat is needed.
         */
        private final Kind _realKind;

        /**
         * Creates a new UnspecifiedINodeStatus instance with the specified
         * UUID and path.
         *
         * @param uuid
         *            the UUID of the unspecified file.
         * @param path
         *            the path of the unspecified file.
         */
        public UnspecifiedStatus(String uuid, String path, Kind kind) {
            // No ACL or times are known yet, so the empty ACL and zero times fill the base fields.
            // The super call must come first, so kind is checked after it.
            super(uuid, path, Acl.EMPTY_ACL, 0, 0);
            Validate.isNotNull(kind, "kind");
            _realKind = kind;
        }

        @Override
        public final Kind kind() {
            return Kind.UNSPECIFIED;
        }

        @Override
        public final boolean isUnspecifiedINodeStatus() {
            return true;
        }

        @Override
        public final UnspecifiedStatus asUnspecifiedINodeStatus() {
            return this;
        }

        /**
         * Returns the real kind of this unspecified instance.
         *
         * @return the real kind of this unspecified instance.
         */
        public final Kind realKind() {
            return _realKind;
        }
    }

    /**
     * Encapsulates the result of a listing.
     * 
     */
    public static final class ListResult {
        private final Collection.Sequence<INodeStatus> _nodes;
        private final String _token;

        /**
         * Creates a new listing result with the specified nodes and token.
         * 
         * @param nodes
         *            the nodes of the result.
         * @param token
         *            the token to continue the list from.
         */
        public ListResult(Collection.Sequence<INodeStatus> nodes, String token) {
            // Neither argument is checked. equals treats two null tokens as equal.
            _token = token;
            _nodes = nodes;
        }

        /**
         * Returns the token from which to continue the listing.
         * 
         * @return the token to complete the listing.
         */
        public final String token() {
            return _token;
        }

        /**
         * The list of INodes known at the time of the listing.
         * 
         * @return the list of INodes.
         */
        public final Collection.Sequence<INodeStatus> nodes() {
            return _nodes;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof ListResult)) {
                return false;
            }

            ListResult result = (ListResult) other;
            if (!Objects.equals(_token, result._token)) {
                return false;
            }

            // Nodes are compared only after the tokens match.
            return Collection.equals(_nodes, result._nodes);
        }

        @Override
        public final int hashCode() {
            return Objects.hashCode(_token);
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ListResult[");
            sb.append("token=").append(_token);
            sb.append(",nodes=");
            Collection.print(_nodes, sb);
            sb.append("]");

            return sb.toString();
        }
    }

    /**
     * Wrapper for bucket status.
     * 
     * 
     */
    public static final class BucketStatus {
        private final String _name;
        private final Acl _acl;

        /**
         * Creates a new BucketStatus wrapper with the specified information.
         */
        public BucketStatus(String name, Acl acl) {
            // The name must be non-empty and the ACL present.
            Validate.isNotNullOrEmpty(name, "name");
            Validate.isNotNull(acl, "acl");

            _name = name;
            _acl = acl;
        }

        /**
         * The bucket name.
         * 
         * @return the bucket name.
         */
        public final String name() {
            return _name;
        }

        /**
         * The bucket ACL.
         * 
         * @return the bucket ACL.
         */
        public final Acl acl() {
            return _acl;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof BucketStatus)) {
                return false;
            }

            BucketStatus status = (BucketStatus) other;
            // Equality needs both the name and the ACL to match. The hash below uses only the
            // name, which equal instances always share.
            return (_name.equals(status.name()) &&
                _acl.equals(status.acl()));
        }

        @Override
        public final int hashCode() {
            return _name.hashCode();
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName());
            sb.append("[");
            sb.append("name=").append(_name);
            sb.append(",acl=").append(_acl);
            sb.append("]");

            return sb.toString();
        }
    }

    /**
     * Represents the status of a directory in the system.
     * 
     */
    public static final class DirectoryStatus extends INodeStatus {

        /**
         * Creates a new Status instance with the specified information.
         */
        public DirectoryStatus(String uuid, String path, Acl acl, long accessTimeMs, long modificationTimeMs) {
            // A directory adds no fields, so equality rests on the shared INodeStatus fields.
            super(uuid, path, acl, accessTimeMs, modificationTimeMs);
        }

        @Override
        public final Kind kind() {
            return Kind.DIRECTORY;
        }

        @Override
        public final boolean isDirectoryStatus() {
            return true;
        }

        @Override
        public final DirectoryStatus asDirectoryStatus() {
            return this;
        }
    }

    /**
     * Represents the status of a file in the system.
     * 
     */
    public static final class FileStatus extends INodeStatus {
        private final long _blockSize;
        private final long _length;
        private final Collection.Sequence<BlockLocation> _blocks;

        /**
         * Creates a new Status instance with the specified information.
         */
        public FileStatus(String uuid,
                          String path,
                          Acl acl,
                          long accessTimeMs,
                          long modificationTimeMs,
                          long blockSize,
                          long length,
                          Collection.Sequence<BlockLocation> blocks) {

            super(uuid, path, acl, accessTimeMs, modificationTimeMs);
            // blockSize must be at least 1. A length of 0 is an empty file.
            Validate.isPositive(blockSize, "blockSize");
            Validate.isNotNegative(length, "length");
            // The block sequence may be empty but not null.
            Validate.isNotNull(blocks, "blocks");

            _blockSize = blockSize;
            _length = length;
            _blocks = blocks;
        }

        @Override
        public final Kind kind() {
            return Kind.FILE;
        }

        @Override
        public final boolean isFileStatus() {
            return true;
        }

        @Override
        public final FileStatus asFileStatus() {
            return this;
        }

        /**
         * The block size used by this file.
         * 
         * @return the block size used by this file.
         */
        public final long blockSize() {
            return _blockSize;
        }

        /**
         * The total size of the file in bytes.
         * 
         * @return the file size in bytes.
         */
        public final long length() {
            return _length;
        }

        /**
         * The blocks which make up this file.
         * 
         * @return the blocks which make up the file.
         */
        public final Collection.Sequence<BlockLocation> blocks() {
            return _blocks;
        }

        /**
         * Called only by INodeStatus.equals, after kind, uuid, path and ACL have matched.
         */
        protected final boolean equalsFields(FileStatus other) {
            return ((_blockSize == other._blockSize &&
                _length == other._length) &&
                (Collection.equals(_blocks, other._blocks)));
        }

        @Override
        protected final void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",blockSize=").append(_blockSize);
            sb.append(",length=").append(_length);
            sb.append(",blocks=");
            // Blocks print through Collection.print so that each BlockLocation shows its own
            // nodes.
            Collection.print(_blocks, sb);
        }
    }

    /**
     * Represents the status of a symbolic link in the system.
     * 
     */
    public static final class SymlinkStatus extends INodeStatus {
        private final String _target;

        /**
         * Creates a new Status instance with the specified information.
         */
        public SymlinkStatus(String uuid,
                             String path,
                             Acl acl,
                             long accessTimeMs,
                             long modificationTimeMs,
                             String target) {

            super(uuid, path, acl, accessTimeMs, modificationTimeMs);
            // The target must be non-empty.
            Validate.isNotNullOrEmpty(target, "target");

            _target = target;
        }

        @Override
        public final Kind kind() {
            return Kind.SYMLINK;
        }

        @Override
        public final boolean isSymlinkStatus() {
            return true;
        }

        @Override
        public final SymlinkStatus asSymlinkStatus() {
            return this;
        }

        /**
         * Returns the target of this symlink
         * 
         * @return the target of this symlink
         */
        public final String target() {
            return _target;
        }

        /**
         * Called only by INodeStatus.equals, after the shared fields have matched.
         */
        protected final boolean equalsFields(SymlinkStatus other) {
            return _target.equals(other._target);
        }

        @Override
        protected final void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",target=").append(_target);
        }
    }

    /**
     * Represents the available types of Tokens for User authentication.
     * 
     */
    public static abstract class Token {
        /**
         * Enumeration of the different kinds of token.
         * 
         */
        public enum Kind {
            /**
             * Each subclass reports exactly one of these kinds.
             */
            KERBEROS,
            DELEGATION_TOKEN,
            LOCAL_USER_TOKEN,
            ANONYMOUS
        }


        /**
         * Constructor for internal use only.
         */
        protected Token() {}

        /**
         * The kind of token this instance represents.
         * 
         * @return the kind of this token.
         */
        public abstract Kind kind();


        /**
         * Indicates if this token is a KerberosToken.
         * 
         * @return true if this is a KerberosToken, otherwise false.
         */
        public boolean isKerberosToken() {
            // Default for the type tests. Each subclass overrides only its own pair, and every
            // other as* method returns null.
            return false;
        }

        /**
         * Returns this instance as a KerberosToken.
         * 
         * @return this instance as a KerberosToken.
         */
        public KerberosToken asKerberosToken() {
            return null;
        }

        /**
         * Indicates if this token is a DelegationToken.
         *
         * @return true if this is a DelegationToken, otherwise false.
         */
        public boolean isDelegationToken() {
            return false;
        }

        /**
         * Returns this instance as a DelegationToken.
         *
         * @return this instance as a DelegationToken.
         */
        public DelegationToken asDelegationToken() {
            return null;
        }

        /**
         * Indicates if this token is an AnonymousToken.
         * 
         * @return true if this is an AnonymousToken, otherwise false.
         */
        public boolean isAnonymousToken() {
            return false;
        }

        /**
         * Returns this instance as an AnonymousToken.
         * 
         * @return this instance as an AnonymousToken.
         */
        public AnonymousToken asAnonymousToken() {
            return null;
        }

        /**
         * Indicates if this token is a LocalUserToken.
         * 
         * @return true if this is a LocalUserToken, otherwise false.
         */
        public boolean isLocalUserToken() {
            return false;
        }

        /**
         * Returns this instance as a LocalUserToken.
         * 
         * @return this instance as a LocalUserToken.
         */
        public LocalUserToken asLocalUserToken() {
            return null;
        }

        /**
         * For proxy user tokens.
         */
        public String proxyUser() {
            // AnonymousToken and DelegationToken do not override this, so they report null.
            return null;
        }
    }

    /**
     * Represents a simple anonymous token.
     * 
     */
    public static final class AnonymousToken extends Token {

        @Override
        public final Kind kind() {
            return Kind.ANONYMOUS;
        }

        @Override
        public final boolean isAnonymousToken() {
            return true;
        }

        @Override
        public final AnonymousToken asAnonymousToken() {
            return this;
        }

        /**
         * An anonymous token has no fields, so it prints as the empty brackets after the class
         * name.
         */
        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName());
            sb.append("[");
            sb.append("]");

            return sb.toString();
        }
    }

    /**
     * Local user information to use in place of a Kerberos principal.
     *
     */
    public static final class LocalUserToken extends Token {
        private final String _principal;
        private final String _primary;
        private final List<String> _groups;
        private final String _superGroup;
        private final String _proxyUser;

        public LocalUserToken(final String principal, final String primary, final List<String> groups, final String superGroup,
                final String proxyUser) {
            // Only the principal is checked. primary, superGroup and proxyUser may be null.
            Validate.isNotNull(principal, "principal");

            _principal = principal;
            _primary = primary;
            // The list is copied, so later changes to the caller's list do not show here. A null
            // list makes the ArrayList constructor throw NullPointerException.
            _groups = new ArrayList<>(groups);
            _superGroup = superGroup;
            _proxyUser = proxyUser;
        }

        @Override
        public final Kind kind() {
            return Kind.LOCAL_USER_TOKEN;
        }

        @Override
        public final boolean isLocalUserToken() {
            return true;
        }

        @Override
        public final LocalUserToken asLocalUserToken() {
            return this;
        }

        public final String principal() {
            return _principal;
        }

        public final String primary() {
            return _primary;
        }

        public final List<String> groups() {
            // Returns the internal copy itself, so changes made through it alter this token.
            return _groups;
        }

        public final String superGroup() {
            return _superGroup;
        }

        @Override
        public final String proxyUser() {
            return _proxyUser;
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName());
            sb.append("[");
            sb.append("principal=").append(_principal);
            sb.append(",primary=").append(_primary);
            sb.append(",groups=").append(_groups);
            sb.append(",superGroup=").append(_superGroup);
            sb.append(",proxyUser=").append(_proxyUser);
            sb.append("]");

            return sb.toString();
        }
    }
    /**
     * Kerberos token information to be sent to the server.
     * 
     */
    public static final class KerberosToken extends Token {
        private final byte[] _token;
        private final String _proxyUser;

        /**
         * Creates a new KerberosToken with the specified token.
         * 
         * @param token
         *            the serialized Kerberos token.
         * @param proxyUser
         *            the optional proxy user
         */
        public KerberosToken(byte[] token, String proxyUser) {
            // The array is kept, not copied, so the caller must not change it afterwards.
            // proxyUser may be null.
            Validate.isNotNull(token, "token");
            _token = token;
            _proxyUser = proxyUser;
        }

        @Override
        public final Kind kind() {
            return Kind.KERBEROS;
        }

        @Override
        public final boolean isKerberosToken() {
            return true;
        }

        @Override
        public final KerberosToken asKerberosToken() {
            return this;
        }

        /**
         * The serialized Kerberos token.
         * 
         * @return the Kerberos token.
         */
        public final byte[] token() {
            return _token;
        }

        @Override
        public final String proxyUser() {
            return _proxyUser;
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName());
            sb.append("[");
            sb.append("length=").append(_token.length);
            sb.append(",token=");
            // Prints the whole token as space-separated hex pairs; for example, the bytes 1 and -1
            // print as 01 ff.
            for (int idx = 0; idx < _token.length; idx++) {
                if (idx != 0) {
                    sb.append(' ');
                }

                // Masking with 0xFF turns a signed byte into 0 to 255, so -1 prints as ff rather
                // than ffffffff.
                String num = Integer.toHexString(0xFF & _token[idx]);
                // Pads single-digit values, so 10 prints as 0a.
                if (num.length() < 2) {
                    sb.append('0');
                }

                sb.append(num);
            }
            sb.append(",proxyUser=").append(_proxyUser);
            sb.append("]");

            return sb.toString();
        }
    }

    /**
     * Delegation token information to be sent to the server.
     * 
     */
    public static final class DelegationToken extends Token {
        private final byte[] _token;
        private final long _expiration;

        /**
         * Creates a new DelegationToken with the specified token.
         * 
         * @param token
         *            the serialized delegation token.
         * @param expiration
         *            time at which the token expires
         */
        public DelegationToken(byte[] token, long expiration) {
            // The array is kept, not copied, so the caller must not change it afterwards.
            Validate.isNotNull(token, "token");
            Validate.isNotNull(expiration, "expiration");
            _token = token;
            _expiration = expiration;
        }

        @Override
        public Kind kind() {
            return Kind.DELEGATION_TOKEN;
        }

        @Override
        public boolean isDelegationToken() {
            return true;
        }

        @Override
        public DelegationToken asDelegationToken() {
            return this;
        }

        /**
         * The serialized delegation token.
         * 
         * @return the delegation token.
         */
        public final byte[] token() {
            return _token;
        }

        public final long expiration() {
            return _expiration;
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName());
            sb.append("[");
            sb.append("length=").append(_token.length);
            sb.append(",token=");
            // Uses the same two-digit hex dump as KerberosToken.toString.
            for (int idx = 0; idx < _token.length; idx++) {
                if (idx != 0) {
                    sb.append(' ');
                }

                String num = Integer.toHexString(0xFF & _token[idx]);
                if (num.length() < 2) {
                    sb.append('0');
                }

                sb.append(num);
            }
            sb.append(",expiration=").append(_expiration);
            sb.append("]");

            return sb.toString();
        }
    }

    /**
     * Represents the etag of a document.
     * 
     */
    public static final class EtagInfo {
        private final String _etag;

        /**
         * Creates a new EtagInfo with the specified etag.
         * 
         * @param etag
         *            the etag string to use.
         */
        public EtagInfo(String etag) {
            // The etag must be non-empty.
            Validate.isNotNullOrEmpty(etag, "etag");
            _etag = etag;
        }

        /**
         * The etag of the document.
         * 
         * @return the etag string.
         */
        public final String etag() {
            return _etag;
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName());
            sb.append("[etag=").append(_etag);
            sb.append("]");

            return sb.toString();
        }
    }

    /**
     * Represents a message which can be sent to the filesystem handler.
     * 
     */
    public static abstract class Message {
        /**
         * Enumeration defining the specific kind of message.
         * 
         */
        public enum Kind {
            /**
             * Each kind needs a case in Message.equals, or comparing two messages of that kind
             * throws.
             */
            CREATEBUCKET_REQUEST,
            LISTBUCKETS_REQUEST,
            STATBUCKET_REQUEST,
            MODIFYCUSTOMGROUPACL_REQUEST,
            LISTCUSTOMGROUPACL_REQUEST,
            LISTCUSTOMGROUPACL_RESPONSE,
            DELETEBUCKET_REQUEST,
            CREATE_REQUEST,
            READ_REQUEST,
            READ_RESPONSE,
            MKDIR_REQUEST,
            DELETE_REQUEST,
            APPEND_REQUEST,
            LIST_REQUEST,
            STAT_REQUEST,
            RENAME_REQUEST,
            UPDATEPERMISSION_REQUEST,
            FSSTATUS_REQUEST,
            FSSTATUS_RESPONSE,
            UPDATEOWNER_REQUEST,
            SERVERLIST_REQUEST,
            SERVERLIST_RESPONSE,
            UPDATETIMES_REQUEST,
            CREATESYMLINK_REQUEST,
            LINKSTAT_REQUEST,
            TRUNCATE_REQUEST,
            DELEGATION_TOKEN_REQUEST,
            MODIFYACLENTRIES_REQUEST,
            REMOVEACLENTRIES_REQUEST,
            REMOVEDEFAULTACL_REQUEST,
            REMOVEACL_REQUEST,
            SETACL_REQUEST,
            GETACLSTATUS_REQUEST,
            GETACLSTATUS_RESPONSE,
            SETXATTR_REQUEST,
            GETXATTR_REQUEST,
            GETXATTR_RESPONSE,
            GETXATTRS_REQUEST,
            GETXATTRS_RESPONSE,
            LISTXATTRS_REQUEST,
            LISTXATTRS_RESPONSE,
            REMOVEXATTR_REQUEST,
            RESPONSE
        }

        /**
         * Each concrete message returns one fixed kind. equals relies on this to pick the matching
         * as* view.
         */
        public abstract Kind kind();

        /**
         * Indicates whether this is an CreateBucketRequestMessage.
         * 
         * @return true if this is a CreateBucketRequestMessage, otherwise false.
         */
        public boolean isCreateBucketRequestMessage() {
            // Default for the type tests. Each concrete message overrides only its own pair, and
            // every other as* method returns null.
            return false;
        }

        /**
         * Returns this instance as a CreateBucketRequestMessage.
         * 
         * @return this instance as a CreateBucketRequestMessage.
         */
        public CreateBucketRequestMessage asCreateBucketRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an ListBucketsRequestMessage.
         *
         * @return true if this is a ListBucketsRequestMessage, otherwise false.
         */
        public boolean isListBucketsRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a ListBucketsRequestMessage.
         *
         * @return this instance as a ListBucketsRequestMessage.
         */
        public ListBucketsRequestMessage asListBucketsRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an StatBucketRequestMessage.
         *
         * @return true if this is a StatBucketRequestMessage, otherwise false.
         */
        public boolean isStatBucketRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a StatBucketRequestMessage.
         *
         * @return this instance as a StatBucketRequestMessage.
         */
        public StatBucketRequestMessage asStatBucketRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an DeleteBucketRequestMessage.
         *
         * @return true if this is a DeleteBucketRequestMessage, otherwise false.
         */
        public boolean isDeleteBucketRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a DeleteBucketRequestMessage.
         *
         * @return this instance as a DeleteBucketRequestMessage.
         */
        public DeleteBucketRequestMessage asDeleteBucketRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an ModifyBucketCustomGroupAclRequestMessage.
         *
         * @return true if this is a ModifyBucketCustomGroupAclRequestMessage, otherwise false.
         */
        public boolean isModifyBucketCustomGroupAclRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a ModifyBucketCustomGroupAclRequestMessage.
         *
         * @return this instance as a ModifyBucketCustomGroupAclRequestMessage.
         */
        public ModifyBucketCustomGroupAclRequestMessage asModifyBucketCustomGroupAclRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an ListBucketCustomGroupAclRequestMessage.
         *
         * @return true if this is a ListBucketCustomGroupAclRequestMessage, otherwise false.
         */
        public boolean isListBucketCustomGroupAclRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a ListBucketCustomGroupAclRequestMessage.
         *
         * @return this instance as a ListBucketCustomGroupAclRequestMessage.
         */
        public ListBucketCustomGroupAclRequestMessage asListBucketCustomGroupAclRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an ListBucketCustomGroupAclResponseMessage.
         *
         * @return true if this is a ListBucketCustomGroupAclResponseMessage,  otherwise false.
         */
        public boolean isListBucketCustomGroupAclResponseMessage() {
            return false;
        }

        /**
         * Returns this instance as a ListBucketCustomGroupAclResponseMessage.
         *
         * @return this instance as a ListBucketCustomGroupAclResponseMessage.
         */
        public ListBucketCustomGroupAclResponseMessage asListBucketCustomGroupAclResponseMessage() {
            return null;
        }

        /**
         * Indicates whether this is an CreateRequestMessage.
         * 
         * @return true if this is a CreateRequestMessage, otherwise false.
         */
        public boolean isCreateRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a CreateRequestMessage.
         * 
         * @return this instance as a CreateRequestMessage.
         */
        public CreateRequestMessage asCreateRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an ReadRequestMessage.
         * 
         * @return true if this is a ReadRequestMessage, otherwise false.
         */
        public boolean isReadRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a ReadRequestMessage.
         * 
         * @return this instance as a ReadRequestMessage.
         */
        public ReadRequestMessage asReadRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an ReadResponseMessage.
         * 
         * @return true if this is a ReadResponseMessage, otherwise false.
         */
        public boolean isReadResponseMessage() {
            return false;
        }

        /**
         * Returns this instance as a ReadResponseMessage.
         * 
         * @return this instance as a ReadResponseMessage.
         */
        public ReadResponseMessage asReadResponseMessage() {
            return null;
        }

        /**
         * Indicates whether this is an ResponseMessage.
         * 
         * @return true if this is a ResponseMessage, otherwise false.
         */
        public boolean isResponseMessage() {
            return false;
        }

        /**
         * Returns this instance as a ResponseMessage.
         * 
         * @return this instance as a ResponseMessage.
         */
        public ResponseMessage asResponseMessage() {
            return null;
        }

        /**
         * Indicates whether this is an MkDirRequestMessage.
         * 
         * @return true if this is a MkDirRequestMessage, otherwise false.
         */
        public boolean isMkDirRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a MkDirRequestMessage.
         * 
         * @return this instance as a MkDirRequestMessage.
         */
        public MkDirRequestMessage asMkDirRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an DeleteRequestMessage.
         * 
         * @return true if this is a DeleteRequestMessage, otherwise false.
         */
        public boolean isDeleteRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a DeleteRequestMessage.
         * 
         * @return this instance as a DeleteRequestMessage.
         */
        public DeleteRequestMessage asDeleteRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an AppendRequestMessage.
         * 
         * @return true if this is a AppendRequestMessage, otherwise false.
         */
        public boolean isAppendRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a AppendRequestMessage.
         * 
         * @return this instance as a AppendRequestMessage.
         */
        public AppendRequestMessage asAppendRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an ListRequestMessage.
         * 
         * @return true if this is a ListRequestMessage, otherwise false.
         */
        public boolean isListRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a ListRequestMessage.
         * 
         * @return this instance as a ListRequestMessage.
         */
        public ListRequestMessage asListRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an StatRequestMessage.
         * 
         * @return true if this is an StatRequestMessage, otherwise false.
         */
        public boolean isStatRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a StatRequestMessage.
         * 
         * @return this instance as a StatRequestMessage.
         */
        public StatRequestMessage asStatRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an RenameRequestMessage.
         * 
         * @return true if this is a RenameRequestMessage, otherwise false.
         */
        public boolean isRenameRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a RenameRequestMessage.
         * 
         * @return this instance as a RenameRequestMessage.
         */
        public RenameRequestMessage asRenameRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an UpdatePermissionRequestMessage.
         * 
         * @return true if this is a UpdatePermissionRequestMessage, otherwise false.
         */
        public boolean isUpdatePermissionRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a UpdatePermissionRequestMessage.
         * 
         * @return this instance as a UpdatePermissionRequestMessage.
         */
        public UpdatePermissionRequestMessage asUpdatePermissionRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an FsStatusRequestMessage.
         * 
         * @return true if this is a FsStatusRequestMessage, otherwise false.
         */
        public boolean isFsStatusRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a FsStatusRequestMessage.
         * 
         * @return this instance as a FsStatusRequestMessage.
         */
        public FsStatusRequestMessage asFsStatusRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an FsStatusResponseMessage.
         * 
         * @return true if this is a FsStatusResponseMessage, otherwise false.
         */
        public boolean isFsStatusResponseMessage() {
            return false;
        }

        /**
         * Returns this instance as a FsStatusResponseMessage.
         * 
         * @return this instance as a FsStatusResponseMessage.
         */
        public FsStatusResponseMessage asFsStatusResponseMessage() {
            return null;
        }

        /**
         * Indicates whether this is an ServerListRequestMessage.
         * 
         * @return true if this is a ServerListRequestMessage, otherwise false.
         */
        public boolean isServerListRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a ServerListRequestMessage.
         * 
         * @return this instance as a ServerListRequestMessage.
         */
        public ServerListRequestMessage asServerListRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an ServerListResponseMessage.
         * 
         * @return true if this is a ServerListResponseMessage, otherwise false.
         */
        public boolean isServerListResponseMessage() {
            return false;
        }

        /**
         * Returns this instance as a ServerListResponseMessage.
         * 
         * @return this instance as a ServerListResponseMessage.
         */
        public ServerListResponseMessage asServerListResponseMessage() {
            return null;
        }

        /**
         * Indicates whether this is an UpdateOwnerRequestMessage.
         * 
         * @return true if this is a UpdateOwnerRequestMessage, otherwise false.
         */
        public boolean isUpdateOwnerRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a UpdateOwnerRequestMessage.
         * 
         * @return this instance as a UpdateOwnerRequestMessage.
         */
        public UpdateOwnerRequestMessage asUpdateOwnerRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an UpdateTimesRequestMessage.
         * 
         * @return true if this is a UpdateTimesRequestMessage, otherwise false.
         */
        public boolean isUpdateTimesRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a UpdateTimesRequestMessage.
         * 
         * @return this instance as a UpdateTimesRequestMessage.
         */
        public UpdateTimesRequestMessage asUpdateTimesRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an CreateSymLinkRequestMessage.
         * 
         * @return true if this is a CreateSymLinkRequestMessage, otherwise false.
         */
        public boolean isCreateSymLinkRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a CreateSymLinkRequestMessage.
         * 
         * @return this instance as a CreateSymLinkRequestMessage.
         */
        public CreateSymLinkRequestMessage asCreateSymLinkRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an LinkStatRequestMessage.
         * 
         * @return true if this is a LinkStatRequestMessage, otherwise false.
         */
        public boolean isLinkStatRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a LinkStatRequestMessage.
         * 
         * @return this instance as a LinkStatRequestMessage.
         */
        public LinkStatRequestMessage asLinkStatRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is an TruncateRequestMessage.
         * 
         * @return true if this is a TruncateRequestMessage, otherwise false.
         */
        public boolean isTruncateRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a TruncateRequestMessage.
         * 
         * @return this instance as a TruncateRequestMessage.
         */
        public TruncateRequestMessage asTruncateRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is a DelegationTokenRequestMessage.
         *
         * @return true if this is a DelegationTokenRequestMessage, otherwise false.
         */
        public boolean isDelegationTokenRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a DelegationTokenRequestMessage.
         *
         * @return this instance as a DelegationTokenRequestMessage.
         */
        public DelegationTokenRequestMessage asDelegationTokenRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is a ModifyAclEntries.
         *
         * @return true if this is a ModifyAclEntriesRequestMessage, otherwise false.
         */
        public boolean isModifyAclEntriesRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a ModifyAclEntriesRequestMessage.
         *
         * @return this instance as a ModifyAclEntriesRequestMessage.
         */
        public ModifyAclEntriesRequestMessage asModifyAclEntriesRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is a RemoveAclEntries.
         *
         * @return true if this is a RemoveAclEntriesRequestMessage, otherwise false.
         */
        public boolean isRemoveAclEntriesRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a RemoveAclEntriesRequestMessage.
         *
         * @return this instance as a RemoveAclEntriesRequestMessage.
         */
        public RemoveAclEntriesRequestMessage asRemoveAclEntriesRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is a RemoveDefaultAclRequestMessage.
         *
         * @return true if this is a RemoveDefaultAclRequestMessage, otherwise false.
         */
        public boolean isRemoveDefaultAclRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a RemoveDefaultAclRequestMessage.
         *
         * @return this instance as a RemoveDefaultAclRequestMessage.
         */
        public RemoveDefaultAclRequestMessage asRemoveDefaultAclRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is a RemoveAclRequestMessage.
         *
         * @return true if this is a RemoveAclRequestMessage, otherwise false.
         */
        public boolean isRemoveAclRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a RemoveAclRequestMessage.
         *
         * @return this instance as a RemoveAclRequestMessage.
         */
        public RemoveAclRequestMessage asRemoveAclRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is a SetAclRequestMessage.
         *
         * @return true if this is a SetAclRequestMessage, otherwise false.
         */
        public boolean isSetAclRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a SetAclRequestMessage.
         *
         * @return this instance as a SetAclRequestMessage.
         */
        public SetAclRequestMessage asSetAclRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is a GetAclStatusRequestMessage.
         *
         * @return true if this is a GetAclStatusRequestMessage, otherwise false.
         */
        public boolean isGetAclStatusRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a GetAclStatusRequestMessage.
         *
         * @return this instance as a GetAclStatusRequestMessage.
         */
        public GetAclStatusRequestMessage asGetAclStatusRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is a GetAclStatusResponseMessage.
         *
         * @return true if this is a GetAclStatusResponseMessage, otherwise false.
         */
        public boolean isGetAclStatusResponseMessage() {
            return false;
        }

        /**
         * Returns this instance as a GetAclStatusResponseMessage.
         *
         * @return this instance as a GetAclStatusResponseMessage.
         */
        public GetAclStatusResponseMessage asGetAclStatusResponseMessage() {
            return null;
        }

        /**
         * Indicates whether this is a SetXAttrRequestMessage.
         *
         * @return true if this is a SetXAttrRequestMessage, otherwise false.
         */
        public boolean isSetXAttrRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a SetXAttrRequestMessage.
         *
         * @return this instance as a SetXAttrRequestMessage.
         */
        public SetXAttrRequestMessage asSetXAttrRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is a GetXAttrRequestMessage.
         *
         * @return true if this is a GetXAttrRequestMessage, otherwise false.
         */
        public boolean isGetXAttrRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a GetXAttrRequestMessage.
         *
         * @return this instance as a GetXAttrRequestMessage.
         */
        public GetXAttrRequestMessage asGetXAttrRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is a GetXAttrResponseMessage.
         *
         * @return true if this is a GetXAttrResponseMessage, otherwise false.
         */
        public boolean isGetXAttrResponseMessage() {
            return false;
        }

        /**
         * Returns this instance as a GetXAttrResponseMessage.
         *
         * @return this instance as a GetXAttrResponseMessage.
         */
        public GetXAttrResponseMessage asGetXAttrResponseMessage() {
            return null;
        }

        /**
         * Indicates whether this is a GetXAttrsRequestMessage.
         *
         * @return true if this is a GetXAttrsRequestMessage, otherwise false.
         */
        public boolean isGetXAttrsRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a GetXAttrsRequestMessage.
         *
         * @return this instance as a GetXAttrsRequestMessage.
         */
        public GetXAttrsRequestMessage asGetXAttrsRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is a GetXAttrsResponseMessage.
         *
         * @return true if this is a GetXAttrsResponseMessage, otherwise false.
         */
        public boolean isGetXAttrsResponseMessage() {
            return false;
        }

        /**
         * Returns this instance as a GetXAttrsResponseMessage.
         *
         * @return this instance as a GetXAttrsResponseMessage.
         */
        public GetXAttrsResponseMessage asGetXAttrsResponseMessage() {
            return null;
        }

        /**
         * Indicates whether this is a ListXAttrsRequestMessage.
         *
         * @return true if this is a ListXAttrsRequestMessage, otherwise false.
         */
        public boolean isListXAttrsRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a ListXAttrsRequestMessage.
         *
         * @return this instance as a ListXAttrsRequestMessage.
         */
        public ListXAttrsRequestMessage asListXAttrsRequestMessage() {
            return null;
        }

        /**
         * Indicates whether this is a ListXAttrsResponseMessage.
         *
         * @return true if this is a ListXAttrsResponseMessage, otherwise false.
         */
        public boolean isListXAttrsResponseMessage() {
            return false;
        }

        /**
         * Returns this instance as a ListXAttrsResponseMessage.
         *
         * @return this instance as a ListXAttrsResponseMessage.
         */
        public ListXAttrsResponseMessage asListXAttrsResponseMessage() {
            return null;
        }

        /**
         * Indicates whether this is a RemoveXAttrRequestMessage.
         *
         * @return true if this is a RemoveXAttrRequestMessage, otherwise false.
         */
        public boolean isRemoveXAttrRequestMessage() {
            return false;
        }

        /**
         * Returns this instance as a RemoveXAttrRequestMessage.
         *
         * @return this instance as a RemoveXAttrRequestMessage.
         */
        public RemoveXAttrRequestMessage asRemoveXAttrRequestMessage() {
            return null;
        }


        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof Message)) {
                return false;
            }

            Message base = (Message) other;
            // Kinds must match before the switch, so each as* call below returns non-null on both
            // sides.
            if (kind() != base.kind()) {
                return false;
            }

            // Each case hands off to the subclass's equalsFields, which also compares inherited
            // fields where it calls super.
            switch (kind()) {
                case CREATEBUCKET_REQUEST:
                    return asCreateBucketRequestMessage().equalsFields(base.asCreateBucketRequestMessage());
                case LISTBUCKETS_REQUEST:
                    return asListBucketsRequestMessage().equalsFields(base.asListBucketsRequestMessage());
                case STATBUCKET_REQUEST:
                    return asStatBucketRequestMessage().equalsFields(base.asStatBucketRequestMessage());
                case DELETEBUCKET_REQUEST:
                    return asDeleteBucketRequestMessage().equalsFields(base.asDeleteBucketRequestMessage());
                case MODIFYCUSTOMGROUPACL_REQUEST:
                    return asModifyBucketCustomGroupAclRequestMessage().equalsFields((base.asModifyBucketCustomGroupAclRequestMessage()));
                case LISTCUSTOMGROUPACL_REQUEST:
                    return asListBucketCustomGroupAclRequestMessage().equalsFields(base.asListBucketCustomGroupAclRequestMessage());
                case LISTCUSTOMGROUPACL_RESPONSE:
                    return asListBucketCustomGroupAclResponseMessage().equalsFields(base.asListBucketCustomGroupAclResponseMessage());
                case APPEND_REQUEST:
                    return asAppendRequestMessage().equalsFields(base.asAppendRequestMessage());
                case CREATE_REQUEST:
                    return asCreateRequestMessage().equalsFields(base.asCreateRequestMessage());
                case DELETE_REQUEST:
                    return asDeleteRequestMessage().equalsFields(base.asDeleteRequestMessage());
                case LIST_REQUEST:
                    return asListRequestMessage().equalsFields(base.asListRequestMessage());
                case MKDIR_REQUEST:
                    return asMkDirRequestMessage().equalsFields(base.asMkDirRequestMessage());
                case READ_REQUEST:
                    return asReadRequestMessage().equalsFields(base.asReadRequestMessage());
                case READ_RESPONSE:
                    return asReadResponseMessage().equalsFields(base.asReadResponseMessage());
                case STAT_REQUEST:
                    return asStatRequestMessage().equalsFields(base.asStatRequestMessage());
                case SERVERLIST_REQUEST:
                    return asServerListRequestMessage().equalsFields(base.asServerListRequestMessage());
                case SERVERLIST_RESPONSE:
                    return asServerListResponseMessage().equalsFields(base.asServerListResponseMessage());
                case RENAME_REQUEST:
                    return asRenameRequestMessage().equalsFields(base.asRenameRequestMessage());
                case FSSTATUS_REQUEST:
                    return asFsStatusRequestMessage().equalsFields(base.asFsStatusRequestMessage());
                case FSSTATUS_RESPONSE:
                    return asFsStatusResponseMessage().equalsFields(base.asFsStatusResponseMessage());
                case UPDATEPERMISSION_REQUEST:
                    return asUpdatePermissionRequestMessage().equalsFields(base.asUpdatePermissionRequestMessage());
                case UPDATEOWNER_REQUEST:
                    return asUpdateOwnerRequestMessage().equalsFields(base.asUpdateOwnerRequestMessage());
                case UPDATETIMES_REQUEST:
                    return asUpdateTimesRequestMessage().equalsFields(base.asUpdateTimesRequestMessage());
                case CREATESYMLINK_REQUEST:
                    return asCreateSymLinkRequestMessage().equalsFields(base.asCreateSymLinkRequestMessage());
                case LINKSTAT_REQUEST:
                    return asLinkStatRequestMessage().equalsFields(base.asLinkStatRequestMessage());
                case TRUNCATE_REQUEST:
                    return asTruncateRequestMessage().equalsFields(base.asTruncateRequestMessage());
                case DELEGATION_TOKEN_REQUEST:
                    return asDelegationTokenRequestMessage().equalsFields(base.asDelegationTokenRequestMessage());
                case MODIFYACLENTRIES_REQUEST:
                    return asModifyAclEntriesRequestMessage().equalsFields(base.asModifyAclEntriesRequestMessage());
                case REMOVEACLENTRIES_REQUEST:
                    return asRemoveAclEntriesRequestMessage().equalsFields(base.asRemoveAclEntriesRequestMessage());
                case REMOVEDEFAULTACL_REQUEST:
                    return asRemoveDefaultAclRequestMessage().equalsFields(base.asRemoveDefaultAclRequestMessage());
                case REMOVEACL_REQUEST:
                    return asRemoveAclRequestMessage().equalsFields(base.asRemoveAclRequestMessage());
                case SETACL_REQUEST:
                    return asSetAclRequestMessage().equalsFields(base.asSetAclRequestMessage());
                case GETACLSTATUS_REQUEST:
                    return asGetAclStatusRequestMessage().equalsFields(base.asGetAclStatusRequestMessage());
                case GETACLSTATUS_RESPONSE:
                    return asGetAclStatusResponseMessage().equalsFields(base.asGetAclStatusResponseMessage());
                case SETXATTR_REQUEST:
                    return asSetXAttrRequestMessage().equalsFields(base.asSetXAttrRequestMessage());
                case GETXATTR_REQUEST:
                    return asGetXAttrRequestMessage().equalsFields(base.asGetXAttrRequestMessage());
                case GETXATTR_RESPONSE:
                    return asGetXAttrResponseMessage().equalsFields(base.asGetXAttrResponseMessage());
                case GETXATTRS_REQUEST:
                    return asGetXAttrsRequestMessage().equalsFields(base.asGetXAttrsRequestMessage());
                case GETXATTRS_RESPONSE:
                    return asGetXAttrsResponseMessage().equalsFields(base.asGetXAttrsResponseMessage());
                case LISTXATTRS_REQUEST:
                    return asListXAttrsRequestMessage().equalsFields(base.asListXAttrsRequestMessage());
                case LISTXATTRS_RESPONSE:
                    return asListXAttrsResponseMessage().equalsFields(base.asListXAttrsResponseMessage());
                case REMOVEXATTR_REQUEST:
                    return asRemoveXAttrRequestMessage().equalsFields(base.asRemoveXAttrRequestMessage());
                case RESPONSE:
                    return asResponseMessage().equalsFields(base.asResponseMessage());
                // Reached only if a Kind is added without a case above.
                default:
                    throw new RuntimeException("Unexpected Message");
            }
        }

        /**
         * Not final, unlike equals. The hash uses only the kind, so all messages of one kind share
         * a hash; equal messages always have the same kind.
         */
        @Override
        public int hashCode() {
            return kind().hashCode();
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName());
            sb.append("[kind=").append(kind());
            // printFields output follows the kind directly. PathMessage and ResponseMessage start
            // with a comma for that reason.
            printFields(sb);
            sb.append("]");

            return sb.toString();
        }

        protected abstract void printFields(StringBuilder sb);
    }

    /**
     * Indicates a message dealing with a specific path.
     * 
     */
    public static abstract class PathMessage extends Message {
        /**
         * Base class for requests that address one path inside a namespace and bucket. The three
         * strings are required to be non-empty.
         */
        private final String _namespace;
        private final String _bucket;
        private final String _path;
        /**
         * Not final, because clearHdfsIsTrusted may downgrade it after construction. It may be
         * null, since the constructor does not check it.
         */
        private HdfsTrustedStatus _hdfsTrustedStatus;


        /**
         * Constructor for internal use only.
         * 
         * @param namespace
         *            the desired namespace.
         * @param bucket
         *            the desired bucket
         * @param path
         *            the path of interest.
         */
        protected PathMessage(String namespace, String bucket, String path, HdfsTrustedStatus hdfsTrustedStatus) {
            // Namespace, bucket and path must all be non-empty. The trust status is not checked.
            Validate.isNotNullOrEmpty(namespace, "namespace");
            Validate.isNotNullOrEmpty(bucket, "bucket");
            Validate.isNotNullOrEmpty(path, "path");

            _namespace = namespace;
            _bucket = bucket;
            _path = path;
            _hdfsTrustedStatus = hdfsTrustedStatus;
        }

        /**
         * The namespace of interest for this message.
         * 
         * @return the namespace.
         */
        public final String namespace() {
            return _namespace;
        }

        /**
         * The bucket of interest for this message.
         * 
         * @return the bucket.
         */
        public final String bucket() {
            return _bucket;
        }

        /**
         * The path of interest for this message.
         * 
         * @return the path of interest.
         */
        public final String path() {
            return _path;
        }

        public final HdfsTrustedStatus hdfsTrustedStatus() {
            return _hdfsTrustedStatus;
        }

        protected final boolean equalsFields(PathMessage other) {
            // The trust status is compared with ==, which suits enum constants and also matches
            // two nulls.
            return (_namespace.equals(other._namespace) &&
                   _bucket.equals(other._bucket) &&
                   _path.equals(other._path) &&
                    _hdfsTrustedStatus == other._hdfsTrustedStatus);
        }

        @Override
        protected void printFields(StringBuilder sb) {
            sb.append(",namespace=").append(_namespace);
            sb.append(",bucket=").append(_bucket);
            sb.append(",path=").append(_path);
            sb.append(",hdfsTrustedStatus=").append(_hdfsTrustedStatus);
        }


        /**
         * Sets NOT_TRUSTED whatever the current value, including NONE. This changes the result of
         * equals for this message.
         */
        public void clearHdfsIsTrusted() {
            _hdfsTrustedStatus = HdfsTrustedStatus.HDFS_USER_NOT_TRUSTED;
        }
    }

    /**
     * A request to read a file.
     * 
     */
    public static final class ReadRequestMessage extends PathMessage {
        private final long _offset;
        private final String _etag;

        /**
         * Creates a new ReadRequestMessage for the desired file at the
         * specified offset.
         * 
         * @param namespace
         *            the namespace of interest.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path of the file to read.
         * @param offset
         *            the offset of the read request.
         * @param etag
         *            the etag to check for.
         */
        public ReadRequestMessage(String namespace, String bucket, String path, long offset, String etag, HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);

            // Offset 0 reads from the start. The etag may be empty but not null.
            Validate.isNotNegative(offset, "offset");
            Validate.isNotNull(etag, "etag");

            _offset = offset;
            _etag = etag;
        }

        @Override
        public final Kind kind() {
            return Message.Kind.READ_REQUEST;
        }

        @Override
        public final boolean isReadRequestMessage() {
            return true;
        }

        @Override
        public final ReadRequestMessage asReadRequestMessage() {
            return this;
        }

        /**
         * Returns the offset of the request.
         * 
         * @return the offset of the requested read.
         */
        public final long offset() {
            return _offset;
        }

        /**
         * Returns the etag of the document.
         * 
         * @return the etag of the document
         */
        public final String etag() {
            return _etag;
        }

        protected final boolean equalsFields(ReadRequestMessage other) {
            return (super.equalsFields(other) &&
                _offset == other._offset &&
                _etag.equals(other._etag));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",offset=").append(_offset);
            sb.append(",etag=").append(_etag);
        }
    }

    /**
     * A response to a read request.
     * 
     */
    public static final class ReadResponseMessage extends ResponseMessage {
        private final String _etag;

        /**
         * Creates a new ReadResponseMessage with the specified status.
         * 
         * @param status
         *            the status to include.
         * @param etag
         *            the etag of the document being read.
         */
        public ReadResponseMessage(Status status, String etag) {
            // ResponseMessage checks the status first, then the etag is checked here.
            super(status);

            Validate.isNotNull(etag, "etag");

            _etag = etag;
        }

        @Override
        public final Kind kind() {
            return Message.Kind.READ_RESPONSE;
        }

        @Override
        public final boolean isReadResponseMessage() {
            return true;
        }

        @Override
        public final ReadResponseMessage asReadResponseMessage() {
            return this;
        }

        /**
         * Returns the etag of the document taken when the read was performed.
         * 
         * @return the etag of the document.
         */
        public final String etag() {
            return _etag;
        }

        protected final boolean equalsFields(ReadResponseMessage other) {
            return (super.equalsFields(other) &&
                _etag.equals(other._etag));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",etag=").append(_etag);
        }
    }

    /**
     * A request to create a bucket.
     *
     */
    public static final class CreateBucketRequestMessage extends Message {
        private final String _namespace;
        private final String _bucket;
        private final String _projectId;
        private final String _vpoolId;
        private final ObjectType _objType;
        private final Permissions _permissions;
        private final HdfsTrustedStatus _hdfsTrustedStatus;


        /**
         * Creates a new CreateBucketRequestMessage with the specified bucket and permissions.
         *
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to create.
         * @param projectId
         *            the tenant for the bucket.
         * @param vpoolId
         *            the vpool for the bucket storage.
         * @param permissions
         *            the permissions of the bucket.
         * @param objType
         *            object type of bucket
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public CreateBucketRequestMessage(String namespace, String bucket, String projectId, String vpoolId, Permissions permissions, ObjectType objType,
                HdfsTrustedStatus hdfsTrustedStatus) {
            // Namespace and bucket must be non-empty. projectId and vpoolId may be empty but not
            // null. hdfsTrustedStatus is not checked.
            Validate.isNotNullOrEmpty(namespace, "namespace");
            Validate.isNotNullOrEmpty(bucket, "bucket");
            Validate.isNotNull(permissions, "permissions");
            Validate.isNotNull(projectId,"projectId");
            Validate.isNotNull(vpoolId, "vpoolId");
            Validate.isNotNull(objType, "objType");

            _namespace = namespace;
            _bucket = bucket;
            _projectId =  projectId;
            _vpoolId = vpoolId;
            _permissions = permissions;
            _objType = objType;
            _hdfsTrustedStatus = hdfsTrustedStatus;
        }

        @Override
        public final Kind kind() {
            return Kind.CREATEBUCKET_REQUEST;
        }

        @Override
        public final boolean isCreateBucketRequestMessage() {
            return true;
        }

        @Override
        public final CreateBucketRequestMessage asCreateBucketRequestMessage() {
            return this;
        }

        /**
         * The namespace of interest for this request.
         *
         * @return the namespace of interest.
         */
        public final String namespace() {
            return _namespace;
        }

        /**
         * The bucket to create.
         *
         * @return the  bucket to create.
         */
        public final String bucket() {
            return _bucket;
        }

        /**
         * The projectId for the bucket.
         *
         * @return the tenant for the bucket.
         */
        public final String projectId() {
            return _projectId;
        }

        /**
         * The vpoolId for the bucket.
         *
         * @return the vpool for the bucket storage.
         */
        public final String vpoolId() {
            return _vpoolId;
        }

        /**
         * The permissions for the bucket being created.
         *
         * @return the permissions to apply to the new bucket.
         */
        public final Permissions permissions() {
            return _permissions;
        }

        /**
         * The type of the bucket being accessed.
         *
         * @return the type of the bucket being accessed.
         */
        public final Protocol.ObjectType objectType() {
            return _objType;
        }

        public final HdfsTrustedStatus hdfsTrustedStatus() {
            return _hdfsTrustedStatus;
        }

        protected final boolean equalsFields(CreateBucketRequestMessage other) {
            return (_namespace.equals(other.namespace()) &&
                    _bucket.equals(other.bucket()) &&
                    _permissions.equals(other._permissions) &&
                    _vpoolId.equals(other._vpoolId) &&
                    _projectId.equals(other._projectId) &&
                    _objType.equals(other._objType) &&
                    _hdfsTrustedStatus.equals(other._hdfsTrustedStatus));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            sb.append(",namespace=").append(_namespace);
            sb.append(",bucket=").append(_bucket);
            sb.append(",permissions=").append(_permissions);
            sb.append(",vpoolid=").append(_vpoolId);
            sb.append(",projectId=").append(_projectId);
            sb.append(",objectType=").append(_objType);
            sb.append(",hdfsTrustedStatus=").append(_hdfsTrustedStatus);
        }
    }

    /**
     * A request to get status on a bucket.
     *
     */
    public static final class StatBucketRequestMessage extends Message {
        private final String _namespace;
        private final String _bucket;
        private final HdfsTrustedStatus _hdfsTrustedStatus;

        /**
         * Creates a new StatBucketRequestMessage with the specified namespace and bucket.
         *
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to get status of.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public StatBucketRequestMessage(String namespace, String bucket, HdfsTrustedStatus hdfsTrustedStatus) {
            // Namespace and bucket must be non-empty. The trust status is not checked.
            Validate.isNotNullOrEmpty(namespace, "namespace");
            Validate.isNotNullOrEmpty(bucket, "bucket");

            _namespace = namespace;
            _bucket = bucket;
            _hdfsTrustedStatus = hdfsTrustedStatus;
        }

        @Override
        public final Kind kind() {
            return Kind.STATBUCKET_REQUEST;
        }

        @Override
        public final boolean isStatBucketRequestMessage() {
            return true;
        }

        @Override
        public final StatBucketRequestMessage asStatBucketRequestMessage() {
            return this;
        }

        /**
         * The namespace of interest for this request.
         *
         * @return the namespace of interest.
         */
        public final String namespace() {
            return _namespace;
        }

        /**
         * The bucket get status of.
         *
         * @return the  bucket to get status of.
         */
        public final String bucket() {
            return _bucket;
        }


        public final HdfsTrustedStatus hdfsTrustedStatus() {
            return _hdfsTrustedStatus;
        }

        protected final boolean equalsFields(StatBucketRequestMessage other) {
            return (_namespace.equals(other.namespace()) &&
                    _bucket.equals(other.bucket()) &&
                    _hdfsTrustedStatus.equals(other._hdfsTrustedStatus));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            sb.append(",namespace=").append(_namespace);
            sb.append(",bucket=").append(_bucket);
            sb.append(",hdfsTrustedStatus=").append(_hdfsTrustedStatus);
        }
    }

    /**
     * A request to get a list of buckets visible to the requested auth.
     *
     */
    public static final class ListBucketsRequestMessage extends Message {
        private final String _namespace;
        private final HdfsTrustedStatus _hdfsTrustedStatus;


        /**
         * Creates a new ListBucketsRequestMessage with the specified namespace.
         *
         * @param namespace
         *            the namespace to target.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public ListBucketsRequestMessage(String namespace, HdfsTrustedStatus hdfsTrustedStatus) {
            // Only the namespace is required. The trust status is not checked.
            Validate.isNotNullOrEmpty(namespace, "namespace");
            _namespace = namespace;
            _hdfsTrustedStatus = hdfsTrustedStatus;
        }

        @Override
        public final Kind kind() {
            return Kind.LISTBUCKETS_REQUEST;
        }

        @Override
        public final boolean isListBucketsRequestMessage() {
            return true;
        }

        @Override
        public final ListBucketsRequestMessage asListBucketsRequestMessage() {
            return this;
        }

        /**
         * The namespace of interest for this request.
         *
         * @return the namespace of interest.
         */
        public final String namespace() {
            return _namespace;
        }


        public final HdfsTrustedStatus hdfsTrustedStatus() {
            return _hdfsTrustedStatus;
        }

        protected final boolean equalsFields(ListBucketsRequestMessage other) {
            return (_namespace.equals(other.namespace()) &&
                    _hdfsTrustedStatus.equals(other._hdfsTrustedStatus));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            sb.append(",namespace=").append(_namespace);
            sb.append(",hdfsTrustedStatus=").append(_hdfsTrustedStatus);
        }
    }

    /**
     * A request to delete a bucket.
     *
     */
    public static final class DeleteBucketRequestMessage extends Message {
        private final String _namespace;
        private final String _bucket;
        private final HdfsTrustedStatus _hdfsTrustedStatus;

        /**
         * Creates a new DeleteBucketRequestMessage with the specified namespace and bucket.
         *
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to delete.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public DeleteBucketRequestMessage(String namespace, String bucket, HdfsTrustedStatus hdfsTrustedStatus) {
            // Namespace and bucket must be non-empty. The trust status is not checked.
            Validate.isNotNullOrEmpty(namespace, "namespace");
            Validate.isNotNullOrEmpty(bucket, "bucket");

            _namespace = namespace;
            _bucket = bucket;
            _hdfsTrustedStatus = hdfsTrustedStatus;
        }

        @Override
        public final Kind kind() {
            return Kind.DELETEBUCKET_REQUEST;
        }

        @Override
        public final boolean isDeleteBucketRequestMessage() {
            return true;
        }

        @Override
        public final DeleteBucketRequestMessage asDeleteBucketRequestMessage() {
            return this;
        }

        /**
         * The namespace of interest for this request.
         *
         * @return the namespace of interest.
         */
        public final String namespace() {
            return _namespace;
        }

        /**
         * The bucket to delete.
         *
         * @return the  bucket to delete.
         */
        public final String bucket() {
            return _bucket;
        }

        public final HdfsTrustedStatus hdfsTrustedStatus() {
            return _hdfsTrustedStatus;
        }

        protected final boolean equalsFields(DeleteBucketRequestMessage other) {
            return (_namespace.equals(other.namespace()) &&
                    _bucket.equals(other.bucket()) &&
                   _hdfsTrustedStatus.equals(other._hdfsTrustedStatus));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            sb.append(",namespace=").append(_namespace);
            sb.append(",bucket=").append(_bucket);
            sb.append(",hdfsTrustedStatus=").append(_hdfsTrustedStatus);
        }
    }

    /**
     * A response to a request for a list of customGroups.
     *
     */
    public static final class ListBucketCustomGroupAclResponseMessage extends ResponseMessage {

        private final String _customGroups;

        /**
         * Creates a new ListBucketCustomGroupAclResponseMessage with a list of mapped custom acls.
         *
         * @param status
         *           status of request.
         * @param customGroups
         *           list of custom acls.
         */
        public ListBucketCustomGroupAclResponseMessage(Status status, String customGroups) {
            super(status);
            // customGroups is stored without a check.
            _customGroups = customGroups;
        }

        @Override
        public final Kind kind() {
            return Kind.LISTCUSTOMGROUPACL_RESPONSE;
        }

        @Override
        public final boolean isListBucketCustomGroupAclResponseMessage() {
            return true;
        }

        @Override
        public final ListBucketCustomGroupAclResponseMessage asListBucketCustomGroupAclResponseMessage() {
            return this;
        }

        /**
         * The custom groups for this request.
         *
         * @return the customGroups.
         */
        public final String customGroups() {
            return _customGroups;
        }


        protected final boolean equalsFields(ListBucketCustomGroupAclResponseMessage other) {
            return (super.equalsFields(other) &&
                    _customGroups.equals(other._customGroups));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",customGroups=").append(_customGroups);
        }
    }

    /**
     * A request to modify custom group permissions.
     *
     */
    public static final class ModifyBucketCustomGroupAclRequestMessage extends Message {
        private final String _namespace;
        private final String _bucket;
        private final String _customGroups;
        private final HdfsTrustedStatus _hdfsTrustedStatus;

        /**
         * Creates a new ModifyBucketCustomGroupAclRequestMessage with the specified bucket, namespace and customGroups.
         *
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket you want to modify groups permissions.
         * @param customGroups
         *            to modify the customGroups of a bucket
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public ModifyBucketCustomGroupAclRequestMessage(String namespace, String bucket, String customGroups,
                HdfsTrustedStatus hdfsTrustedStatus) {
            Validate.isNotNullOrEmpty(namespace, "namespace");
            Validate.isNotNullOrEmpty(bucket, "bucket");

            _namespace = namespace;
            _bucket = bucket;
            // customGroups is stored without a check.
            _customGroups = customGroups;
            _hdfsTrustedStatus = hdfsTrustedStatus;
        }

        @Override
        public final Kind kind() {
            return Kind.MODIFYCUSTOMGROUPACL_REQUEST;
        }

        @Override
        public final boolean isModifyBucketCustomGroupAclRequestMessage() {
            return true;
        }

        @Override
        public final ModifyBucketCustomGroupAclRequestMessage asModifyBucketCustomGroupAclRequestMessage() {
            return this;
        }

        /**
         * The namespace of interest for this request.
         *
         * @return the namespace of interest.
         */
        public final String namespace() {
            return _namespace;
        }

        /**
         * The bucket to modify.
         *
         * @return the  bucket to modify.
         */
        public final String bucket() {
            return _bucket;
        }

        /**
         * The customGroups to update.
         *
         * @return the  customGroup.
         */
        public final String customGroups() {
            return _customGroups;
        }

        public final HdfsTrustedStatus hdfsTrustedStatus() {
            return _hdfsTrustedStatus;
        }


        protected final boolean equalsFields(ModifyBucketCustomGroupAclRequestMessage other) {
            return (_namespace.equals(other.namespace()) &&
                   _bucket.equals(other.bucket()) &&
                   _customGroups.equals(other.customGroups()) &&
                   _hdfsTrustedStatus.equals(other._hdfsTrustedStatus));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            sb.append(",namespace=").append(_namespace);
            sb.append(",bucket=").append(_bucket);
            // Custom groups are not printed.
            sb.append(",hdfsTrustedStatus=").append(_hdfsTrustedStatus);
        }
    }


    /**
     * A request to get CustomGroups on a bucket
     *
     */
    public static final class ListBucketCustomGroupAclRequestMessage extends Message {
        private final String _namespace;
        private final String _bucket;
        private final HdfsTrustedStatus _hdfsTrustedStatus;

        /**
         * Creates a new ListBucketCustomGroupAclRequestMessage with the specified bucket, and namespace.
         *
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to list CustomGroups from.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public ListBucketCustomGroupAclRequestMessage(String namespace, String bucket, HdfsTrustedStatus hdfsTrustedStatus) {
            // Namespace and bucket must be non-empty. The trust status is not checked.
            Validate.isNotNullOrEmpty(namespace, "namespace");
            Validate.isNotNullOrEmpty(bucket, "bucket");

            _namespace = namespace;
            _bucket = bucket;
            _hdfsTrustedStatus = hdfsTrustedStatus;
        }

        @Override
        public final Kind kind() {
            return Kind.LISTCUSTOMGROUPACL_REQUEST;
        }

        @Override
        public final boolean isListBucketCustomGroupAclRequestMessage() {
            return true;
        }

        @Override
        public final ListBucketCustomGroupAclRequestMessage asListBucketCustomGroupAclRequestMessage() {
            return this;
        }

        /**
         * The namespace of interest for this request.
         *
         * @return the namespace of interest.
         */
        public final String namespace() {
            return _namespace;
        }

        /**
         * The bucket to get the custom groups ACL from.
         *
         * @return the  bucket to get the custom groups ACL from.
         */
        public final String bucket() {
            return _bucket;
        }

        public final HdfsTrustedStatus hdfsTrustedStatus() {
            return _hdfsTrustedStatus;
        }

        protected final boolean equalsFields(ListBucketCustomGroupAclRequestMessage other) {
            return (_namespace.equals(other.namespace()) &&
                   _bucket.equals(other.bucket()) &&
                   _hdfsTrustedStatus.equals(other._hdfsTrustedStatus));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            sb.append(",namespace=").append(_namespace);
            sb.append(",bucket=").append(_bucket);
            sb.append(",hdfsTrustedStatus=").append(_hdfsTrustedStatus);
        }
    }

    /**
     * A request to create a file.
     * 
     */
    public static final class CreateRequestMessage extends PathMessage {
        private final Permissions _permissions;
        private final long _blockSize;
        private final boolean _overwrite;
        private final boolean _createParent;

        /**
         * Creates a new CreateRequestMessage with the specified path and permissions.
         * 
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path of the file to create.
         * @param permissions
         *            the permissions to apply to the new file.
         * @param blockSize
         *            the block size to use.
         * @param overwrite
         *            true to overwrite existing file.
         * @param createParent
         *            true to create the parent dir.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public CreateRequestMessage(String namespace, String bucket, String path, Permissions permissions, long blockSize,
                                    boolean overwrite, boolean createParent, HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);
            
            // The permissions object is required, and blockSize must be at least 1.
            Validate.isNotNull(permissions, "permissions");
            Validate.isPositive(blockSize, "blockSize");
            
            _permissions = permissions;
            _blockSize = blockSize;
            _overwrite = overwrite;
            _createParent = createParent;
        }

        @Override
        public final Kind kind() {
            return Kind.CREATE_REQUEST;
        }

        @Override
        public final boolean isCreateRequestMessage() {
            return true;
        }

        @Override
        public final CreateRequestMessage asCreateRequestMessage() {
            return this;
        }

        /**
         * The permissions for the file being created.
         * 
         * @return the permissions to apply to the new file.
         */
        public final Permissions permissions() {
            return _permissions;
        }

        /**
         * The blocksize used by this file.
         * 
         * @return the blocksize used by this file.
         */
        public final long blockSize() {
            return _blockSize;
        }

        /**
         * Whether to create a non existing parent dir
         * 
         * @return the flag to control parent dir creation
         */
        public final boolean createParent() {
            return _createParent;
        }

        /**
         * Whether to overwrite
         * 
         * @return the flag to control overwrite.
         */
        public final boolean overwrite() {
            return _overwrite;
        }

        protected final boolean equalsFields(CreateRequestMessage other) {
            return (super.equalsFields(other) &&
                _permissions.equals(other._permissions) &&
                _blockSize == other._blockSize &&
                _overwrite == other._overwrite &&
                _createParent == other._createParent);
        }

        @Override
        protected final void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",permissions=").append(_permissions);
            sb.append(",blockSize=").append(_blockSize);
            sb.append(",overwrite=").append(_overwrite);
            sb.append(",createParent=").append(_createParent);
        }
    }

    /**
     * A response to a request.
     * 
     */
    public static class ResponseMessage extends Message {
        /**
         * Base for every response type. Subclasses override kind() and add their own fields on top
         * of the status.
         */
        private final Status _status;

        /**
         * Creates a new response with the specified status.
         * 
         * @param status
         *            the status of the response.
         */
        public ResponseMessage(Status status) {
            // Every response must carry a status, including the success status OK.
            Validate.isNotNull(status, "status");

            _status = status;
        }

        @Override
        public Kind kind() {
            return Message.Kind.RESPONSE;
        }

        @Override
        public final boolean isResponseMessage() {
            return true;
        }

        @Override
        public final ResponseMessage asResponseMessage() {
            return this;
        }

        /**
         * The status of the response.
         * 
         * @return the status of the response.
         */
        public final Status status() {
            return _status;
        }

        protected final boolean equalsFields(ResponseMessage other) {
            // Status is an enum, so equals here is identity.
            return (_status.equals(other._status));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            // Prints both the name and the numeric code, for example ERROR_FILE_NOT_FOUND(200).
            sb.append(",status=").append(_status).append("(").append(_status.value()).append(")");
        }
    }

    /**
     * Represents a request to make a directory.
     * 
     */
    public static final class MkDirRequestMessage extends PathMessage {
        private final Permissions _permissions;
        private final boolean _createParent;

        /**
         * Creates a new MkDirRequestMessage.
         * 
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path to create the directory at.
         * @param permissions
         *            the permissions for the directory.
         * @param createParent
         *            whether to make any required parent dirs if they don't exist
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public MkDirRequestMessage(String namespace, String bucket, String path, Permissions permissions, boolean createParent,
                HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);
            // Permissions are required. createParent false leaves missing parents uncreated.
            Validate.isNotNull(permissions, "permissions");

            _permissions = permissions;
            _createParent = createParent;
        }

        @Override
        public final Kind kind() {
            return Message.Kind.MKDIR_REQUEST;
        }

        @Override
        public final boolean isMkDirRequestMessage() {
            return true;
        }

        @Override
        public final MkDirRequestMessage asMkDirRequestMessage() {
            return this;
        }

        /**
         * Returns the permissions to use when creating the new directory.
         * 
         * @return the permissions to use when creating the directory.
         */
        public final Permissions permissions() {
            return _permissions;
        }

        /**
         * Returns whether parents should be create.
         * 
         * @return the flag to control parent creation.
         */
        public final boolean createParent() {
            return _createParent;
        }

        protected final boolean equalsFields(MkDirRequestMessage other) {
            return (super.equalsFields(other) &&
                _permissions.equals(other._permissions) &&
                _createParent == other._createParent);
        }

        @Override
        protected final void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",permissions=").append(_permissions);
            sb.append(",createParent=").append(_createParent);
        }
    }

    /**
     * Represents a request to append to an existing file.
     * 
     */
    public static final class AppendRequestMessage extends PathMessage {

        /**
         * Creates a new AppendRequestMessage.
         * 
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path of the file to append to.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public AppendRequestMessage(String namespace, String bucket, String path, HdfsTrustedStatus hdfsTrustedStatus) {
            // An append carries nothing beyond the path fields, so equality uses
            // PathMessage.equalsFields directly.
            super(namespace, bucket, path, hdfsTrustedStatus);
        }

        @Override
        public final Kind kind() {
            return Message.Kind.APPEND_REQUEST;
        }

        @Override
        public final boolean isAppendRequestMessage() {
            return true;
        }

        @Override
        public final AppendRequestMessage asAppendRequestMessage() {
            return this;
        }
    }

    /**
     * Represents a request to delete a file.
     * 
     */
    public static final class DeleteRequestMessage extends PathMessage {
        private final boolean _recursive;

        /**
         * Creates a new DeleteRequestMessage.
         * 
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path to delete.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public DeleteRequestMessage(String namespace, String bucket, String path, HdfsTrustedStatus hdfsTrustedStatus) {
            // This form always deletes non-recursively.
            this(namespace, bucket, path, false, hdfsTrustedStatus);
        }

        /**
         * Creates a new DeleteRequestMessage.
         * 
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param recursive
         *            whether to recurse if the object is directory.
         * @param path
         *            the path to delete.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public DeleteRequestMessage(String namespace, String bucket, String path, boolean recursive, HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path,  hdfsTrustedStatus);
            _recursive = recursive;
        }

        @Override
        public final Kind kind() {
            return Message.Kind.DELETE_REQUEST;
        }

        @Override
        public final boolean isDeleteRequestMessage() {
            return true;
        }

        @Override
        public final DeleteRequestMessage asDeleteRequestMessage() {
            return this;
        }

        /**
         * Returns the flag to recurse a directory
         * 
         * @return flag to recurse a directory
         */
        public final boolean recursive() {
            return _recursive;
        }

        protected final boolean equalsFields(DeleteRequestMessage other) {
            return (super.equalsFields(other) &&
                _recursive == other._recursive);
        }

        @Override
        protected final void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",recursive=").append(_recursive);
        }
    }

    /**
     * A request for a directory listing.
     * 
     */
    public static final class ListRequestMessage extends PathMessage {

        /**
         * Creates a new ListRequestMessage.
         * 
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path to list.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public ListRequestMessage(String namespace, String bucket, String path, HdfsTrustedStatus hdfsTrustedStatus) {
            // A list request carries only the path fields.
            super(namespace, bucket, path, hdfsTrustedStatus);
        }

        @Override
        public final Kind kind() {
            return Message.Kind.LIST_REQUEST;
        }

        @Override
        public final boolean isListRequestMessage() {
            return true;
        }

        @Override
        public final ListRequestMessage asListRequestMessage() {
            return this;
        }
    }

    /**
     * A request for status on a particular path.
     * 
     */
    public static final class StatRequestMessage extends PathMessage {

        /**
         * Creates a new StatRequestMessage.
         * 
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path to stat.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public StatRequestMessage(String namespace, String bucket, String path, HdfsTrustedStatus hdfsTrustedStatus) {
            // A stat request carries only the path fields.
            super(namespace, bucket, path, hdfsTrustedStatus);
        }

        @Override
        public final Kind kind() {
            return Message.Kind.STAT_REQUEST;
        }

        @Override
        public final boolean isStatRequestMessage() {
            return true;
        }

        @Override
        public final StatRequestMessage asStatRequestMessage() {
            return this;
        }
    }

    /**
     * A request to rename a file or directory.
     * 
     */
    public static final class RenameRequestMessage extends PathMessage {
        private final String _dstPath;

        /**
         * Creates a new RenameRequestMessage of the specified source to the
         * specified destination.
         * 
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param srcPath
         *            the source path.
         * @param dstPath
         *            the destination path.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public RenameRequestMessage(String namespace, String bucket, String srcPath, String dstPath, HdfsTrustedStatus hdfsTrustedStatus) {
            // The source becomes the PathMessage path, so path() returns the source. dstPath must
            // also be non-empty.
            super(namespace, bucket, srcPath, hdfsTrustedStatus);
            Validate.isNotNullOrEmpty(dstPath, "dstPath");

            _dstPath = dstPath;
        }

        @Override
        public final Kind kind() {
            return Kind.RENAME_REQUEST;
        }

        @Override
        public final boolean isRenameRequestMessage() {
            return true;
        }

        @Override
        public final RenameRequestMessage asRenameRequestMessage() {
            return this;
        }

        /**
         * Returns the destination path for the rename.
         * 
         * @return the destination path.
         */
        public final String dstPath() {
            return _dstPath;
        }

        protected final boolean equalsFields(RenameRequestMessage other) {
            return (super.equalsFields(other) &&
                _dstPath.equals(other.dstPath()));
        }

        @Override
        protected final void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",dstPath=").append(_dstPath);
        }
    }

    /**
     * A request to update the permission of a path.
     * 
     */
    public static final class UpdatePermissionRequestMessage extends PathMessage {
        private final Permissions _permissions;

        /**
         * Creates a new UpdatePermissionRequestMessage.
         *
         *
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path to update.
         * @param permissions
         *            the new permissions.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public UpdatePermissionRequestMessage(String namespace, String bucket, String path, Permissions permissions, HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);

            // Permissions are required.
            Validate.isNotNull(permissions, "permissions");
            _permissions = permissions;
        }

        /**
         * The new permissions.
         *
         * @return the new permissions.
         */
        public final Permissions permissions() {
            return _permissions;
        }

        @Override
        public final Kind kind() {
            return Kind.UPDATEPERMISSION_REQUEST;
        }

        @Override
        public final boolean isUpdatePermissionRequestMessage() {
            return true;
        }

        @Override
        public final UpdatePermissionRequestMessage asUpdatePermissionRequestMessage() {
            return this;
        }

        protected final boolean equalsFields(UpdatePermissionRequestMessage other) {
            return (super.equalsFields(other) &&
                _permissions.equals(other.permissions()));
        }

        @Override
        protected final void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",permissions=").append(_permissions);
        }
    }

    /**
     * A request for the filesystem status.
     * 
     */
    public static final class FsStatusRequestMessage extends PathMessage {

        /**
         * Creates a new FsStatusRequestMessage.
         * 
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            any path of interest.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public FsStatusRequestMessage(String namespace, String bucket, String path, HdfsTrustedStatus hdfsTrustedStatus) {
            // The path is required like any PathMessage path, even though any path in the bucket
            // will do.
            super(namespace, bucket, path, hdfsTrustedStatus);
        }

        @Override
        public final Message.Kind kind() {
            return Message.Kind.FSSTATUS_REQUEST;
        }

        @Override
        public final boolean isFsStatusRequestMessage() {
            return true;
        }

        @Override
        public final FsStatusRequestMessage asFsStatusRequestMessage() {
            return this;
        }
    }

    /**
     * A response returning the filesystem status.
     * 
     */
    public static final class FsStatusResponseMessage extends ResponseMessage {
        private final long _capacity;
        private final long _used;
        private final long _remaining;

        /**
         * Creates a new FsStatusResponseMessage with the specified information.
         * 
         * @param status
         *            the status of the request.
         * @param capacity
         *            the total capacity of the filesystem.
         * @param used
         *            the amount of space used in the system.
         * @param remaining
         *            the amount of remaining space.
         */
        public FsStatusResponseMessage(Status status, long capacity, long used, long remaining) {
            super(status);

            // No checks are made. used and remaining are stored as given and are not required to
            // add up to capacity.
            _capacity = capacity;
            _used = used;
            _remaining = remaining;
        }

        @Override
        public final Kind kind() {
            return Message.Kind.FSSTATUS_RESPONSE;
        }

        @Override
        public final boolean isFsStatusResponseMessage() {
            return true;
        }

        @Override
        public final FsStatusResponseMessage asFsStatusResponseMessage() {
            return this;
        }

        /**
         * The total capacity of the filesystem.
         * 
         * @return the total capacity of the filesystem.
         */
        public final long capacity() {
            return _capacity;
        }

        /**
         * The used capacity of the filesystem.
         * 
         * @return the used capacity of the filesystem.
         */
        public final long used() {
            return _used;
        }

        /**
         * The remaining capacity of the filesystem.
         * 
         * @return the remaining capacity of the filesystem.
         */
        public final long remaining() {
            return _remaining;
        }

        protected final boolean equalsFields(FsStatusResponseMessage other) {
            return (super.equalsFields(other) &&
                _capacity == other._capacity &&
                _used == other._used &&
                _remaining == other._remaining);
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",capacity=").append(_capacity);
            sb.append(",used=").append(_used);
            sb.append(",remaining=").append(_remaining);
        }
    }

    /**
     * A request to update the owner of a file or directory.
     * 
     */
    public static final class UpdateOwnerRequestMessage extends PathMessage {
        private final String _username;
        private final String _groupname;

        /**
         * Creates a new UpdateOwnerRequestMessage of the specified username and groupname.
         *
         *
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path to update.
         * @param username
         *            the new username.
         * @param groupname
         *            the new groupname.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public UpdateOwnerRequestMessage(String namespace, String bucket, String path, String username, String groupname, HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);

            // Username and group name may be empty but not null.
            Validate.isNotNull(username, "username");
            Validate.isNotNull(groupname, "groupname");
            _username = username;
            _groupname = groupname;
        }

        /**
         * The new username.
         *
         * @return the new username.
         */
        public final String username() {
            return _username;
        }

        /**
         * The new groupname.
         *
         * @return the new groupname.
         */
        public final String groupname() {
            return _groupname;
        }

        @Override
        public final Kind kind() {
            return Kind.UPDATEOWNER_REQUEST;
        }

        @Override
        public final boolean isUpdateOwnerRequestMessage() {
            return true;
        }


        @Override
        public final UpdateOwnerRequestMessage asUpdateOwnerRequestMessage() {
            return this;
        }

        protected final boolean equalsFields(UpdateOwnerRequestMessage other) {
            return (super.equalsFields(other) &&
                _username.equals(other.username()) &&
                _groupname.equals(other.groupname()));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",owner=").append(_username);
            sb.append(",group=").append(_groupname);
        }
    }

    /**
     * A request to obtain the list of available data nodes.
     * 
     */
    public static final class ServerListRequestMessage extends Message {
        private final HdfsTrustedStatus _hdfsTrustedStatus;


        /**
         * Creates a new ServerListRequestMessage instance.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public ServerListRequestMessage(HdfsTrustedStatus hdfsTrustedStatus) {
            // Carries no namespace or path, only the trust status, which is not checked.
            _hdfsTrustedStatus = hdfsTrustedStatus;
        }

        @Override
        public final Kind kind() {
            return Kind.SERVERLIST_REQUEST;
        }

        @Override
        public final boolean isServerListRequestMessage() {
            return true;
        }

        @Override
        public final ServerListRequestMessage asServerListRequestMessage() {
            return this;
        }

        public final HdfsTrustedStatus hdfsTrustedStatus() {
            return _hdfsTrustedStatus;
        }

        protected final boolean equalsFields(ServerListRequestMessage other) {
            return _hdfsTrustedStatus.equals(other._hdfsTrustedStatus);
        }

        @Override
        protected void printFields(StringBuilder sb) {
            sb.append("hdfsTrustedStatus=").append(_hdfsTrustedStatus);
        }
    }

    /**
     * Represents the list of data nodes available.
     * 
     */
    public static final class ServerListResponseMessage extends ResponseMessage {
        private final Collection.Sequence<Node> _serverList;

        /**
         * Creates a new ServerListResponseMessage with the specified list of
         * data nodes.
         * 
         * @param status
         *            the status of the request.
         * @param serverList
         *            the list of available data nodes.
         */
        public ServerListResponseMessage(Status status, Collection.Sequence<Node> serverList) {
            super(status);
            // The server list is stored without a check.
            _serverList = serverList;
        }

        @Override
        public final Kind kind() {
            return Message.Kind.SERVERLIST_RESPONSE;
        }

        @Override
        public final boolean isServerListResponseMessage() {
            return true;
        }

        @Override
        public final ServerListResponseMessage asServerListResponseMessage() {
            return this;
        }

        /**
         * The list of available data nodes.
         * 
         * @return the list of available data nodes.
         */
        public final Collection.Sequence<Node> serverList() {
            return _serverList;
        }

        protected final boolean equalsFields(ServerListResponseMessage other) {
            return (super.equalsFields(other) &&
                _serverList.equals(other._serverList));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",serverList=").append(_serverList);
        }
    }

    /**
     * A request to update the times of a file or directory.
     * 
     */
    public static final class UpdateTimesRequestMessage extends PathMessage {
        private final long _atime;
        private final long _mtime;

        /**
         * Creates a new UpdateTimesRequestMessage for the specified path.
         * 
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path to update.
         * @param mtime
         *            the new modification time.
         * @param atime
         *            the new access time.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public UpdateTimesRequestMessage(String namespace, String bucket, String path, long mtime, long atime, HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);

            // The constructor takes mtime before atime. Both are long, so swapped arguments at a
            // call site compile without complaint. Neither value is checked.
            _atime = atime;
            _mtime = mtime;
        }

        /**
         * The new access time.
         * 
         * @return the new access time.
         */
        public final long atime() {
            return _atime;
        }

        /**
         * The new modification time.
         * 
         * @return the new modification time.
         */
        public final long mtime() {
            return _mtime;
        }

        @Override
        public final Kind kind() {
            return Kind.UPDATETIMES_REQUEST;
        }

        @Override
        public final boolean isUpdateTimesRequestMessage() {
            return true;
        }

        @Override
        public final UpdateTimesRequestMessage asUpdateTimesRequestMessage() {
            return this;
        }

        protected final boolean equalsFields(UpdateTimesRequestMessage other) {
            return (super.equalsFields(other) &&
                _atime == other.atime() &&
                _mtime == other.mtime());
        }

        @Override
        protected final void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",atime=").append(_atime);
            sb.append(",mtime=").append(_mtime);
        }
    }

    /**
     * A request to create a symbolic link.
     * 
     */
    public static final class CreateSymLinkRequestMessage extends PathMessage {
        private final SymlinkType _type;
        private final String _target;
        private final boolean _createParent;

        /**
         * Creates a new CreateSymLinkRequestMessage with the specified path,
         * type and target.
         * 
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path of the symlink.
         * @param type
         *            the type of symlink (relative or absolute or external).
         * @param target
         *            the target of the symlink.
         * @param createParent
         *            flag whether to make parent dirs.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public CreateSymLinkRequestMessage(
                String namespace,
                String bucket,
                String path,
                SymlinkType type,
                String target,
                boolean createParent,
                HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);

            Validate.isNotNull(type, "type");
            // type and target are checked only against null. createParent false leaves missing
            // parents uncreated.
            Validate.isNotNull(target, "target");

            _type = type;
            _target = target;
            _createParent = createParent;
        }

        @Override
        public final Kind kind() {
            return Kind.CREATESYMLINK_REQUEST;
        }

        @Override
        public final boolean isCreateSymLinkRequestMessage() {
            return true;
        }

        @Override
        public final CreateSymLinkRequestMessage asCreateSymLinkRequestMessage() {
            return this;
        }

        /**
         * Whether to create a non existing parent dir
         * 
         * @return the flag to control parent dir creation
         */
        public final boolean createParent() {
            return _createParent;
        }

        /**
         * The type of symlink.
         * 
         * @return the type of symlink.
         */
        public final SymlinkType type() {
            return _type;
        }

        /**
         * The target of the symlink.
         * 
         * @return the target of the symlink.
         */
        public final String target() {
            return _target;
        }

        protected final boolean equalsFields(CreateSymLinkRequestMessage other) {
            return (super.equalsFields(other) &&
                _type.equals(other._type) &&
                _target.equals(other._target) &&
                _createParent == other._createParent);
        }

        @Override
        protected final void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",type=").append(_type);
            sb.append(",target=").append(_target);
            sb.append(",createParent=").append(_createParent);
        }
    }

    /**
     * A request for status on a particular link.
     * 
     */
    public static final class LinkStatRequestMessage extends PathMessage {

        /**
         * Creates a new LinkStatRequestMessage.
         * 
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path to stat.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public LinkStatRequestMessage(String namespace, String bucket, String path, HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);
        }

        @Override
        public final Kind kind() {
            return Kind.LINKSTAT_REQUEST;
        }

        @Override
        public final boolean isLinkStatRequestMessage() {
            return true;
        }

        @Override
        public final LinkStatRequestMessage asLinkStatRequestMessage() {
            return this;
        }
    }

    /**
     * A request to truncate a path to an existing file.
     * 
     */
    public static final class TruncateRequestMessage extends PathMessage {
        private final long _length;

        /**
         * Creates a new TruncateRequestMessage.
         * 
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path to truncate.
         * @param length
         *            the new length to truncate to.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public TruncateRequestMessage(String namespace, String bucket, String path, long length, HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);
            // A length of 0 empties the file. Negative lengths are refused.
            Validate.isNotNegative(length, "length");

            _length = length;
        }

        /**
         * The new length to truncate to.
         * 
         * @return the new length to truncate to.
         */
        public final long length() {
            return _length;
        }

        @Override
        public final Kind kind() {
            return Kind.TRUNCATE_REQUEST;
        }

        @Override
        public final boolean isTruncateRequestMessage() {
            return true;
        }

        @Override
        public final TruncateRequestMessage asTruncateRequestMessage() {
            return this;
        }

        protected final boolean equalsFields(TruncateRequestMessage other) {
            return (super.equalsFields(other) &&
                _length == other.length());
        }

        @Override
        protected final void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",length=").append(_length);
        }
    }

    /**
     * A request to obtain a delegation token.
     *
     */
    public static final class DelegationTokenRequestMessage extends Message {
        private final String _namespace;
        private final String _bucket;
        private final HdfsTrustedStatus _hdfsTrustedStatus;


        /**
         * Creates a new DelegationTokenRequestMessage instance with the specified namespace and bucket
         *
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public DelegationTokenRequestMessage(String namespace, String bucket, HdfsTrustedStatus hdfsTrustedStatus) {

            // Null and empty are both stored as null, so readers test only for null. Neither the
            // namespace nor the bucket is required.
            if (namespace == null || namespace.length() == 0) {
                _namespace = null;
            } else {
                _namespace = namespace;
            }

            if (bucket == null || bucket.length() == 0) {
                _bucket = null;
            } else {
                _bucket = bucket;
            }

            _hdfsTrustedStatus = hdfsTrustedStatus;
        }

        @Override
        public Kind kind() {
            return Kind.DELEGATION_TOKEN_REQUEST;
        }

        @Override
        public final boolean isDelegationTokenRequestMessage() {
            return true;
        }

        @Override
        public final DelegationTokenRequestMessage asDelegationTokenRequestMessage() {
            return this;
        }

        /**
         * The namespace of interest for this request.
         *
         * @return the namespace of interest.
         */
        public final String namespace() {
            return _namespace;
        }

        /**
         * The bucket given to get the delegation token
         *
         * @return the bucket given to get the delegation token
         */
        public final String bucket() {
            return _bucket;
        }

        public final HdfsTrustedStatus hdfsTrustedStatus() {
            return _hdfsTrustedStatus;
        }

        protected final boolean equalsFields(DelegationTokenRequestMessage other) {
            return (Objects.equals(_namespace, other.namespace()) &&
                    Objects.equals(_bucket, other.bucket()) &&
                    _hdfsTrustedStatus.equals(other._hdfsTrustedStatus));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            sb.append(",namespace=").append(_namespace);
            sb.append(",bucket=").append(_bucket);
            sb.append(",hdfsTrustedStatus=").append(_hdfsTrustedStatus);
        }
    }

    /**
     * A request to modify ACL entries for a file or directory.
     *
     */
    public static final class ModifyAclEntriesRequestMessage extends PathMessage {
        private final String _aclSpecString;

        /**
         * Creates a new ModifyAclEntriesRequestMessage.
         *
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path to set the ACL for.
         * @param aclSpecString
         *            describes the modifications to the ACL.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public ModifyAclEntriesRequestMessage(String namespace, String bucket, String path, String aclSpecString, HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);
            // The spec string may be empty but not null.
            Validate.isNotNull(aclSpecString, "aclSpecString");

            _aclSpecString = aclSpecString;
        }

        /**
         * ACL entries to modify on the object.
         *
         */
        public final String aclSpecString() {
            return _aclSpecString;
        }

        @Override
        public final Kind kind() {
            return Kind.MODIFYACLENTRIES_REQUEST;
        }

        @Override
        public final boolean isModifyAclEntriesRequestMessage() {
            return true;
        }

        @Override
        public final ModifyAclEntriesRequestMessage asModifyAclEntriesRequestMessage() {
            return this;
        }

        protected final boolean equalsFields(ModifyAclEntriesRequestMessage other) {
            return (super.equalsFields(other) &&
                    _aclSpecString.equals(other.aclSpecString()));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",aclSpecString=").append(_aclSpecString);
        }
    }

    /**
     * A request to remove ACL entries from a file or directory.
     *
     */
    public static final class RemoveAclEntriesRequestMessage extends PathMessage {
        private final String _aclSpecString;

        /**
         * Creates a new RemoveAclEntriesRequestMessage.
         *
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path to set the ACL for.
         * @param aclSpecString
         *            describes the the ACL entries to remove.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public RemoveAclEntriesRequestMessage(String namespace, String bucket, String path, String aclSpecString, HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);
            // The spec string may be empty but not null.
            Validate.isNotNull(aclSpecString, "aclSpecString");

            _aclSpecString = aclSpecString;
        }

        /**
         * ACL entries to remove from the object.
         *
         */
        public final String aclSpecString() {
            return _aclSpecString;
        }

        @Override
        public final Kind kind() {
            return Kind.REMOVEACLENTRIES_REQUEST;
        }

        @Override
        public final boolean isRemoveAclEntriesRequestMessage() {
            return true;
        }

        @Override
        public final RemoveAclEntriesRequestMessage asRemoveAclEntriesRequestMessage() {
            return this;
        }

        protected final boolean equalsFields(RemoveAclEntriesRequestMessage other) {
            return (super.equalsFields(other) &&
                    _aclSpecString.equals(other.aclSpecString()));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",aclSpecString=").append(_aclSpecString);
        }
    }

    /**
     * A request to remove default ACL entries from a file or directory.
     *
     */
    public static final class RemoveDefaultAclRequestMessage extends PathMessage {
        
        public RemoveDefaultAclRequestMessage(String namespace, String bucket, String path, HdfsTrustedStatus hdfsTrustedStatus) {
            // Carries only the path fields.
            super(namespace, bucket, path, hdfsTrustedStatus);
        }

        @Override
        public final Kind kind() {
            return Kind.REMOVEDEFAULTACL_REQUEST;
        }

        @Override
        public final boolean isRemoveDefaultAclRequestMessage() {
            return true;
        }

        @Override
        public final RemoveDefaultAclRequestMessage asRemoveDefaultAclRequestMessage() {
            return this;
        }

        protected final boolean equalsFields(RemoveDefaultAclRequestMessage other) {
            return (super.equalsFields(other));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
        }
    }

    /**
     * A request to remove the ACL for a file or directory.
     *
     */
    public static final class RemoveAclRequestMessage extends PathMessage {

        public RemoveAclRequestMessage(String namespace, String bucket, String path, HdfsTrustedStatus hdfsTrustedStatus) {
            // Carries only the path fields.
            super(namespace, bucket, path, hdfsTrustedStatus);
        }

        @Override
        public final Kind kind() {
            return Kind.REMOVEACL_REQUEST;
        }

        @Override
        public final boolean isRemoveAclRequestMessage() {
            return true;
        }

        @Override
        public final RemoveAclRequestMessage asRemoveAclRequestMessage() {
            return this;
        }

        protected final boolean equalsFields(RemoveAclRequestMessage other) {
            return (super.equalsFields(other));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
        }
    }

    /**
     * A request to update the ACL for a file or directory.
     *
     */
    public static final class SetAclRequestMessage extends PathMessage {
        private final String _aclSpecString;

        /**
         * Creates a new SetAclRequestMessage.
         *
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path to set the ACL for.
         * @param aclSpecString
         *            describes the new ACL.
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public SetAclRequestMessage(String namespace, String bucket, String path, String aclSpecString, HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);
            // The spec string may be empty but not null.
            Validate.isNotNull(aclSpecString, "aclSpecString");

            _aclSpecString = aclSpecString;
        }

        /**
         * ACL to set for the object.
         *
         */
        public final String aclSpecString() {
            return _aclSpecString;
        }

        @Override
        public final Kind kind() {
            return Kind.SETACL_REQUEST;
        }

        @Override
        public final boolean isSetAclRequestMessage() {
            return true;
        }

        @Override
        public final SetAclRequestMessage asSetAclRequestMessage() {
            return this;
        }

        protected final boolean equalsFields(SetAclRequestMessage other) {
            return (super.equalsFields(other) &&
                    _aclSpecString.equals(other.aclSpecString()));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",aclSpecString=").append(_aclSpecString);
        }
    }

    /**
     * A request for ACL status of a file or directory.
     *
     */
    public static final class GetAclStatusRequestMessage extends PathMessage {

        public GetAclStatusRequestMessage(String namespace, String bucket, String path, HdfsTrustedStatus hdfsTrustedStatus) {
            // Carries only the path fields.
            super(namespace, bucket, path, hdfsTrustedStatus);
        }

        @Override
        public final Kind kind() {
            return Kind.GETACLSTATUS_REQUEST;
        }

        @Override
        public final boolean isGetAclStatusRequestMessage() {
            return true;
        }

        @Override
        public final GetAclStatusRequestMessage asGetAclStatusRequestMessage() {
            return this;
        }

        protected final boolean equalsFields(GetAclStatusRequestMessage other) {
            return (super.equalsFields(other));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
        }
    }

    /**
     * A response to a request for ACL status of a file or directory.
     *
     */
    public static final class GetAclStatusResponseMessage extends ResponseMessage {
        private final String _owner;
        private final String _group;
        private final String _aclSpecString;
        private final boolean _stickyBit;

        /**
         * No field is checked here beyond the status.
         */
        public GetAclStatusResponseMessage(Status status, String owner, String group, boolean stickyBit, String aclSpecString) {
            super(status);

            _owner = owner;
            _group = group;
            _stickyBit = stickyBit;
            _aclSpecString = aclSpecString;
        }

        @Override
        public final Kind kind() {
            return Kind.GETACLSTATUS_RESPONSE;
        }

        @Override
        public final boolean isGetAclStatusResponseMessage() {
            return true;
        }

        @Override
        public final GetAclStatusResponseMessage asGetAclStatusResponseMessage() {
            return this;
        }

        public final String owner() {
            return _owner;
        }

        public final String group() {
            return _group;
        }

        public final String aclSpecString() {
            return _aclSpecString;
        }

        public final boolean stickyBit() {return _stickyBit; }

        protected final boolean equalsFields(GetAclStatusResponseMessage other) {
            // Owner and group are compared with Objects.equals, so null values compare without
            // throwing.
            return (super.equalsFields(other) &&
                    Objects.equals(_owner, other.owner()) &&
                    Objects.equals(_group, other.group()) &&
                    _aclSpecString.equals(other.aclSpecString()) &&
                    _stickyBit == other.stickyBit());
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",owner=").append(_owner);
            sb.append(",group=").append(_group);
            sb.append(",stickyBit=").append(_stickyBit);
            sb.append(",aclSpecString=").append(_aclSpecString);
        }
    }

    /**
     * A request to set an extended attribute of a file or directory.
     *
     */
    public static final class SetXAttrRequestMessage extends PathMessage {
        private final String _attributeName;
        private final byte[] _attributeValue;
        private final boolean _create;
        private final boolean _replace;

        /**
         * Creates a new SetXAttrRequestMessage.
         *
         * @param namespace
         *            the namespace to target.
         * @param bucket
         *            the bucket to target
         * @param path
         *            the path of the file to update.
         * @param name
         *            the extended attributes name.
         * @param value
         *            the extended attributes value
         * @param create
         *            the create flag
         * @param replace
         *            the replace flag
         * @param hdfsTrustedStatus
         *            indicate whether the hdfs request is trusted.
         */
        public SetXAttrRequestMessage(String namespace, String bucket, String path, String name, byte[] value, boolean create, boolean replace,
                HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);

            // Name and value are stored as given, without checks. The value array is not copied.
            _attributeName = name;
            _attributeValue = value;
            _create = create;
            _replace = replace;
        }

        @Override
        public final Kind kind() {
            return Kind.SETXATTR_REQUEST;
        }

        @Override
        public final boolean isSetXAttrRequestMessage() {
            return true;
        }

        @Override
        public final SetXAttrRequestMessage asSetXAttrRequestMessage() {
            return this;
        }

        protected final boolean equalsFields(SetXAttrRequestMessage other) {
            return (super.equalsFields(other) &&
                    Objects.equals(_attributeName, other._attributeName) &&
                    Arrays.equals(_attributeValue, other._attributeValue) &&
                    _create == other._create && _replace == other._replace);
        }

        public final String attributeName() {
            return _attributeName;
        }

        public final byte[] attributeValue() {
            return _attributeValue;
        }

        /**
         * The create and replace flags are stored as given.
         */
        public boolean create() {
            return _create;
        }
        public boolean replace() {
            return _replace;
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",attributeName=").append(_attributeName);
            sb.append(",attributeValue=").append(_attributeValue);
        }
    }

    /**
     * A request to get an extended attribute of a file or directory.
     *
     */
    public static final class GetXAttrRequestMessage extends PathMessage {
        private final String _attribute;

        public GetXAttrRequestMessage(String namespace, String bucket, String path, String attribute,HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);
            // The attribute name is stored without a check.
            _attribute = attribute;
        }

        @Override
        public final Kind kind() {
            return Kind.GETXATTR_REQUEST;
        }

        @Override
        public final boolean isGetXAttrRequestMessage() {
            return true;
        }

        @Override
        public final GetXAttrRequestMessage asGetXAttrRequestMessage() {
            return this;
        }

        protected final boolean equalsFields(GetXAttrRequestMessage other) {
            return (super.equalsFields(other) && Objects.equals(_attribute, other._attribute));
        }

        public final String attribute() {
            return _attribute;
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",attribute=").append(_attribute);
        }
    }

    /**
     * A response to a request for an extended attribute of a file or directory.
     *
     */
    public static final class GetXAttrResponseMessage extends ResponseMessage {
        private final byte[] _attribute;

        public GetXAttrResponseMessage(Status status, byte[] attribute) {
            super(status);

            // The array is stored as given, not copied.
            _attribute = attribute;
        }

        @Override
        public final Kind kind() {
            return Kind.GETXATTR_RESPONSE;
        }

        @Override
        public final boolean isGetXAttrResponseMessage() {
            return true;
        }

        @Override
        public final GetXAttrResponseMessage asGetXAttrResponseMessage() {
            return this;
        }

        public final byte[] attribute() {
            return _attribute;
        }

        protected final boolean equalsFields(GetXAttrResponseMessage other) {
            // Arrays.equals compares contents, and two null arrays count as equal.
            return (super.equalsFields(other) &&
                    Arrays.equals(_attribute,other.attribute()));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",attribute=").append(_attribute);
        }
    }

    /**
     * A request to get the extended attributes of a file or directory.
     *
     */
    public static final class GetXAttrsRequestMessage extends PathMessage {
        /**
         * Initialized here so that a null argument leaves an empty list.
         */
        private List<String> _attributes = new ArrayList<>();

        public GetXAttrsRequestMessage(String namespace, String bucket, String path, List<String> attributes, HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);
            if (attributes != null) {
                // The caller's list is copied, so later changes to it do not show here.
                _attributes.addAll(attributes);
            }
        }

        @Override
        public final Kind kind() {
            return Kind.GETXATTRS_REQUEST;
        }

        @Override
        public final boolean isGetXAttrsRequestMessage() {
            return true;
        }

        @Override
        public final GetXAttrsRequestMessage asGetXAttrsRequestMessage() {
            return this;
        }

        protected final boolean equalsFields(GetXAttrsRequestMessage other) {
            return (super.equalsFields(other) && _attributes.equals(other._attributes));
        }

        public final List<String> attributes() {
            return _attributes;
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",attributes=").append(_attributes);
        }
    }

    /**
     * A response to a request for the extended attributes of a file or directory.
     *
     */
    public static final class GetXAttrsResponseMessage extends ResponseMessage {
        private final Map<String, byte[]> _attributes;

        public GetXAttrsResponseMessage(Status status, Map<String, byte[]> attributes) {
            super(status);

            // The map is stored as given, not copied.
            _attributes = attributes;
        }

        @Override
        public final Kind kind() {
            return Kind.GETXATTRS_RESPONSE;
        }

        @Override
        public final boolean isGetXAttrsResponseMessage() {
            return true;
        }

        @Override
        public final GetXAttrsResponseMessage asGetXAttrsResponseMessage() {
            return this;
        }

        public final Map<String, byte[]> attributes() {
            return _attributes;
        }

        protected final boolean equalsFields(GetXAttrsResponseMessage other) {
            return (super.equalsFields(other) &&
                    _attributes.equals(other.attributes()));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",attributes=").append(_attributes);
        }
    }

    /**
     * A request to list the extended attributes of a file or directory.
     *
     */
    public static final class ListXAttrsRequestMessage extends PathMessage {

        public ListXAttrsRequestMessage(String namespace, String bucket, String path, HdfsTrustedStatus hdfsTrustedStatus) {
            // Carries only the path fields.
            super(namespace, bucket, path, hdfsTrustedStatus);
        }

        @Override
        public final Kind kind() {
            return Kind.LISTXATTRS_REQUEST;
        }

        @Override
        public final boolean isListXAttrsRequestMessage() {
            return true;
        }

        @Override
        public final ListXAttrsRequestMessage asListXAttrsRequestMessage() {
            return this;
        }

        protected final boolean equalsFields(ListXAttrsRequestMessage other) {
            return (super.equalsFields(other));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
        }
    }

    /**
     * A response to a request to list the extended attributes of a file or directory.
     *
     */
    public static final class ListXAttrsResponseMessage extends ResponseMessage {
        private final List<String> _attributes;

        public ListXAttrsResponseMessage(Status status, List<String> attributes) {
            super(status);

            // The list is stored as given, not copied.
            _attributes = attributes;
        }

        @Override
        public final Kind kind() {
            return Kind.LISTXATTRS_RESPONSE;
        }

        @Override
        public final boolean isListXAttrsResponseMessage() {
            return true;
        }

        @Override
        public final ListXAttrsResponseMessage asListXAttrsResponseMessage() {
            return this;
        }

        public final List<String> attributes() {
            return _attributes;
        }

        protected final boolean equalsFields(ListXAttrsResponseMessage other) {
            return (super.equalsFields(other) &&
                    _attributes.equals(other.attributes()));
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",attributes=").append(_attributes);
        }
    }

    /**
     * A request to remove an extended attribute of a file or directory.
     *
     */
    public static final class RemoveXAttrRequestMessage extends PathMessage {
        private final String _attribute;

        public RemoveXAttrRequestMessage(String namespace, String bucket, String path, String attribute, HdfsTrustedStatus hdfsTrustedStatus) {
            super(namespace, bucket, path, hdfsTrustedStatus);
            // The attribute name is stored without a check.
            _attribute = attribute;
        }

        @Override
        public final Kind kind() {
            return Kind.REMOVEXATTR_REQUEST;
        }

        @Override
        public final boolean isRemoveXAttrRequestMessage() {
            return true;
        }

        @Override
        public final RemoveXAttrRequestMessage asRemoveXAttrRequestMessage() {
            return this;
        }

        protected final boolean equalsFields(RemoveXAttrRequestMessage other) {
            return (super.equalsFields(other) &&
                    _attribute.equals(other.attribute()));
        }

        public final String attribute() {
            return _attribute;
        }

        @Override
        protected void printFields(StringBuilder sb) {
            super.printFields(sb);
            sb.append(",attribute=").append(_attribute);
        }
    }
}
