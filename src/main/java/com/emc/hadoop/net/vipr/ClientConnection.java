package com.emc.hadoop.net.vipr;

import com.emc.hadoop.fs.vipr.ConfigurationException;
import com.emc.hadoop.fs.vipr.auth.ClientAuthenticator;
import com.emc.hadoop.fs.vipr.auth.IdentityTranslator;
import com.emc.hadoop.fs.vipr.auth.ViPRDelegationTokenIdentifier;
import com.emc.hadoop.fs.vipr.util.ViPRFileSystemUtility;
import com.emc.vipr.hdfs.proto.Protocol;
import com.emc.vipr.hdfs.proto.ProtocolHelper;
import com.emc.vipr.hdfs.util.NetworkingHelper;
import com.emc.vipr.hdfs.util.Validate;
import com.google.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.UserGroupInformation.AuthenticationMethod;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class that abstracts connecting to the data nodes and sending a
 * message.
 */
public final class ClientConnection {
    /**
     * Logger object.
     */
    private static final Logger _log = LoggerFactory.getLogger(ClientConnection.class);
    /**
     * Configured principal name for keytab principal.
     */
    private static final String _viprFsPrincipalParam = "viprfs.security.principal";
    /**
     * Configured principal name for keytab principal, specific to an installation.
     */
     private static final String _viprFsSiteSpecificPrincipalParam = "fs.vipr.installation.%s.security.principal";

    /**
     * The default port of the BlockHeadSvc.
     */
    public static final int VIPRFS_DEFAULT_PORT = 9040;
    /**
     * Timeout value set on the clients socket.
     */
    private static final int CLIENT_SOCKET_TIMEOUT = 10000000;
    /**
     * Number of attempts to send a request via the connection
     */
    private static final int DEFAULT_MAX_SEND_REQUEST_ATTEMPTS = 5;
    /**
     * %s is the installation name; values outside 1 to 20 are ignored in favour of the default.
     */
    private static final String MAX_SEND_REQUEST_ATTEMPTS_KEY = "fs.vipr.installations.%s.max.connection.attempts";

    /**
     * The hostname that is hosting the head service.
     */
    private String _host;
    /**
     * Port number used by head service.
     */
    private int _port;

    /**
     * Initializes the connection configuration.
     * 
     * @param conf
     *            The configuration.
     * @param uri
     *            The URI of the service.
     */
    public final void initialize(Configuration conf, URI uri, UserGroupInformation user) throws IOException {
        Validate.isNotNull(conf, "conf");
        Validate.isNotNull(uri, "uri");
        Validate.isNotNull(user, "user");

        _conf = conf;
        // Sets either _installation or _host and _port; open takes the installation path whenever
        // _installation is non-null.
        setHostAndGroup(conf, uri);
        _user = user;
        _authType = IdentityTranslator.getAuthenticationType(_conf);
        if (_authType == IdentityTranslator.AuthenticationType.KERBEROS) {
            // The installation-specific key is tried first, then the universal
            // viprfs.security.principal. The error message names the installation-specific key.
            String key = String.format(_viprFsSiteSpecificPrincipalParam, _installation);
            _viprFsServicePrincipalName = conf.get(key,"");
            if (_log.isDebugEnabled()) {
                _log.debug(" viprFsPrincipalNew  {}", _viprFsServicePrincipalName);
            }

            if (_viprFsServicePrincipalName.isEmpty()) {
                // site specific principal does not exists, check for universal parameter
                _viprFsServicePrincipalName = conf.get(_viprFsPrincipalParam, "");
                if (_log.isDebugEnabled()) {
                    _log.debug(" viprFsPrincipal  {}", _viprFsServicePrincipalName);
                }

                if (_viprFsServicePrincipalName.isEmpty()) {
                    throw new ConfigurationException(key + " cannot be empty when security is enabled.");
                }
            }
        } else if (_authType == IdentityTranslator.AuthenticationType.LOCAL_USER) {
            // For local-user authentication, the user name itself serves as the principal value.
            _viprFsServicePrincipalName = _user.getUserName();
        }

        if (_log.isDebugEnabled()) {
            _log.debug(" Principal value to be used {}", _viprFsServicePrincipalName);
        }
    }

