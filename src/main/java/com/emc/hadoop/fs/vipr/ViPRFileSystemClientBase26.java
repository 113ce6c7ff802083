package com.emc.hadoop.fs.vipr;

import com.emc.hadoop.fs.vipr.util.ExceptionHelper;
import com.emc.vipr.hdfs.proto.Protocol;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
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
 * Each operation validates the path, then builds one Protocol request carrying namespace, bucket,
 * the stripped path and _hdfsTrustedStatus, and sends it. Reads also check the reply type before
 * casting it.
 */
public class ViPRFileSystemClientBase26 extends ViPRFileSystemClientBase {
	private static final Logger _log = LoggerFactory
			.getLogger(ViPRFileSystemClientBase26.class);

    /**
     * Modifies ACL entries of files and directories.  This method can add new ACL
     * entries or modify the permissions on existing ACL entries.  All existing
     * ACL entries that are not specified in this call are retained without
     * changes.  (Modifications are merged into the current ACL.)
     *
     * @param path Path to modify
     * @param aclSpecString String aclSpecString for this call
     * @throws IOException if an ACL could not be modified
     */

	public final void modifyAclEntries(Path path, String aclSpecString) throws FileNotFoundException,
            IOException {
        validatePath(path);
        Protocol.Message request = new Protocol.ModifyAclEntriesRequestMessage(
                _namespace, _bucket, strip(path), aclSpecString, _hdfsTrustedStatus);
        sendRequest(request);
	}

    /**
     * Removes ACL entries from files and directories.  Other ACL entries are
     * retained.
     *
     * @param path Path to modify
     * @param aclSpecString String aclSpecString for this call
     * @throws IOException if an ACL could not be modified
     */

	public final void removeAclEntries(Path path, String aclSpecString) throws FileNotFoundException,
            IOException {
        validatePath(path);
        Protocol.Message request = new Protocol.RemoveAclEntriesRequestMessage(
                _namespace, _bucket, strip(path), aclSpecString, _hdfsTrustedStatus);
        sendRequest(request);
	}

	/**
     * Removes all default ACL entries from files and directories.
     *
     * @param path Path to modify
     * @throws IOException if an ACL could not be modified
     */
	public final void removeDefaultAcl(Path path) throws FileNotFoundException,
            IOException {
        validatePath(path);
        Protocol.Message request = new Protocol.RemoveDefaultAclRequestMessage(
                _namespace, _bucket, strip(path), _hdfsTrustedStatus);
        sendRequest(request);

    }

    /**
     * Removes all but the base ACL entries of files and directories.  The entries
     * for user, group, and others are retained for compatibility with permission
     * bits.
     *
     * @param path Path to modify
     * @throws IOException if an ACL could not be removed
     */
	public final void removeAcl(Path path) throws FileNotFoundException,
            IOException {
        validatePath(path);
        Protocol.Message request = new Protocol.RemoveAclRequestMessage(
                _namespace, _bucket, strip(path), _hdfsTrustedStatus);
        sendRequest(request);
	}

    /**
     * Fully replaces ACL of files and directories, discarding all existing
     * entries.
     *
     * @param path Path to modify
     * @param aclSpecString String aclSpecString for this call
     * @throws IOException if an ACL could not be modified
     */

	public final void setAcl(Path path, String aclSpecString) throws FileNotFoundException,
            IOException {
        validatePath(path);
        Protocol.Message request = new Protocol.SetAclRequestMessage(
                _namespace, _bucket, strip(path), aclSpecString, _hdfsTrustedStatus);
        sendRequest(request);
	}


    /**
     * Gets the ACL of a file or directory.
     *
     * @param path Path to get
     * @return AclStatus describing the ACL of the file or directory
     * @throws IOException if an ACL could not be read
     */

	public final AclStatus getAclStatus(Path path) throws FileNotFoundException, IOException {
        validatePath(path);
        Protocol.Message request = new Protocol.GetAclStatusRequestMessage(
                _namespace, _bucket, strip(path), _hdfsTrustedStatus);
        Protocol.ResponseMessage reply = sendRequest(request);

        // A reply of any other type goes to ExceptionHelper with the generic ERROR status. Its
        // contents are not inspected.
        if (! reply.isGetAclStatusResponseMessage()) {
            ExceptionHelper.throwException(Protocol.Status.ERROR);
        }

        Protocol.GetAclStatusResponseMessage response = reply.asGetAclStatusResponseMessage();
        // true means every entry in the returned spec must carry permissions, e.g. "user::rwx".
        List<AclEntry> entries = AclEntry.parseAclSpec(response.aclSpecString(), true);
        if (_log.isDebugEnabled()) {
            _log.debug("aclSpec: {}", response.aclSpecString());
            _log.debug("aclEntries: {}", entries);
        }
        // Owner, group, sticky bit and entries are set from the reply. No permission is set on the
        // builder.
        AclStatus.Builder builder = new AclStatus.Builder();
        builder.owner(response.owner());
        builder.group(response.group());
        builder.stickyBit(response.stickyBit());
        builder.addEntries(entries);

        return builder.build();
	}

	/**
     Set an xattr of a file or directory.
     The name must be prefixed with the namespace followed by ".". For example,
     "user.attr".

     * @param path Path to modify
     * @param name xattr name
     * @param value xattr value
     * @param flag xattr flags
     * @throws IOException if an xattr could not be set
	 */

