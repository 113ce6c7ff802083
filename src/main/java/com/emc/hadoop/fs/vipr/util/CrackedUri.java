package com.emc.hadoop.fs.vipr.util;

import com.emc.vipr.hdfs.util.Collection;
import com.emc.vipr.hdfs.util.Validate;

import java.net.URI;

/**
 * Helper class that understands ViPR URIs to simplify URI handling. Note that
 * ViPR URIs can have extended installation information in the hostname.
 */
public final class CrackedUri {
    private final String _installation;
    private final String _namespace;
    private final String _bucket;
    private final String _path;
    private final URI _root;

    public CrackedUri(URI uri, Collection.Sequence<String> installations) {
        Validate.isNotNull(uri, "uri");
        Validate.isNotNull(installations, "installations");

        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        int port = uri.getPort();
        _installation = findInstallation(host, installations);
        // True only when the host ends with a known installation and has labels in front of it.
        // The comparison ignores case.
        boolean hasExtendedInstallationInformation = ((_installation != null) && (!host.equalsIgnoreCase(_installation)));

        if (hasExtendedInstallationInformation) {
            // The prefix keeps its trailing dot, and split drops the trailing empty string. With
            // installation "site", host "b.ns.site" gives prefix "b.ns." and parts ["b","ns"].
            String prefix = host.substring(0, host.length() - _installation.length());
            String[] parts = prefix.split("\\.");
            // A single label is the namespace only. There is no bucket, so root stays null.
            if ((parts.length == 1) && (!parts[0].isEmpty())) {
                _bucket = null;
                _namespace = parts[0];
                _root = null;
            } else if ((parts.length == 2) && (!parts[0].isEmpty()) && (!parts[1].isEmpty())) {
                _bucket = parts[0];
                _namespace = parts[1];
                String schemeAndAuthority = constructSchemeAndAuthority(scheme, _bucket, _namespace, _installation, port);
                _root = URI.create(schemeAndAuthority);
            } else {
                // Three or more labels, or an empty label as in "a..site", cannot be mapped to
                // bucket and namespace.
                throw new RuntimeException("Invalid extended installation, uri='" + uri + "', installation='" + _installation + "'");
            }

            // Namespace and bucket came from the host, so the whole path names the resource.
            _path = path;
        } else {
            // Path form is /namespace/bucket/rest. For "/ns/bkt/dir/f", namespace is "ns" and
            // bucket is "bkt".
            _namespace = pickPart(path, 0);
            _bucket = pickPart(path, 1);
            // Each child() call drops one leading segment: "/ns/bkt/dir/f" becomes "/bkt/dir/f",
            // then "/dir/f". "/ns/bkt" ends as "/", and an empty path stays empty.
            _path = child(child(uri.getPath()));
            // Root is built only when all four parts are present; otherwise it is null.
            boolean isFullyQualified = (scheme != null) && (host != null) && (_namespace != null) && (_bucket != null);
            // URI.getPort() returns -1 when no port is given, so the port is left out of the root.
            if (port > 0) {
                _root = isFullyQualified ? URI.create(String.format("%s://%s:%d/%s/%s", scheme, host, port, _namespace, _bucket)) : null;
            } else {
                _root = isFullyQualified ? URI.create(String.format("%s://%s/%s/%s", scheme, host, _namespace, _bucket)) : null;
            }
        }
    }

    /**
     * Gets the namespace component of the cracked URI.
     */
    public final String namespace() {
        return _namespace;
    }

    /**
     * Gets the bucket component of the cracked URI.
     */
    public final String bucket() {
        return _bucket;
    }

    /**
     * Gets the "path" portion of the cracked URI which represents the resource
     * being accessed. For normal URIs, this is the path after the namespace and
     * bucket parts. For URIs that have extended installation information, this
     * is just the path portion of the original URI.
     */
    public final String path() {
        return _path;
    }

    /**
     * Gets the root URI for the path. This includes the scheme, host, namespace,
     * and bucket parts of the URI.
     */
    public final URI root() {
        return _root;
    }

    /**
     * Normalizes the URI so that the bucket and namespace are in the hostname,
     * not the path. If a URI is already normalized, will return the root URI
     * with a trailing slash.
     *
     * @return normalized URI.
     */
    public final URI normalize() {
        // Without an installation the path-form root is returned as is. Without a root (no
        // namespace or no bucket) there is nothing to normalize, and null is returned.
        if (_installation == null || _root == null) {
            return _root;
        } else {
            // The host becomes bucket.namespace.installation and the path becomes "/".
            String schemeAndAuthority = constructSchemeAndAuthority(_root.getScheme(), _bucket, _namespace, _installation, _root.getPort());
            return URI.create(schemeAndAuthority);
        }
    }

    private final String constructSchemeAndAuthority(String scheme, String bucket, String namespace, String installation, int port) {
        if (port > 0) {
            return String.format("%s://%s.%s.%s:%d/", scheme, bucket, namespace, installation, port);
        } else {
            return String.format("%s://%s.%s.%s/", scheme, bucket, namespace, installation);
        }
    }

    /**
     * Matching is case-insensitive: the host is the installation or ends with a dot and the
     * installation. The first installation in sequence order that matches wins. The result is
     * returned in its listed casing.
     */
    private static final String findInstallation(String host, Collection.Sequence<String> installations) {
        // A null or empty host means no installation, and the caller falls back to the path form.
        if ((host == null) || (host.isEmpty())) {
            return null;
        }

        String key = host.toLowerCase();

        for (int i = 0; i < installations.length(); ++i) {
            String installation = installations.get(i);

            if (key.equals(installation.toLowerCase()) || key.endsWith("." + installation.toLowerCase())) {
                return installation;
            }
        }

        return null;
    }

    private static final String pickPart(String path, int index) {
        // A leading slash is added so split always yields an empty first element. Part N is then
        // at index N+1.
        String norm = path.startsWith("/") ? path : "/" + path;
        String[] parts = norm.split("/");

        // Returns null when the path has fewer than index+1 segments.
        if ((parts != null) && (index < parts.length - 1)) {
            return parts[index + 1];
        }

        return null;
    }

    /**
     * Drops the first path segment. A path with a single segment yields "/".
     */
    private static final String child(String path) {
        if ((path == null) || (path.isEmpty())) {
            return path;
        }

        // Skips a leading slash so the search finds the slash that ends the first segment.
        int offset = (path.startsWith("/")) ? 1 : 0;
        int next = path.indexOf("/", offset);

        if (next == -1) {
            return "/";
        } else {
            return path.substring(next);
        }
    }
}