    /**
     * Replaces the configuration of this connection.
     */
    public void setConfiguration(Configuration conf) {
        _conf = conf;
    }

    /**
     * Class that encapsulates the reply message and the associated connection.
     */
    public static final class DataConnection {
        /**
         * The reply message.
         */
        private final Protocol.Message _reply;
        /**
         * The socket associated with the connection.
         */
        private final Socket _socket;

        /**
         * Constructor.
         * 
         * @param reply
         *            The reply message.
         * @param socket
         *            The socket.
         */
        public DataConnection(Protocol.Message reply, Socket socket) {
            _reply = reply;
            _socket = socket;
        }

        /**
         * @return the reply object.
         */
        public final Protocol.Message getReply() {
            return _reply;
        }

        /**
         * @return the socket.
         */
        public final Socket getSocket() {
            return _socket;
        }

    }

    /**
     * Sends the given message to the data node server and returns the open socket and the reply message.
     * @param message the message to send to the server.
     * @return the socket and reply record.
     * @throws IOException
     *             if an I/O error occurs while trying to connect.
     */
    public final DataConnection open(Protocol.Message message)
            throws IOException {

        if (_installation != null) {

            int maxConnectionAttempts = DEFAULT_MAX_SEND_REQUEST_ATTEMPTS;
            String maxSendRequestAttemptsStr = String.format(MAX_SEND_REQUEST_ATTEMPTS_KEY, _installation);
            // A missing key gives null, which parseInt rejects with NumberFormatException. Unset,
            // non-numeric and out-of-range values (outside 1 to 20) all fall back to 5 attempts.
            String maxSendRequestAttemptsVal = _conf.get(maxSendRequestAttemptsStr);
            try {
                maxConnectionAttempts = Integer.parseInt(maxSendRequestAttemptsVal);
                if (maxConnectionAttempts <= 0 || maxConnectionAttempts > 20) {
                    maxConnectionAttempts = DEFAULT_MAX_SEND_REQUEST_ATTEMPTS;
                }
            } catch (NumberFormatException e) {
                // leave as default
                maxConnectionAttempts = DEFAULT_MAX_SEND_REQUEST_ATTEMPTS;
            }

            // Only a ConnectionException, raised when the socket cannot be created, leads to
            // another attempt with the next head. Any other IOException, including a failed name
            // lookup, ends the loop at once. The count is at least 1, so this loop always returns
            // or throws, and the direct send below runs only when no installation is set.
            for (int i = 0; i < maxConnectionAttempts; i++) {

                // separate calls to InstallationHandler to load balance connections to Service
                Protocol.Node entry = InstallationHandler.nextHeadForRequest(_conf,_installation);
                // When no head is available this returns null instead of throwing, so callers must
                // handle a null connection.
                if (entry == null) {
                    _log.error("Unable to obtain the next Head/Node to send the service request");
                    return null;
                }
                try {
                    return sendMessage(message, entry.ip(), entry.port());
                } catch (ConnectionException e) {
                    _log.warn("Failed to connect to '" + entry.ip() + "'");

                    // is this the last attempt, and then throw the exception
                    if (i == maxConnectionAttempts - 1)
                        throw e;

                    // otherwise retry
                }
            }
        }

        // Get here if viprfs URI uses a direct node address.
        return sendMessage(message, _host, _port);
    }

