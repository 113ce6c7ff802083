package com.emc.hadoop.net.vipr;

import com.emc.hadoop.fs.vipr.ConfigurationException;
import com.emc.hadoop.fs.vipr.auth.IdentityTranslator;
import com.emc.hadoop.fs.vipr.util.ViPRFileSystemUtility;
import com.emc.vipr.hdfs.proto.Protocol;
import com.emc.vipr.hdfs.util.Collection;
import com.emc.vipr.hdfs.util.FileHelper;
import com.emc.vipr.hdfs.util.NetworkingHelper;
import com.emc.vipr.hdfs.util.Validate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder of per-installation host caches; all mutable state is shared across callers
 * and guarded by _lock.
 */
public final class InstallationHandler {    
    /**
     * This class represents a single cache entry for a vipr installation,
     * together with persistent and volatile bookkeeping for that entry.
     * The bookkeeping involves book-keeping that relates to the cache
     * but is specific to a single entry
     */
    private static final class CacheEntry {

        public enum Resolution { 
            /**
             * Cycles between the data nodes obtained from the server list
             */
            DYNAMIC, 
            
            /**
             * Cycles between all data nodes configured explicitly
             */
            FIXED 
        };

        /**
         * Create a new entry based upon existing set of nodes, given ttl and resolution
         *
         * @param hosts Valid list of hosts -- must be non-null and non-empty
         * @param ttl_ms Time to live, in ms, of entry
         * @param resolution Method used to resolve which server to direct requests to
         */
        private CacheEntry(Collection.Sequence<Protocol.Node> hosts, long ttl_ms, Resolution resolution) {
            Validate.isNotNullOrEmpty(hosts, "hosts");
            Validate.isNotNegative(ttl_ms, "ttl_ms");
            Validate.isNotNull(resolution, "resolution");

            this._hosts = hosts;
            // Both start as the same sequence; only _hosts is later replaced by a server list,
            // while _configuredHosts never changes.
            this._configuredHosts = hosts;

            // spread requests as random as possible to avoid overloading any particular data node.
            Random random = new Random();
            // The validation above guarantees a positive length, which nextInt requires.
            this._index = random.nextInt(_hosts.length());

            this._ttl_ms = ttl_ms;

            // spread requests at various intervals: the first expiration falls
            // between ttl_ms * (1 - _EXPIRATION_RANDOM_FACTOR) and ttl_ms
            double relativeExpiration = (1.0 - _EXPIRATION_RANDOM_FACTOR) + (random.nextDouble() * _EXPIRATION_RANDOM_FACTOR);
            this._expired_ms = Time.now() + (long)(relativeExpiration * (ttl_ms));
            this._resolution = resolution;
        }
        
        private final boolean isExpired() {
            // Expired only once the current time is strictly later than _expired_ms.
            return Time.now() > this._expired_ms;
        }

        private long ttl_ms() { 
        	return this._ttl_ms; 
        }

        private final void updateExpiration() {
            this._expired_ms = Time.now() + this._ttl_ms;
        }

        private final Collection.Sequence<Protocol.Node> hosts() { 
        	return _hosts; 
        }
        
        private final Collection.Sequence<Protocol.Node> configuredHosts() { 
        	return _configuredHosts; 
        }
        
        private final void setNodes(Collection.Sequence<Protocol.Node> hosts) {
            _hosts = hosts;
        }

        private final Resolution resolution() { 
        	return _resolution; 
        }
        
        private final int getIndex() { 
        	return _index; 
        }
        
        private final void setIndex(int index) { 
        	this._index = index; 
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getName());
            sb.append("[expired=").append(_expired_ms);
            sb.append(",index=").append(_index);
            sb.append(",hosts=").append(this._hosts);
            sb.append(",configuredHosts=").append(this._configuredHosts);
            sb.append(",resolution=").append(this._resolution);
            sb.append("]");
            return sb.toString();
        }
        
        
        /**
         * expiration time, in ms
         */
        private long _expired_ms;

        /**
         * index into hosts() -- used to cycle over list of hosts
         */
        private int _index;

        /**
         * hosts in this entry -- may or may not be the same as confiuredHostst
         */
        private Collection.Sequence<Protocol.Node> _hosts;

        /**
         * Resolution scheme (or cycling scheme) for resolving the host to a data node from the logical name
         */
        private final Resolution _resolution;