	public final void setXAttr(Path path, String name, byte[] value,
                               EnumSet<XAttrSetFlag> flag)
            throws IOException {
        // Only CREATE and REPLACE reach the server, as two booleans. An empty set sends both as
        // false. The flag set must be non-null because it is read before validatePath.
        boolean create = flag.contains(XAttrSetFlag.CREATE);
        boolean replace = flag.contains(XAttrSetFlag.REPLACE);
        validatePath(path);
        Protocol.Message request = new Protocol.SetXAttrRequestMessage(
                _namespace, _bucket, strip(path), name, value, create, replace, _hdfsTrustedStatus);
        // The reply is not examined here.
        sendRequest(request);
	}

	/**
     Get an xattr for a file or directory.
     The name must be prefixed with the namespace followed by ".". For example,
     "user.attr".

     * @param path Path
     * @param name xattr name
     * @return byte[] xattr value.
     * @throws IOException if an xattr could not be read
     */

	public final byte[] getXAttr(Path path, String name) throws IOException {
        validatePath(path);
        Protocol.Message request = new Protocol.GetXAttrRequestMessage(
                _namespace, _bucket, strip(path), name, _hdfsTrustedStatus);
        if (_log.isDebugEnabled()) {
            _log.debug("ViPRFileSystemClientBase26: in getXAttr message to send out {}", request);
        }
        Protocol.ResponseMessage reply = sendRequest(request);
        if (_log.isDebugEnabled()) {
            _log.debug("ViPRFileSystemClientBase26: in getXAttr message got back {}", reply);
        }
        if (! reply.isGetXAttrResponseMessage()) {
            ExceptionHelper.throwException(Protocol.Status.ERROR);
        }

        Protocol.GetXAttrResponseMessage response = reply.asGetXAttrResponseMessage();
        if (_log.isDebugEnabled()) {
            _log.debug("ViPRFileSystemClientBase26: in getXAttr message response {}", response);
        }
        // The value is returned exactly as the response holds it.
        return response.attribute();
	}

	/**
     Get all of the xattr name/value pairs for a file or directory.

     * @param path Path to get xattrs
     * @return Map describing the XAttrs of the file or directory
     * @throws IOException if xattrs could not be read
     */

	public final Map<String, byte[]> getXAttrs(Path path) throws IOException {
        validatePath(path);
        // An empty name list is what asks for all attributes. The other overload sends the
        // caller's list unchanged.
        List<String> attributes = new ArrayList<String>();
        Protocol.Message request = new Protocol.GetXAttrsRequestMessage(
                _namespace, _bucket, strip(path), attributes, _hdfsTrustedStatus);
        if (_log.isDebugEnabled()) {
            _log.debug("ViPRFileSystemClientBase26: in getXAttrs message to send out {}", request);
        }
        Protocol.ResponseMessage reply = sendRequest(request);
        if (_log.isDebugEnabled()) {
            _log.debug("ViPRFileSystemClientBase26: in getXAttrs message got back {}", reply);
        }

        if (! reply.isGetXAttrsResponseMessage()) {
            ExceptionHelper.throwException(Protocol.Status.ERROR);
        }

        Protocol.GetXAttrsResponseMessage response = reply.asGetXAttrsResponseMessage();
        if (_log.isDebugEnabled()) {
            _log.debug("ViPRFileSystemClientBase26: in getXAttr message response {}", response);
        }
        return response.attributes();
	}

	/**
     Get the xattr name/value pairs with the given names for a file or directory.

     * @param path Path to get xattrs
     * @param names List of XAttr names
     * @return Map describing the XAttrs of the file or directory
     * @throws IOException if xattrs could not be read
     */

	public final Map<String, byte[]> getXAttrs(Path path, List<String> names)
            throws IOException {
        validatePath(path);
        Protocol.Message request = new Protocol.GetXAttrsRequestMessage(
                _namespace, _bucket, strip(path), names, _hdfsTrustedStatus);
        if (_log.isDebugEnabled()) {
            _log.debug("ViPRFileSystemClientBase26: in getXAttrs message to send out {}", request);
        }
        Protocol.ResponseMessage reply = sendRequest(request);
        // The reply type is checked before the reply is logged, unlike the all-attributes
        // overload.
        if (! reply.isGetXAttrsResponseMessage()) {
            ExceptionHelper.throwException(Protocol.Status.ERROR);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("ViPRFileSystemClientBase26: in getXAttrs message got back {}", reply);
        }
        Protocol.GetXAttrsResponseMessage response = reply.asGetXAttrsResponseMessage();
        if (_log.isDebugEnabled()) {
            _log.debug("ViPRFileSystemClientBase26: in getXAttr message response {}", response);
        }
        return response.attributes();
	}

	/**
     Get all of the xattr names for a file or directory.

     * @param path Path to get xattr names
     * @return List describing the XAttr names of the file or directory
     * @throws IOException if xattr names could not be read
     */

	public final List<String> listXAttrs(Path path)
            throws IOException {
        validatePath(path);
        Protocol.Message request = new Protocol.ListXAttrsRequestMessage(
                _namespace, _bucket, strip(path), _hdfsTrustedStatus);
        Protocol.ResponseMessage reply = sendRequest(request);

        if (! reply.isListXAttrsResponseMessage()) {
            ExceptionHelper.throwException(Protocol.Status.ERROR);
        }

        Protocol.ListXAttrsResponseMessage response = reply.asListXAttrsResponseMessage();
        return response.attributes();
	}

	/**
     Remove an xattr of a file or directory.
     The name must be prefixed with the namespace followed by ".". For example,
     "user.attr".

     * @param path Path
     * @param name xattr name
     * @throws IOException if the xattr could not be removed
     */

	public final void removeXAttr(Path path, String name) throws IOException {
        validatePath(path);
        Protocol.Message request = new Protocol.RemoveXAttrRequestMessage(
                _namespace, _bucket, strip(path), name, _hdfsTrustedStatus);
        // The reply is not examined here.
        sendRequest(request);
	}

}