    /**
     * Sends the message to the server and returns the reply message. As a side-effect, this also verifies the connection and authentication parameters.
     * @param message the message to send.
     * @param host the host to contact.
     * @param port the port to contact.
     * @return the reply message and the open socket.
     * @throws IOException if an I/O error occurs.
     * @throws ConnectionException if a connection cannot be made to the host.
     */
    final DataConnection sendMessage(Protocol.Message message, String host, int port) throws IOException, ConnectionException {
        if (_log.isDebugEnabled()) {
            _log.debug("Sending " + message + " to '" + host + "'");
        }
        InetAddress hostAddr = InetAddress.getByName(host);

        // The socket is created before the try block, so a failed connect leaves no socket to
        // close and surfaces as ConnectionException for open to retry.
        Socket socket = connectHost(host, hostAddr, port);

        // On any failure after connecting, the socket is closed here. On success it stays open and
        // passes to the caller inside DataConnection, which then owns it. Non-IO throwables are
        // wrapped so callers only ever see IOException.
        try {
            // setSoTimeout takes milliseconds, so 10000000 is 10000 seconds, about 2 hours 47
            // minutes per blocking read.
            socket.setSoTimeout(CLIENT_SOCKET_TIMEOUT);
            Protocol.Token authToken = constructToken(hostAddr);
            ProtocolHelper.write(socket.getOutputStream(), message, authToken);
            Protocol.Message reply = ProtocolHelper.read(socket.getInputStream()).message();
            if (_log.isDebugEnabled()) {
                _log.debug("Read " + message + " from '" + host + "'");
            }
                return new DataConnection(reply, socket);
        } catch (IOException e) {
            socket.close();
            throw e;
        } catch (Throwable e) {
            socket.close();
            throw new IOException("Internal error", e);
        }
    }

    private Socket connectHost(String host, InetAddress hostAddr, int port) throws ConnectionException {
        try {
            return new Socket(hostAddr, port);
        } catch (IOException e) {
            throw new ConnectionException("Failed to create socket to " + host);
        }
    }

    /**
     * Determines the installation, or the host and port, from the supplied URI.
     * @param conf The configuration.
     * @param uri The uri
     */

    private void setHostAndGroup(Configuration conf, URI uri) {

        String host = uri.getHost();
        // Resolution order is an installation name, then a literal IP, then the third
        // dot-separated part of the host, then the host itself. For example, "a.b.inst" uses
        // "inst" if an installation of that name is configured. The split limit of 3 turns
        // "a.b.c.d" into "a", "b", "c.d".
        if (InstallationHandler.isInstallation(conf, host)) {
            _installation = host;
            return;
        }

        if (NetworkingHelper.validIP(host)) {
            _host = host;
            // URI.getPort returns -1 when no port is given, which selects 9040.
            _port = uri.getPort() > 0 ? uri.getPort() : VIPRFS_DEFAULT_PORT;
            return;
        }
        
        String[] parts = host.split("\\.", 3);
        if (parts.length == 3) {
            if (InstallationHandler.isInstallation(conf, parts[2])) {
                _installation = parts[2];
                return;
            } else if (NetworkingHelper.hostname(parts[2]) != null) {
                _host = parts[2];
                _port = uri.getPort() > 0 ? uri.getPort() : VIPRFS_DEFAULT_PORT;
                return;
            }
        }
        // handle rootname
        _host = host;
        _port = uri.getPort() > 0 ? uri.getPort() : VIPRFS_DEFAULT_PORT;
    }