        /**
         * hosts as configured when this cache entry was created -- may or may not be the same as hosts() 
         */
        private final Collection.Sequence<Protocol.Node> _configuredHosts;

        /**
         * time to live for this entry -- used to signal to refresh list 
         */
        private final long _ttl_ms;   
    }
    
	public static Protocol.Node nextHeadForRequest(Configuration conf, String installation) throws IOException {
		Validate.isNotNull(conf, "conf");
		Validate.isNotNullOrEmpty(installation, "group");

        // All static state is guarded by _lock; the NoLock and private helpers expect the caller
        // to hold it.
        synchronized (_lock) {
            ensureInitializedNoLock(conf, installation);
            CacheEntry entry = _cache.get(installation);
            if (entry == null) {
                // An entry is absent when the installation has no hosts key, since loading skips
                // such installations.
                throw new RuntimeException("Installation '" + installation + "' is not a valid installation provided in " + INSTALLATIONS_KEY);
            }
            CacheEntry.Resolution resolution = entry.resolution();
            if (resolution == CacheEntry.Resolution.DYNAMIC) {
                try {
                    updateCacheIfNecessary(conf, entry, installation);
                } catch (Throwable th) {
                    _log.error("Error: Not able to update cache with server list", th);
                    // Callers receive null, not an exception, when a dynamic refresh fails.
                    return null;
                }
            }

            // Looked up again because the refresh above may have replaced the entry in _cache with
            // one rebuilt from the configuration.
            CacheEntry updatedEntry = _cache.get(installation);
            if(updatedEntry == null) {
                throw new IllegalArgumentException("Installation " + installation + " is not found in "
                        + INSTALLATIONS_KEY);
            }
            return nextNode(updatedEntry);
        }

	}

    public static Collection.Sequence<Protocol.Node> getInstallation(Configuration conf, String ip) throws IOException {
        synchronized (_lock) {

            // With null, each installation listed in INSTALLATIONS_KEY and not yet cached is built
            // from the configuration; cached entries are kept. Loading all installations reads
            // neither cache files nor server lists.
            ensureInitializedNoLock(conf, null);

            Collection.Sequence<Protocol.Node> nodesInCache = lookupIpInCache(conf,ip);
            if (nodesInCache != null) {
                return nodesInCache;
            }

            // First lookup failed, so help it happen by updating
            // anything that looks like configured but out of date
            // and then we'll look things up again
            Iterator<Map.Entry<String, CacheEntry>> updatedItr = _cache.entrySet().iterator();
            while (updatedItr.hasNext()) {
                Map.Entry<String, CacheEntry> next = updatedItr.next();
                String installation = next.getKey();
                CacheEntry entry = next.getValue();
                try {
                    // The refresh may put a new entry under the same key; that only replaces a
                    // value, so the iterator stays valid.
                    updateCacheIfNecessary(conf, entry, installation);
                } catch (Throwable th) {
                    _log.warn("Unable to asynchronously obtain new server list", th);
                }
            }

            return lookupIpInCache(conf,ip);
        }
    }

    public final static boolean isInstallation(Configuration conf, String candidate) {
        synchronized (_lock) {
            // An unset INSTALLATIONS_KEY names no installations.
            for (String install: conf.getStrings(INSTALLATIONS_KEY, new String[0])) {
                if (install.equals(candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final static Collection.Sequence<String> installations(Configuration conf) {
        synchronized (_lock) {
            ArrayList<String> allInstalls = new ArrayList<String>();
            // As in isInstallation, an unset INSTALLATIONS_KEY names no installations.
            for (String install: conf.getStrings(INSTALLATIONS_KEY, new String[0])) {
                allInstalls.add(install);
            }
            return new Collection.ArraySequence<String>(allInstalls);
        }
    }

    private final static Protocol.Node nextNode(CacheEntry entry) {
        CacheEntry.Resolution resolution = entry.resolution();
        switch(resolution) {
            case DYNAMIC:
                Collection.Sequence<Protocol.Node> hosts = entry.hosts();
                // The index is advanced before use, so the first node returned is the one after
                // the random start. Taking it modulo the current length keeps it in range after
                // the hosts are replaced by a shorter list; an empty list makes the modulo throw
                // ArithmeticException.
                int index = (entry.getIndex() + 1) % hosts.length();
                entry.setIndex(index);
                return hosts.get(index);

            case FIXED:
                Collection.Sequence<Protocol.Node> configuredHosts = entry.configuredHosts();
                // FIXED shares the same index field but always cycles over the configured hosts.
                index = (entry.getIndex() + 1) % configuredHosts.length();
                entry.setIndex(index);
                return configuredHosts.get(index);

            default: throw new RuntimeException("Internal error - Resolution parameter set to illegal value");
        }
    }

    private static boolean containsHostOrIp(CacheEntry entry, String ip) {
        CacheEntry.Resolution resolution = entry.resolution();
        int index;
        Collection.Sequence<Protocol.Node> nodes;
        if (resolution == CacheEntry.Resolution.FIXED) {
            nodes = entry.configuredHosts();
        } else {
            nodes = entry.hosts();
        }

        for (index = 0; index < nodes.length(); index++) {
            // The ip is compared exactly, the hostname without regard to case.
            if (nodes.get(index).ip().equals(ip) || nodes.get(index).hostname().equalsIgnoreCase(ip)) {
                return true;
            }
        }

        return false;
    }

    private static Collection.Sequence<Protocol.Node> lookupIpInCache(Configuration conf, String ip) {
        Iterator<Map.Entry<String, CacheEntry>> itr = _cache.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, CacheEntry> next = itr.next();
            String installation = next.getKey();
            CacheEntry entry = next.getValue();
            if (containsHostOrIp(entry,ip)) {
                try {
                    // If this reloads the installation from the configuration, the put only
                    // replaces the value of a key already in the map, which HashMap does not count
                    // as a structural change, so this iteration goes on; next.getValue() then
                    // returns the replacement entry rather than entry.
                    updateCacheIfNecessary(conf, entry, installation);
                } catch (IOException e) {
                    _log.warn("Unable to update server list for installation {}", installation);
                    // but still return the cached node
                    return next.getValue().hosts();
                }
                
                return next.getValue().hosts();
            }
        }
        return null;
    }

    /**
     * Ensure entries for concatenated list of vipr parameters is initialzed 
     * (one or more, separated by commas (",") in conf field {@link #INSTALLATIONS_KEY}).
     * @param conf Configuration from which to obtain installations
     * @param installation -- if installation is not null, then ensures that the cache
     * for the given installation is loaded;  otherwise, loads all installations
     * @throws IOException On error
     */
    
    private final static void ensureInitializedNoLock(Configuration conf, String installation) throws IOException {
        //
        // Cache check -- bypass long and non-specific initialization if given
        // specific entry that is already available in cache
        //
        if (installation != null && _cache.containsKey(installation)) {
            return;
        }

        //
        // Step 1: Ensure directory for temp files is available
        //
        if (_tmpdir == null) {
            String currentUser = IdentityTranslator.getLocalUser();
            // The regex matches the literal "$USER"; with the default and user hdfs this gives
            // "/tmp/hdfs/vipr/cache/installations/". Set once per JVM, so later changes to
            // CACHE_DIRECTORY_KEY have no effect.
            _tmpdir = conf.get(CACHE_DIRECTORY_KEY, DEFAULT_CACHE_DIRECTORY).replaceAll("\\$USER", currentUser);
            // Failure is only logged; persist then fails at createTempFile and logs again.
            if (!FileHelper.exists(_tmpdir) && !FileHelper.mkdirs(_tmpdir)) {
                _log.warn("Unable to create directory for storing cache of ViPR Data Nodes: {}", _tmpdir);
            }
            // Server lists in a directory that another user owns or may write to are not trusted;
            // a private directory takes its place.
            if (FileHelper.exists(_tmpdir) && !isPrivate(_tmpdir, currentUser)) {
                _log.warn("Cache directory {} is open to other users; using a private one", _tmpdir);
                _tmpdir = Files.createTempDirectory("vipr-installations").toString();
            }
        }
        
        //
        // Step 2: Load installations
        //

        loadInstallationFromConfiguration(conf, installation);
    }

    /**
     * Returns true if the directory, and each directory above it up to one that root owns, belongs
     * to the user and is writable by no one else.
     */
    private final static boolean isPrivate(String directory, String user) throws IOException {
        Path cache = Paths.get(directory).toAbsolutePath();
        for (Path dir = cache; dir != null; dir = dir.getParent()) {
            String owner = Files.getOwner(dir).getName();
            if (dir != cache && owner.equals("root")) {
                return true;
            }
            Set<PosixFilePermission> mode = Files.getPosixFilePermissions(dir);
            if (!owner.equals(user) || mode.contains(PosixFilePermission.GROUP_WRITE) || mode.contains(PosixFilePermission.OTHERS_WRITE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if File file exists and was last modified more than
     * <code>ttl_ms</code> before the current time
     */
    private final static boolean expired(File file, long ttl_ms) {
        // A missing file never counts as expired. With ttl 3,600,000 ms, a file modified 3,600,001
        // ms ago is expired; one modified exactly 3,600,000 ms ago is not.
        return file.exists() &&  ((ttl_ms + file.lastModified()) < Time.now());
    }

    /**
     * Updates Cache entry <code>entry</code> with data from
     * persisted serverlist request. 
     */
    private final static void updateCacheEntryFromCacheFile(File file, CacheEntry entry) {
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            try {
                ArrayList<Protocol.Node> nodes = new ArrayList<Protocol.Node>();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("#")) {
                        continue;
                    }
                    if (line.startsWith("head=")) {
                        // parse ip, hostname and port
                        String value = line.substring("head=".length());
                        // Lines have the form "head=ip:hostname:port", as written by persist. The
                        // limit of 3 leaves any further ':' in the port field, where parseInt then
                        // throws NumberFormatException; fewer than three fields throw
                        // ArrayIndexOutOfBoundsException. Neither is caught in this method.
                        String[] info = value.split(DELIMITER, 3);
                        String ip = info[0];
                        String hostname = info[1];
                        int port = Integer.parseInt(info[2]);
                        nodes.add(new Protocol.Node(ip, hostname, port));
                        continue;
                    }

                    _log.info("Unrecognized line in file {}: {}", file.getAbsoluteFile(), line);
                    continue;
                }
                // Set even when no head lines were read, which leaves an empty host list.
                entry.setNodes(new Collection.ArraySequence<Protocol.Node>(nodes));
                entry.updateExpiration();
            } catch (IOException e) {
                _log.error("Failed to read file " + file.getAbsoluteFile(), e);
                return;
            } finally {
                try {
                    reader.close();
                } catch (IOException ignore) {
                    _log.error("Could not close reader for file " + file.getAbsoluteFile(), ignore);
                }
            }
        } catch(FileNotFoundException e) {
            // Raised when the file vanished before it could be opened; the entry and its
            // expiration stay unchanged.
            _log.warn("Cache file " + file.getAbsoluteFile() + " no longer exists - unable to load the cache for this installation");
        }
    }

    /**
     * Refreshes <code>entry</code> from a server list request and, on success with
     * one of the entry's hosts, persists it in the node cache directory.
     * @param entry Entry to be refreshed
     * @param installation Group whose location is being updated
     */
    private final static void updateCacheEntryFromServerList(final CacheEntry entry, final String installation, final Configuration conf) throws IOException {
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                try {
                    //
                    // First, try using hosts cached in entry, in order
                    //
                    for (int i = 0; i < MAX_SERVERLIST_REQUEST_ATTEMPTS; i++) {
                        // Advances the entry's index, so each attempt tries the next host; with
                        // fewer than five hosts some are tried more than once.
                        Protocol.Node info = nextNode(entry);
                        try {
                            // This returns normally when the reply is not a server list; the entry
                            // then keeps its hosts and the loop still persists them.
                            updateCacheEntryFromServerList(entry, info.ip(), info.port(), conf);
                            persist(entry, installation);
                            return;
                        } catch (IOException e) {
                            _log.warn("Failed to refresh server list from host {}", info);
                            continue;
                        }
                    }

                    //
                    // Second, randomly selects value nodes from the (non-updated) config file directly
                    //
                    Collection.Sequence<Protocol.Node> nodes = entry.configuredHosts();
                    int index = (new Random()).nextInt(nodes.length());
                    Protocol.Node node = nodes.get(index);
                    try {
                        // Unlike the loop above, a list obtained from this configured host is not
                        // persisted.
                        updateCacheEntryFromServerList(entry, node.ip(), node.port(), conf);
                        return;
                    } catch (IOException e) {
                        _log.error("Unable to communicate with any host to update server list", e);
                        return;
                    }
                } catch (Throwable th) {
                    _log.error("Unable to asynchronously obtain new server list", th);
                }
            }
        };
        try{
            // run() executes on the calling thread, so the refresh finishes before this returns
            // and runs under the caller's lock. Every failure inside run() is logged and swallowed
            // there, so failing to reach any host does not throw from this method.
            refresh.run();
        } catch(Throwable t) {
            throw new IOException("Error: Could not update cache with server list");
        }

    	
    }

    /**
     * Sets the nodes of {@code entry} from the server list returned by the given host,
     * but does not persist them. 
     */
    private final static void updateCacheEntryFromServerList(CacheEntry entry, String host, int port, Configuration conf) throws IOException {
        ClientConnection conn = new ClientConnection();
        conn.setConfiguration(conf);
        Protocol.Message reqMessage = new Protocol.ServerListRequestMessage(
                ViPRFileSystemUtility.getHdfsTrustedUserStatus(conf));

        ClientConnection.DataConnection reply = conn.sendMessage(reqMessage, host, port);
        Protocol.Message message = reply.getReply();
        if (message.isServerListResponseMessage()) {
            // Replace the entry's nodes with the returned server list and reset its expiration
            Protocol.ServerListResponseMessage serverList = message.asServerListResponseMessage();
            Collection.Sequence<Protocol.Node> nodes = serverList.serverList();
            entry.setNodes(nodes);
            entry.updateExpiration();
        }
    }


    /**
     * Persists <code>entry</code> in the node cache directory.
     * @param entry other entry from which the values can be persisted
     * @param installation Group whose location is being updated
     */
    private final static void persist(CacheEntry entry, String installation) {
        Validate.isNotNull(entry, "entry");
        Validate.isNotNull(installation, "installation");

        File temp;
        try {
            // Written to a temporary file in the same directory and then renamed, so the cache
            // file is never read half-written. Whether renameTo replaces an existing file depends
            // on the platform; on failure the previous cache file stays.
            temp = File.createTempFile("vipr", null, new File(_tmpdir));
            Collection.Sequence<Protocol.Node> hosts = entry.hosts();
            PrintWriter writer;

            try {
                writer = new PrintWriter(temp);
                try {
                    for (int i = 0; i < hosts.length(); i++) {
                        // persist ip, hostname and port
                        Protocol.Node node = hosts.get(i);
                        // Must stay in step with the parser in updateCacheEntryFromCacheFile.
                        writer.format("head=%s%s%s%s%d\n",
                                node.ip(),
                                DELIMITER,
                                node.hostname(),
                                DELIMITER,
                                node.port());
                    }
                } finally {
                    writer.close();
                }
                File dest = getCacheFile(installation);
                if (!temp.renameTo(dest)) {
                    _log.warn("Unable to rename installation cache file: {} -> {}", temp.getAbsoluteFile(), dest.getAbsoluteFile());
                    return;
                }
            } catch (FileNotFoundException e) {
                // random files should always be able to be written to; log msg
				_log.warn("Unable to persist server cache for installation {} to file {}",
						installation,
						temp.getAbsolutePath());
                return;
            }
        } catch (IOException e) {
            _log.warn("Unable to create temporary file for persisting cache for installation {}", installation);
            return;
        }
    }

    /**
     * Updates cache for a given entry: reloads it from the configuration if that has changed,
     * otherwise, once the entry has expired, from the cache folder if up to date, or,
     * failing that, from the remote server.
     * @param conf Configuration to be used
     * @param entry Entry to be updated
     * @param installation Installation for entry
     * @throws IOException On error
     */
    private static void updateCacheIfNecessary(Configuration conf, CacheEntry entry, String installation) throws IOException {
        File cache = getCacheFile(installation);
        // A configuration change wins even over an unexpired entry. A missing cache file counts as
        // a change, and FIXED installations never write one, so for them this branch rebuilds the
        // entry on every call.
        if (hasConfigurationChanged(conf, cache)) {
            if (_log.isDebugEnabled()) {
                _log.debug("Updating cache for installation {} from {}", installation, CORE_SITE);
            }
            loadInstallationFromConfiguration(conf,installation);
            return;
        }

        boolean cacheFileExpired = expired(cache, entry.ttl_ms());

        // The entry's own expiry gates any refresh; the age of the cache file only picks the
        // source.
        if (!entry.isExpired()) {
            // cache entry is not yet expired
            return;
        }

        if (!cacheFileExpired) {
            if (_log.isDebugEnabled()) {
                _log.debug("Updating cache for installation {} from {}", installation, getCacheFile(installation).getAbsolutePath());
            }
            updateCacheEntryFromCacheFile(cache, entry);
        } else {
            if (_log.isDebugEnabled()) {
                _log.debug("Updating cache for installation {} from {}", installation, "SERVERLISTREQUEST");
            }
            try {
                updateCacheEntryFromServerList(entry, installation, conf);
            } catch (Throwable th) {
                _log.error("Unable to update cache entry from server list", th);
                throw new IOException(th);
            }
        }
    }

    /**
     * Loads relevant information from configuration.  This includes:
     *    1) List of installation names upon which this Data Node serves
     *    2) To each data node: ordered list of hosts by which the data node can be contacted
     *    3) Resolution scheme and time-to-live of each installation

     * @param conf Configuration
     * @param installationToLoad The installation to be loaded -- or null if all installations should be loaded
     * @throws IOException on error
     */
    private final static void loadInstallationFromConfiguration(Configuration conf, String installationToLoad) throws IOException {
        
    	// A single named installation is loaded even when it is not listed in INSTALLATIONS_KEY,
    	// as long as its hosts key is set.
    	String[] installs = installationToLoad == null ? conf.getStrings(INSTALLATIONS_KEY) : new String[] { installationToLoad };
        if (installs == null) {
            return;  // nothing to do
        }

        // Only load installations in list
        for (String installation: installs) {
            if (installationToLoad == null && _cache.containsKey(installation)) {
                continue;  // keep the cached entry
            }

            //
            // Load host list -- ordered list of host[:port] entries,
            // with host and port separated by ":"
            //
            String key = String.format(INSTALLATION_HOSTS_KEY, installation);
            String[] hosts = conf.getStrings(key);
            if (hosts != null) {
                ArrayList<Protocol.Node> nodes = new ArrayList<Protocol.Node>();
                for (int i = 0; i < hosts.length; i++) {
                    String[] parts = hosts[i].split(":");
                    if (parts.length > 2) {
                        throw new ConfigurationException("Error parsing host:ip for configuration parameter " + key);
                    }

                    int port = (parts.length == 2) ? Integer.parseInt(parts[1]) : ClientConnection.VIPRFS_DEFAULT_PORT;
                    // Only one of ip or hostname is given; the other is looked up from it.
                    boolean isIP = NetworkingHelper.validIP(parts[0]);
                    String ip = isIP ? parts[0]
                                     : NetworkingHelper.ip(parts[0]);
                    String host = isIP
                                  ? NetworkingHelper.hostname(parts[0])
                                  : parts[0];

                    nodes.add(new Protocol.Node(ip, host, port));
                }

                // Load appropriate resolution for installation
                String resolutionKey = String.format(INSTALLATION_RESOLUTION_KEY, installation);
                // Trimmed and upper-cased so " dynamic" matches the enum; any other value makes
                // valueOf throw IllegalArgumentException.
                String resolutionValue = conf.get(resolutionKey, DEFAULT_RESOLUTION).trim().toUpperCase();
                CacheEntry.Resolution resolution = CacheEntry.Resolution.valueOf(resolutionValue);

                // Load time-t-live for installation
                String ttlKey = String.format(INSTALLATION_TTL_KEY, installation);
                // A negative value is rejected by the CacheEntry constructor.
                long ttl_ms = conf.getLong(ttlKey, DEFAULT_TIME_TO_LIVE);
                CacheEntry entry = new CacheEntry(new Collection.ArraySequence<Protocol.Node>(nodes), ttl_ms, resolution);

                // Load server list if it is already in tmp cache and has not expired
                // NB: we don't test whether configuration has changed

                if (installationToLoad != null && resolution == CacheEntry.Resolution.DYNAMIC) {

                    File cacheFile = getCacheFile(installationToLoad);
                    // expired() is false for a missing file, hence the separate exists check.
                    if (!cacheFile.exists() || expired(cacheFile, ttl_ms)) {
                        updateCacheEntryFromServerList(entry, installation, conf);
                    } else {
                        updateCacheEntryFromCacheFile(cacheFile, entry);
                    }
                }
                
                //
                // Install entry in cache
                //
                _cache.put(installation, entry);
            }
        }
    }

    /**
     * Returns true if the Hadoop configuration file is newer than the
     * last cache file
     *
     * @param conf Configuration to test
     * @param cacheFile The last cache file's update
     */
    private final static boolean hasConfigurationChanged(Configuration conf, File cacheFile) {
        if (!cacheFile.exists()) {
            return true;  // by convention; replace it
        }

        try {
            URL path = conf.getResource(CORE_SITE);
            // Without a core-site.xml resource the configuration never counts as changed.
            if (path == null) {
                return false;
            }
            // A resource inside a jar has a non-hierarchical URI, so new File throws; that is
            // caught below and reported as changed.
            File core_site = new File(path.toURI());
            return core_site.lastModified() > cacheFile.lastModified();
        } catch(Throwable th) {
            _log.warn("Unable to determine if resource " + CORE_SITE + " has been updated", th);
            return true;
        }
    }



    /**
     * Returns the cache file for a given installation
     */
    private final static File getCacheFile(String installation) {
        // The installation name is used directly as the file name.
        return new File(_tmpdir, installation);
    }

    /**
     * Deletes the cache file of an installation.
     * @param conf Configuration to reload from
     * @param installation Installation whose cache file is deleted
     * @throws IOException On error
     */
    public static final void clearCache(Configuration conf, String installation) throws IOException {
        synchronized(_lock) {
            ensureInitializedNoLock(conf,installation);
            File cacheFile = getCacheFile(installation);
            // The result of delete is ignored. With the file gone, the next refresh treats the
            // configuration as changed and reloads the entry, fetching a new server list for a
            // DYNAMIC installation.
            cacheFile.delete();
        }
    }

    /**
     * lock on all structures in class
     */
    private final static Object _lock = new Object();

    /**
     * List of host:port pairs by group.  
     * Lazily loaded:  Entries are only created on demand.
     */
    private static Map<String, CacheEntry> _cache = new HashMap<String, CacheEntry>();

    /**
     * prefix for tmp dir
     */
    private static String _tmpdir = null;
    
    /**
     * Logger for this class
     */
    private final static Logger _log = LoggerFactory.getLogger(InstallationHandler.class);

    /**
     * Maximum attempts to contact the entry's hosts to refresh the server list
     */
    private final static int MAX_SERVERLIST_REQUEST_ATTEMPTS = 5;

    /**
     * Fraction of the time-to-live by which the first expiration of an entry is randomly advanced
     */
    private final static double _EXPIRATION_RANDOM_FACTOR = 0.1; 

    /**
     * Time-to-live, in ms, for installation entries (one hour)
     */
    private final static long DEFAULT_TIME_TO_LIVE = 60 * 60 * 1000L; 

    // Configuration Keys

    /**
     * Key used to identify ViPR Data Node installation -- or, overrloading
     * the standard notion, several ViPR installations.
     */
    private final static String INSTALLATIONS_KEY = "fs.vipr.installations";

    /**
     * Locations for a especific ViPR Data Node installation -- each entry in the group 
     */
    private final static String INSTALLATION_HOSTS_KEY = "fs.vipr.installation.%s.hosts";

    /**
     * Resolution for installation
     */
    private final static String INSTALLATION_RESOLUTION_KEY = "fs.vipr.installation.%s.resolution";

    /**
     * Must name a Resolution constant.
     */
    private static final String DEFAULT_RESOLUTION = "DYNAMIC";

    /**
     * Time-To-Live  for dynamically resolved installation.
     */
    private final static String INSTALLATION_TTL_KEY = "fs.vipr.installation.%s.resolution.dynamic.time_to_live_ms";

    /**
     * Directory for cache
     */
    private final static String CACHE_DIRECTORY_KEY = "fs.vipr.installations.cache.directory";

    /**
     * Default directory for cache
     */
    private final static String DEFAULT_CACHE_DIRECTORY = "/tmp/$USER/vipr/cache/installations/";

    /**
     * Resource name, in form recognized by {@link org.apache.hadoop.conf.Configuration}, of main Hadoop file
     */
    private final static String CORE_SITE = "core-site.xml";

    private final static String DELIMITER = ":";
}
