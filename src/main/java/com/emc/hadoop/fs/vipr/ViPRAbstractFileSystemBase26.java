/*
 * Adds ACL and extended-attribute operations to the base adapter. Each one resolves its path with
 * the inherited makeAbsolute and forwards it to the shared _client. ACL specifications reach the
 * client as text built by AclEntry.aclSpecToString, not as entry lists. The constructors only
 * forward to the base class, and the five-argument one logs an extra line.
 */
package com.emc.hadoop.fs.vipr;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.XAttrSetFlag;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the protocol implementation for the {@link org.apache.hadoop.fs.FileSystem} layer.
 */
public class ViPRAbstractFileSystemBase26 extends ViPRAbstractFileSystemBase {

    private static final Logger _log = LoggerFactory.getLogger(ViPRAbstractFileSystemBase26.class);

    public ViPRAbstractFileSystemBase26(final URI theUri,Configuration conf) throws IOException, URISyntaxException, IllegalAccessException {
        super(theUri,conf);
    }

    public ViPRAbstractFileSystemBase26(final URI uri, final String supportedScheme, final boolean authorityNeeded,
            final int defaultPort, final Configuration conf) throws URISyntaxException, IOException {
        super(uri, supportedScheme, authorityNeeded, defaultPort,conf);
        // Runs after the base constructor has already logged, so this path writes the same line
        // once from each class.
        _log.info("Initialized ViPRFS  for {}", uri);
    }

    @Override
    public void modifyAclEntries(final Path path, final List<AclEntry> aclSpec) throws IOException {
        // aclSpecToString joins the entries with commas, so the entries user:etl:rwx and
        // group::r-x become the string "user:etl:rwx,group::r-x".
        _client.modifyAclEntries(makeAbsolute(path), AclEntry.aclSpecToString(aclSpec));
    }

    @Override
    public void removeAclEntries(final Path path, final List<AclEntry> aclSpec) throws IOException {
        // Uses the same comma-joined text form as modifyAclEntries.
        _client.removeAclEntries(makeAbsolute(path), AclEntry.aclSpecToString(aclSpec));
    }

    @Override
    public void removeDefaultAcl(final Path path) throws IOException {
        _client.removeDefaultAcl(makeAbsolute(path));
    }

    @Override
    public void removeAcl(final Path path) throws IOException {
        _client.removeAcl(makeAbsolute(path));
    }

    @Override
    public void setAcl(final Path path, final List<AclEntry> aclSpec) throws IOException {
        _client.setAcl(makeAbsolute(path), AclEntry.aclSpecToString(aclSpec));
    }

    @Override
    public AclStatus getAclStatus(final Path path) throws IOException {
        // Unlike the setters, this returns the client's AclStatus directly, with no conversion.
        return _client.getAclStatus(makeAbsolute(path));
    }

    @Override
    public void setXAttr(Path path, String name, byte[] value,
            EnumSet<XAttrSetFlag> flag) throws IOException {
        // The flag set is forwarded unchanged; this layer checks neither the name nor whether the
        // attribute already exists.
        _client.setXAttr(makeAbsolute(path), name, value, flag);
    }

    @Override
    public byte[] getXAttr(Path path, String name) throws IOException {
        return _client.getXAttr(makeAbsolute(path), name);
    }

    @Override
    public Map<String, byte[]> getXAttrs(Path path) throws IOException {
        return _client.getXAttrs(makeAbsolute(path));
    }

    @Override
    public Map<String, byte[]> getXAttrs(Path path, List<String> names)
            throws IOException {
        // Only the listed names are requested, whereas the one-argument form above asks for all
        // attributes.
        return _client.getXAttrs(makeAbsolute(path), names);
    }

    @Override
    public List<String> listXAttrs(Path path) throws IOException {
        return _client.listXAttrs(makeAbsolute(path));
    }

    @Override
    public void removeXAttr(Path path, String name) throws IOException {
        _client.removeXAttr(makeAbsolute(path), name);
    }
}