    /**
     * Constructs the authentication token.
     * @param hostAddr - Server address to which connection is made.
     * @return The authentication token, or the anonymous token for anonymous
     *         authentication or when no user is set.
     */
    private final Protocol.Token constructToken(final InetAddress hostAddr) throws IOException {
        // With no user, or with anonymous authentication, the proxy checks are skipped and the
        // anonymous token is sent.
        if (_authType == IdentityTranslator.AuthenticationType.ANONYMOUS || _user == null) {
            return ProtocolHelper.ANONYMOUS_TOKEN;
        }

        //
        // Take case of proxyuser if its available
        //
        if (_user.getAuthenticationMethod() == AuthenticationMethod.PROXY) {
            if (_log.isDebugEnabled()) {
                _log.debug("Proxy User Request: Real User name: {}, proxy user name {} ",
                        _user.getRealUser().getUserName(), _user.getUserName());
            }

            // A proxy request for the same user is allowed.
            if (_user.getRealUser().getShortUserName().equals(_user.getUserName())) {
                // Reached when the real user's short name equals the proxy user's full name; no
                // proxy check is made in that case.
                _log.info("Proxy User Request of same user: Real User name: {}, proxy user name {} ",
                        _user.getRealUser().getShortUserName(), _user.getUserName());
            }
            else {

                // Falls back to "localhost" when the local name cannot be resolved, and that value
                // is then matched against the configured hosts.
                String hadoopNode = null;
                try {
                    hadoopNode = InetAddress.getLocalHost().getHostName();
                } catch (UnknownHostException e) {
                    hadoopNode = "localhost";
                }

                //
                // A proxy request from a real user with Kerberos credentials is left to the server to validate;
                // otherwise it is checked against the hadoop proxyuser configuration here.
                //

                if (_user.getRealUser().hasKerberosCredentials()) {
                    _log.info("Kerberos proxy user request for service " + _user.getRealUser().getUserName() + " and user " + _user.getUserName() + " will be validated on the server.");
                } else {
                    // Throws rather than returning a token, so a refused proxy request never
                    // reaches the server.
                    if (!validateProxyUser(hadoopNode)) {
                        throw new ConfigurationException("Proxy request for user " + _user.getShortUserName() + " not allowed for this application on this host");
                    } else {
                        _log.info("Proxy User Request for service " + _user.getRealUser().getUserName() + " and user " + _user.getUserName());
                    }
                }
            }
        }

        //
        // Authenticate as the real user when there is one.
        //

        final UserGroupInformation ticket = (_user.getRealUser() != null) ? _user.getRealUser() : _user;

        // ticket is the real user when there is one. The proxied name travels separately, in the
        // token's proxy user.
        if (_log.isDebugEnabled()) {
            _log.debug("UserGroupInformation ticket created for: {}", ticket.getUserName());
        }

        try {
            // doAs runs the token lookup under the ticket's credentials. An interrupt is rethrown
            // as IOException, keeping only the message.
            return ticket.doAs(new PrivilegedExceptionAction<Protocol.Token>() {
                public Protocol.Token run() throws IOException, InterruptedException {
                    return selectTokenPrivileged(ticket, hostAddr);
                }
            });
        } catch (InterruptedException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    //
    // Validates the proxy request against the hadoop.proxyuser configuration
    //
    private final boolean validateProxyUser(String proxyRequestHostname) {

        // A missing or empty real user, host or user name refuses the proxy request rather than
        // skipping the check.
        final String hadoopUser = _user.getRealUser().getShortUserName();
        final String proxyRequestUserName = _user.getUserName();
        final String proxyRequestShortUserName = _user.getShortUserName();
        if (_log.isDebugEnabled()) {
            _log.debug("hadoopUser = " + hadoopUser + ", proxyRequestUserName = " + proxyRequestUserName + ", proxyRequestShortUserName = " + proxyRequestShortUserName);
        }

        //
        // Verify that hadoop user name, proxy host name, and proxy user name are valid
        //

        if ((hadoopUser == null) || (hadoopUser.length() == 0)) {
            _log.error("validateProxyUser: Cannot determine hadoop real user for proxy check. Proxy not allowed");
            return false;
        }

        if ((proxyRequestHostname == null) || (proxyRequestHostname.length() == 0)) {
            _log.error("validateProxyUser: Cannot determine hadoop proxy host name for proxy check. Proxy not allowed");
            return false;
        }

        if ((proxyRequestUserName == null) || (proxyRequestUserName.length() == 0)) {
            _log.error("validateProxyUser: Cannot determine hadoop proxy user name for proxy check. Proxy not allowed");
            return false;
        }

        //
        // Query the permitted host, group, user parameters from the cluster configuration
        //

        final String hostProxyProperty = "hadoop.proxyuser." + hadoopUser + ".hosts";
        final String groupProxyProperty = "hadoop.proxyuser." + hadoopUser + ".groups";
        final String userProxyProperty = "hadoop.proxyuser." + hadoopUser + ".users";
        // Hosts must be configured, and at least one of groups or users; otherwise the request is
        // refused.
        final String hostQueryResults = _conf.get(hostProxyProperty);
        final String groupQueryResults = _conf.get(groupProxyProperty);
        final String userQueryResults = _conf.get(userProxyProperty);

        //
        // Verify that host query and group/user query succeeded
        //

        if ((hostQueryResults == null) || (hostQueryResults.length() == 0)) {
            _log.error("validateProxyUser: Query for host proxy (" + hostProxyProperty + ") failed. Proxy not configured");
            return false;
        }

        if (((groupQueryResults == null) || groupQueryResults.length() == 0) && ((userQueryResults == null) || (userQueryResults.length() == 0))) {
            _log.error("Query for group proxy (" + groupProxyProperty + ") and user proxy (" + userProxyProperty + " failed. Proxy not configured");
            return false;
        }

        //
        // Log the configured host, group and user values and the request
        //

        _log.info("validateProxyUser: Host proxy property: " + hostProxyProperty + ". Host proxy property results: " + hostQueryResults);
        _log.info("validateProxyUser: Group proxy property: " + groupProxyProperty + ". Group proxy property results: " + groupQueryResults);
        _log.info("validateProxyUser: User proxy property: " + userProxyProperty + ". User proxy property results: " + userQueryResults);
        _log.info("validateProxyUser: Requesting hostname: " + proxyRequestHostname + ". Requesting username: " + proxyRequestUserName);

        //
        // Determine whether wildcards have been supplied instead of one or more of the hostname, username, or group name values
        //

        boolean allHostsAllowed = (hostQueryResults != null ? hostQueryResults.equals("*") : false);
        // Only a value that is exactly "*" counts as a wildcard; a "*" inside a list is treated as
        // a name. Hosts "*" together with either groups or users "*" allows the request before any
        // names are resolved or groups looked up.
        boolean allGroupsAllowed = (groupQueryResults != null ? groupQueryResults.equals("*") : false);
        boolean allUsersAllowed = (userQueryResults != null ? userQueryResults.equals("*") : false);

        //
        // Wildcards have been supplied for both groups and hosts. proxy request succeeds
        //

        if (allHostsAllowed && allGroupsAllowed) {
            if (_log.isDebugEnabled()) {
                _log.debug("All hosts and all groups allowed for proxy");
            }
            return true;
        }

        //
        // Wildcards have been supplied for both hosts and users. proxy request succeeds
        //

        if (allHostsAllowed && allUsersAllowed) {
            if (_log.isDebugEnabled()) {
                _log.debug("All hosts and all users allowed for proxy");
            }
            return true;
        }

        //
        // Resolve the permitted host (or host range) stored in the hadoop config into a list of permissible host names
        //

        List<String> hostQueryHosts = null;
        if (hostQueryResults.contains("/")) {

            //
            // A range of IP addrs has been supplied; the individual addrs are resolved to host names
            //
            if (_log.isDebugEnabled()) {
                _log.debug("Host query result contains range of IP addrs: " + hostQueryResults + ". Note that only the last octet can be a range.");
            }
            String range = hostQueryResults.substring(hostQueryResults.lastIndexOf(".") + 1);
            String prefix = hostQueryResults.substring(0, hostQueryResults.lastIndexOf(".") + 1);
            if (_log.isDebugEnabled()) {
                _log.debug("Prefix: " + prefix + ", range: " + range);
            }

            //
            // Range lower and upper limits
            //

            int rangeLower = Integer.parseInt(range.substring(0, range.indexOf("/")));
            int rangeUpper = Integer.parseInt(range.substring(range.indexOf("/") + 1));

            if (_log.isDebugEnabled()) {
                _log.debug("Range lower: " + rangeLower + ", range: " + rangeUpper);
            }

            if (rangeLower > rangeUpper) {
                _log.error("validateProxyUser: Invalid format for host IP address range.  Must be of form 10.20.30.50/60");
                return false;
            } else {

                hostQueryHosts = new ArrayList<String>();
                for (int i = rangeLower; i <= rangeUpper; i++) {
                    String rangeValueToAdd = prefix + i;
                    if (_log.isDebugEnabled()) {
                        _log.debug("Adding range value: " + rangeValueToAdd);
                    }

                    try {
                        // An address that does not resolve is logged and left out, so the list can
                        // end up shorter than the range. Entries are matched exactly against the
                        // requesting host name.
                        hostQueryHosts.add(InetAddress.getByName(rangeValueToAdd).getHostName());
                        if (_log.isDebugEnabled()) {
                            _log.debug("IP : " + rangeValueToAdd + " maps to FQDN: " + InetAddress.getByName(rangeValueToAdd).getCanonicalHostName());
                        }
                    } catch (UnknownHostException e) {
                        _log.error("validateProxyUser: Unable to map host IP " + rangeValueToAdd + " to a hostname");
                    }
                }
            }
        } else {

            //
            // A comma-separated list of host names or IP addrs is supplied; the individual names and addrs are resolved to FQDNs
            //
            List<String> hostQueryHostsNames = null;
            hostQueryHosts = new ArrayList<String>();
            if (_log.isDebugEnabled()) {
                _log.debug("Host query results is comma separated list of one or more hostnames or IP addresses");
            }
            // All whitespace is removed before splitting, so "h1, h2" and "h1,h2" give the same
            // entries. Names that do not resolve are logged and dropped.
            hostQueryHostsNames = Arrays.asList(hostQueryResults.replaceAll("\\s", "").split(","));

            for (String host : hostQueryHostsNames) {
                //
                // Resolve host name
                //
                try {
                    hostQueryHosts.add(InetAddress.getByName(host).getCanonicalHostName());
                    if (_log.isDebugEnabled()) {
                        _log.debug("host name : " + host + " maps to FQDN: " + InetAddress.getByName(host).getCanonicalHostName());
                    }
                } catch (UnknownHostException e) {
                    _log.error("validateProxyUser: Unable to map host " + host + " to a hostname");
                }
            }
        }

        //
        //  Resolve the permitted groups stored in the hadoop config into a list of permissible group names
        //

        List<String> groupQueryGroups = null;
        if (groupQueryResults != null) {
            groupQueryGroups = Arrays.asList(groupQueryResults.replaceAll("\\s", "").split(","));
        } else {
            groupQueryGroups = new ArrayList<String>();
        }

        //
        // Resolve the groups to which proxy request user belongs
        //

        List<String> proxyRequestUserGroups = readGroupNamesForUser(proxyRequestUserName);

        //
        // Resolve the permitted users stored in hadoop config into a list of permissible user names
        //

        List<String> userQueryUsers = null;
        if (userQueryResults != null) {
            userQueryUsers = Arrays.asList(userQueryResults.replaceAll("\\s", "").split(","));
        } else {
            userQueryUsers = new ArrayList<String>();
        }

        //
        // Now determine whether proxy request should be allowed or not
        //

        //
        // Allow the proxy request if host is in list of allowed hosts or if wildcard has been supplied
        // for this parameter in the hadoop config
        //

        if ((allHostsAllowed) || (hostQueryHosts != null && hostQueryHosts.contains(proxyRequestHostname))) {

            //
            // Allow the proxy request if a wildcard has been supplied for groups or users
            //

            if (allUsersAllowed || allGroupsAllowed) {

                // Wildcard has been supplied for groups or users -- proxy request succeeds
                if (_log.isDebugEnabled()) {
                    _log.debug("Host " + proxyRequestHostname + " allowed, and all groups or all users allowed");
                }
                return true;
            }

            //
            // Allow the proxy request if proxy request users name is in list of allowed users
            //

            if (((!allUsersAllowed) && (userQueryResults != null) && (userQueryResults.length() > 0))) {
                // This point is reached only when the host is allowed and neither users nor groups
                // is "*". The match is exact and case-sensitive against the full user name. On a
                // miss, the group list is still tried before the request is refused.
                if (userQueryUsers.contains(proxyRequestUserName)) {

                    // Requesting user in list of allowed users -- proxy request succeeds
                    if (_log.isDebugEnabled()) {
                        _log.debug("Proxy allowed for user " + proxyRequestUserName + " in list of allowed users: " + userQueryResults);
                    }
                    return true;
                } else {
                    _log.error("validateProxyUser: Proxy not allowed for user " + proxyRequestUserName + " in list of allowed users: " + userQueryResults);
                }
            }

            //
            // Allow the proxy request if one of the requesting users groups is in list of allowed groups
            //

            if (((!allGroupsAllowed) && (groupQueryResults != null) && (groupQueryResults.length() > 0))) {
                for (String proxyRequestUserGroup : proxyRequestUserGroups) {
                    for (String groupQueryGroup : groupQueryGroups) {
                        if (proxyRequestUserGroup.equals(groupQueryGroup)) {

                            // Requesting user group in list of allowed groups -- proxy request succeeds
                            if (_log.isDebugEnabled()) {
                                _log.debug("Requesting user group " + proxyRequestUserGroup + " is in list of allowed groups: " + groupQueryResults);
                            }
                            return true;
                        }
                    }
                }
                _log.error("validateProxyUser: Proxy not allowed for any group " + proxyRequestUserGroups.toString() + " in list of allowed groups: " + groupQueryResults);
            }
        } else {
            _log.error("validateProxyUser: Proxy not allowed for host " + proxyRequestHostname + " in list of allowed hosts: " + hostQueryResults);
        }

        //
        // Proxy request does not meet permissions checks and is not allowed
        //

        return false;
    }

    // Looks up the groups of the user through the configured group mapping class
    private List<String> readGroupNamesForUser(String userName) {

        // Configuration.getStrings splits on commas, so only the first listed class name is used.
        // An unset key yields null groups.
        String userGroupMappingClassName = getConfigurationParameterValue(_conf, "hadoop.security.group.mapping");

        //
        // If user group mapping class hasn't been specified, no groups can be found for user
        //

        if (userGroupMappingClassName != null) {
            try {

                //
                // Make an instance of the class named hadoop.security.group.mapping, get
                // the groups for user, and return that value
                //

                Class securityGroupMappingClass = Class.forName(userGroupMappingClassName);
                Method method = securityGroupMappingClass.getMethod("getGroups", String.class);
                // The class needs a public no-argument constructor and a public getGroups(String)
                // method. Any failure is logged and gives null.
                return (List<String>) method.invoke(securityGroupMappingClass.newInstance(), userName);
            } catch (Exception exp) {
                _log.error("Exception occured while instantiating hadoop.security.group.mapping implementation {}", userGroupMappingClassName);
            }
        }

        return null;
    }

    private static String getConfigurationParameterValue(Configuration config, String name) {
        final String[] parameterValues = config.getStrings(name);
        if (parameterValues != null && parameterValues.length > 0) {
            return parameterValues[0];
        } else {
            _log.info("Unable to find hadoop configuration for attribute {}.", name);
            return null;
        }
    }

    // Get the token in privileged mode under the user's current security settings
    private final Protocol.Token selectTokenPrivileged(final UserGroupInformation ticket, InetAddress hostAddr) throws IOException {

        //
        // See if the user is using a delegation token
        //

        final Collection<Token<? extends TokenIdentifier>> tokens = ticket.getTokens();
        // The first token of the ViPRFS delegation kind takes precedence over both simple and
        // Kerberos authentication.
        if (tokens.size() > 0) {
            for (Token<? extends TokenIdentifier> token : tokens) {
                if (token.getKind().equals(ViPRDelegationTokenIdentifier.VIPRFS_DELEGATION_KIND)) {
                    return extractDelegationToken(ticket, token);
                }
            }
        }

        //
        // Without authentication, return the local user
        //

        String superUserGroupValue = ViPRFileSystemUtility.getSuperUserGroup(_conf);
        // With no configured superuser group, the literal "superusergroup" is used, both here and
        // in the Kerberos branch below.
        String superUserGroup = (superUserGroupValue == null) ? "superusergroup" : superUserGroupValue;
        if (ticket.getAuthenticationMethod() == AuthenticationMethod.SIMPLE) {
            // A proxy request carries the proxy user's name and groups; the principal stays the
            // real user.
            String proxyUser = (_user.getAuthenticationMethod() == AuthenticationMethod.PROXY) ? _user.getUserName() : null;
            String[] groups = _user.getGroupNames();
            // The primary group is the first group, replaced by the superuser group when the user
            // belongs to it. A user with no groups gets the superuser group as primary. For
            // example, groups [dev, superusergroup] give primary "superusergroup".
            String primaryGroup = (groups.length > 0) ? groups[0] : superUserGroup;

            if (superUserGroup.length() > 0) {
                List<String> groupList = Arrays.asList(groups);
                if (groupList.contains(superUserGroup)) {
                    primaryGroup = superUserGroup;
                }

            }
            return new Protocol.LocalUserToken(ticket.getUserName(), primaryGroup, Arrays.asList(groups), superUserGroup, proxyUser);
        }

        // Otherwise, see if we can do Kerberos
        final String principal = SecurityUtil.getServerPrincipal(_viprFsServicePrincipalName, hostAddr);
        // SecurityUtil.getServerPrincipal replaces a _HOST placeholder in the configured principal
        // with the canonical name of hostAddr, so one setting serves every node.
        ByteString token = ClientAuthenticator.getAuthToken(ticket, _conf, principal);

        String[] groups = ticket.getGroupNames();
        String primaryGroup = (groups.length > 0) ? groups[0] : superUserGroup;
        if (superUserGroup.length() > 0) {
            List<String> groupList = Arrays.asList(groups);
            if (groupList.contains(superUserGroup)) {
                primaryGroup = superUserGroup;
            }

        }

        if (_log.isDebugEnabled()) {
            _log.debug("Kerberos assign primary group : " + primaryGroup + " for user " + ticket.getUserName());
        }

        // For a proxy request the token carries the proxied user's name, so the server can act for
        // that user; otherwise no name is sent.
        if (_user.getAuthenticationMethod() == AuthenticationMethod.PROXY) {
            _log.info("Pass proxy user name " + _user.getUserName() + " for current user " + _user.getRealUser().getUserName());
            return new Protocol.KerberosToken(token.toByteArray(), _user.getUserName());
        }

        return new Protocol.KerberosToken(token.toByteArray(), null);
    }

    private final Protocol.DelegationToken extractDelegationToken(final UserGroupInformation ticket, Token<? extends TokenIdentifier> token) throws IOException {
        ViPRDelegationTokenIdentifier id = new ViPRDelegationTokenIdentifier();
        // The identifier bytes are decoded with readFields to obtain the expiration.
        ByteArrayInputStream buf = new ByteArrayInputStream(token.getIdentifier());
        DataInputStream in = new DataInputStream(buf);
        id.readFields(in);

        // Unlike selectTokenPrivileged, an unset superuser group defaults to the empty string
        // here.
        String superUserGroup = (ViPRFileSystemUtility.getSuperUserGroup(_conf) == null) ? "" : ViPRFileSystemUtility.getSuperUserGroup(_conf);

        String[] groups = ticket.getGroupNames();
        String primaryGroup = (groups.length > 0) ? groups[0] : superUserGroup;
        List<String> groupList = new ArrayList<String>();
        if (superUserGroup.length() > 0) {
            groupList = Arrays.asList(groups);
            if (groupList.contains(superUserGroup)) {
                primaryGroup = superUserGroup;
            }

        }
        if (_log.isDebugEnabled()) {
            _log.debug("Delegation assign primary group : " + primaryGroup + " for user " + ticket.getUserName());
        }

        // Only the token password and the expiration read from the identifier are sent.
        return new Protocol.DelegationToken(token.getPassword(), id.expiration());
    }

    /**
     * The only exception type that open retries on.
     */
    private static final class ConnectionException extends IOException {
        /**
         * Generated serial id.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Default constructor.
         */
        public ConnectionException() {
            super();
        }

        /**
         * Constructor.
         * 
         * @param msg
         *            the message associated with the exception.
         */
        public ConnectionException(String msg) {
            super(msg);
        }
    }

    private String _installation = null;
    /**
     * Each connection keeps the configuration it was initialized with.
     */
    private Configuration _conf;  // need to be able to re-use in nested private functions
    private String _viprFsServicePrincipalName;
    private IdentityTranslator.AuthenticationType _authType;
    private UserGroupInformation _user;

}
