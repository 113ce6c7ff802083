package com.emc.hadoop.fs.vipr.util;

import com.emc.vipr.hdfs.proto.Protocol;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.authentication.util.KerberosName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper Utility class for Generic ViPRFileSystem related functions.
 */
public final class ViPRFileSystemUtility {
    private static final Logger _log = LoggerFactory.getLogger(ViPRFileSystemUtility.class);

    /**
     * Get Hdfs Trusted User Status:
     *
     * @param config the config
     * @return HDFS_USER_TRUSTED if the user belongs to the configured super user group;
     * else HDFS_USER_NOT_TRUSTED.
     * @throws java.io.IOException Signals that an I/O exception has occurred.
     */
    @SuppressWarnings("unchecked")
    public static Protocol.HdfsTrustedStatus getHdfsTrustedUserStatus(Configuration config) throws IOException {
        // Trust is judged on the Kerberos short name, not the full principal.
        String l_primary_username = getPrimaryUserName(UserGroupInformation
                .getCurrentUser().getUserName());
        if (_log.isDebugEnabled()) {
            _log.debug("Calling ViPRFileSystemUtility.isTrustedHDFSUser for current user {}..",
                    l_primary_username);
        }
        // Get Hadoop daemon superusergroup
        String superUserGroup = getSuperUserGroup(config);
        // If superUserGroup is null return false.
        if (superUserGroup == null) {
            if (_log.isDebugEnabled()) {
                _log.debug("Hadoop superUserGroup is null hence returning false.");
            }
            return Protocol.HdfsTrustedStatus.HDFS_USER_NOT_TRUSTED;
        }
        if (_log.isDebugEnabled()) {
            _log.debug("SuperUserGroup read from core-site.xml for user {} is {}",
                    l_primary_username,
                    superUserGroup);
        }

        // Get all the group names for the user
        List<String> groupNames = readGroupNamesForUser(l_primary_username,
                config);
        // Null when no group mapping is configured or it could not be loaded or called. The user
        // is then not trusted.
        if (groupNames == null) {
            if (_log.isDebugEnabled()) {
                _log.debug("Hadoop group names configured is null hence returning false.");
            }
            return Protocol.HdfsTrustedStatus.HDFS_USER_NOT_TRUSTED;
        }
        if (_log.isDebugEnabled()) {
            _log.debug("Group names retrieved for user {} is {}",
                    l_primary_username,
                    groupNames);
        }
        // Check if the superusergroup read from hdfs is part of
        // groups configured for the user. If yes,
        // consider the user as trusted HDFS user.
        // else the user is not considered as trusted HDFS user.
        if (groupNames.contains(superUserGroup)) {
            if (_log.isDebugEnabled()) {
                _log.debug("{} contains superUserGroup {} hence current user can be considered as SUPER GROUP USER.",
                        groupNames, superUserGroup);
            }
            return Protocol.HdfsTrustedStatus.HDFS_USER_TRUSTED;
        } else {
            if (_log.isDebugEnabled()) {
                _log.debug("{} do NOT contains superUserGroup {} hence returning false.",
                        groupNames, superUserGroup);
            }
            return Protocol.HdfsTrustedStatus.HDFS_USER_NOT_TRUSTED;
        }
    }

    /**
     * Get Super User Group Name: Value read from Configuration.
     *
     * @param config the config
     * @return the super user group
     */
    public static String getSuperUserGroup(Configuration config) {
        // The super user group can be configured either as
        // dfs.permissions.superusergroup or as dfs.permissions.supergroup.
        // Since we do not know in advance which one is set, read both,
        // preferring dfs.permissions.superusergroup.
        String superUserGroup = getConfigurationParameterValue(config,
                "dfs.permissions.superusergroup");
        if (superUserGroup == null) {
            superUserGroup = getConfigurationParameterValue(config,
                    "dfs.permissions.supergroup");
        }
        return superUserGroup;
    }

    /**
     * Read group names for user from the underlying groupMapping
     * implementation.
     *
     * @param userName {@link String}
     * @param config   {@link Configuration}
     * @return {@link List} of group names mapped for the user.
     */
    @SuppressWarnings("unchecked")
    private static List<String> readGroupNamesForUser(String userName,
                                                      Configuration config) {
        // Fetch the configured group mapping implementation
        String userGroupMappingClassName = getConfigurationParameterValue(
                config, "hadoop.security.group.mapping");
        if (userGroupMappingClassName != null) {
            // Try to instantiate the class & then call getGroups on
            // this implementation.
            try {
                // A new mapping instance is created on each call. This needs a public no-argument
                // constructor and a public getGroups(String) that returns a list of strings.
                Class securityGroupMappingClass = Class
                        .forName(userGroupMappingClassName);
                // Invoke the getGroups method via reflection
                Method method = securityGroupMappingClass.getMethod("getGroups",
                        String.class);
                return (List<String>) method.invoke(
                        securityGroupMappingClass.newInstance(), userName);
            } catch (Exception exp) {
                // Only the class name is logged, not the exception. Any failure here makes the
                // user untrusted.
                _log.error("Exception occured while instantiating hadoop.security.group.mapping implementation {}",
                        userGroupMappingClassName);
                return null;
            }
        }
        return null;
    }

    /**
     * Read attribute value from Hadoop configuration.
     *
     * @param config        {@link Configuration}
     * @param attributeName {@link String}
     * @return attribute value
     */
    private static String getConfigurationParameterValue(Configuration config,
                                                         String attributeName) {
        // getStrings splits a comma-separated value, and only the first entry is used. It returns
        // null when the key is unset.
        String[] parameterValues = config.getStrings(attributeName);
        if (parameterValues != null && parameterValues.length > 0) {
            return parameterValues[0];
        } else {
            _log.debug("Unable to find hadoop configuration for attribute {}.",
                    attributeName);
        }
        return null;
    }

    /**
     * Gets Primary user name from Keberos for the principal.
     *
     * @param principal the principal.
     * @return the primary user name from principal.
     * For e.g. for a principal 'hdfs@example.com/admin', the primary user name
     * 'hdfs' is returned.
     * @throws IOException
     */
    private static String getPrimaryUserName(String principal)
            throws IOException {
        // getShortName applies the configured auth_to_local rules and throws IOException when none
        // apply.
        KerberosName kerberosName = new KerberosName(principal);
        String shortName = kerberosName.getShortName();
        if (_log.isDebugEnabled()) {
            _log.debug("Shortname retrieved for principal {} is {}", principal,
                    shortName);
        }
        return shortName;
    }
}
