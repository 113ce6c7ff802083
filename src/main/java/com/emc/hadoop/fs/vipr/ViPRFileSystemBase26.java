package com.emc.hadoop.fs.vipr;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.XAttrSetFlag;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the ACL and xattr operations. Each one makes the path absolute and forwards to the client.
 */
public class ViPRFileSystemBase26 extends ViPRFileSystemBase {
    /**
     * Registered under ViPRFileSystemBase's name, so output shares the base class's logger
     * category.
     */
    private static final Logger _log = LoggerFactory.getLogger(ViPRFileSystemBase.class);


    /**
     * Modifies ACL entries of files and directories.  This method can add new ACL
     * entries or modify the permissions on existing ACL entries.  All existing
     * ACL entries that are not specified in this call are retained without
     * changes.  (Modifications are merged into the current ACL.)
     *
     * @param path Path to modify
     * @param aclSpec List<AclEntry> describing modifications
     * @throws IOException if an ACL could not be modified
     */
    public void modifyAclEntries(Path path, List<AclEntry> aclSpec)
            throws IOException {
        // The entries are sent in their text form from AclEntry.aclSpecToString, comma-separated,
        // such as "user::rwx,group::r-x".
        _client.modifyAclEntries(makeAbsolute(path), AclEntry.aclSpecToString(aclSpec));
    }

    /**
     * Removes ACL entries from files and directories.  Other ACL entries are
     * retained.
     *
     * @param path Path to modify
     * @param aclSpec List describing entries to remove
     * @throws IOException if an ACL could not be modified
     */
    public void removeAclEntries(Path path, List<AclEntry> aclSpec)
            throws IOException {
        // The entries to remove travel in the same text form as for modifyAclEntries.
        _client.removeAclEntries(makeAbsolute(path), AclEntry.aclSpecToString(aclSpec));
    }

    /**
     * Removes all default ACL entries from files and directories.
     *
     * @param path Path to modify
     * @throws IOException if an ACL could not be modified
     */
    public void removeDefaultAcl(Path path)
            throws IOException {
        _client.removeDefaultAcl(makeAbsolute(path));
    }

    /**
     * Removes all but the base ACL entries of files and directories.  The entries
     * for user, group, and others are retained for compatibility with permission
     * bits.
     *
     * @param path Path to modify
     * @throws IOException if an ACL could not be removed
     */
    public void removeAcl(Path path)
            throws IOException {
        _client.removeAcl(makeAbsolute(path));
    }

    /**
     * Fully replaces ACL of files and directories, discarding all existing
     * entries.
     *
     * @param path Path to modify
     * @param aclSpec List describing modifications, which must include entries
     *   for user, group, and others for compatibility with permission bits.
     * @throws IOException if an ACL could not be modified
     */
    public void setAcl(Path path, List<AclEntry> aclSpec) throws IOException {
        // The whole replacement goes out as one request. Entry validation is left to the receiving
        // side.
        _client.setAcl(makeAbsolute(path), AclEntry.aclSpecToString(aclSpec));
    }

    /**
     * Gets the ACL of a file or directory.
     *
     * @param path Path to get
     * @return AclStatus describing the ACL of the file or directory
     * @throws IOException if an ACL could not be read
     */
    public AclStatus getAclStatus(Path path) throws IOException {
        return _client.getAclStatus(makeAbsolute(path));
    }

    /**
     * Set an xattr of a file or directory.
     * The name must be prefixed with the namespace followed by ".". For example,
     * "user.attr".
     *
     * @param path
     *          Path to modify
     * @param name
     *          xattr name.
     * @param value
     *          xattr value.
     * @param flag
     *          xattr set flag
     * @throws IOException
     */
    public void setXAttr(Path path, String name, byte[] value,
                         EnumSet<XAttrSetFlag> flag) throws IOException {
        // The flag set is passed unchanged. The client reduces it to create/replace booleans.
        _client.setXAttr(makeAbsolute(path), name, value, flag);
    }

    /**
     * Get an xattr for a file or directory.
     * The name must be prefixed with the namespace followed by ".". For example,
     * "user.attr".
     *
     * @param path Path to get extended attribute
     * @param name xattr name.
     * @return byte[] xattr value.
     * @throws IOException
     */
    public byte[] getXAttr(Path path, String name) throws IOException {
        return _client.getXAttr(makeAbsolute(path), name);
    }


    /**
     * Get all of the xattrs name/value pairs for a file or directory.
     *
     * @param path Path to get extended attributes
     * @return Map<String, byte[]> describing the XAttrs of the file or directory
     * @throws IOException
     */
    public Map<String, byte[]> getXAttrs(Path path) throws IOException {
        // This overload has no name list. The client sends an empty list in its place.
        return _client.getXAttrs(makeAbsolute(path));
    }

    /**
     * Get the xattrs name/value pairs with the given names for a file or
     * directory.
     *
     * @param path Path to get extended attributes
     * @param names XAttr names.
     * @return Map<String, byte[]> describing the XAttrs of the file or directory
     * @throws IOException
     */
    public Map<String, byte[]> getXAttrs(Path path, List<String> names)
            throws IOException {
        // An empty names list produces the same request as getXAttrs(path).
        return _client.getXAttrs(makeAbsolute(path), names);
    }

    /**
     * Get all of the xattr names for a file or directory.
     *
     * @param path Path to get extended attributes
     * @return List<String> of the XAttr names of the file or directory
     * @throws IOException
     */
    public List<String> listXAttrs(Path path)
            throws IOException {
        return _client.listXAttrs(makeAbsolute(path));
    }

    /**
     * Remove an xattr of a file or directory.
     * The name must be prefixed with the namespace followed by ".". For example,
     * "user.attr".
     *
     * @param path Path to remove extended attribute
     * @param name xattr name
     * @throws IOException
     */
    public void removeXAttr(Path path, String name) throws IOException {
        _client.removeXAttr(makeAbsolute(path), name);
    }

}
