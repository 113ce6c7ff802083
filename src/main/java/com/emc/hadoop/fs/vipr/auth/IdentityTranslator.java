/*
 * Builds translators, one per scheme, that map identities and mode bits between the file system's
 * ACLs and Hadoop. Settings come from fs.<scheme>.auth.* keys and hadoop.security.authentication,
 * and the VIPR_LOCAL_USER_MODE environment variable overrides both translation settings.
 * makeReader and makeWriter cache one instance per scheme, so the Configuration passed on the
 * first call for a scheme fixes its behaviour from then on. On read, an empty owner counts as
 * anonymous and can be replaced by the current or local user, with the other mode bits lifted into
 * the owner slot. On write, owner bits are copied down into the other slot.
 */
package com.emc.hadoop.fs.vipr.auth;

import com.emc.hadoop.fs.vipr.ConfigurationException;
import com.emc.vipr.hdfs.proto.Protocol;
import com.emc.vipr.hdfs.util.Validate;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.authentication.util.KerberosName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls the identity translation policy for the ViPR file system:
 *   1. Identities may have their realm stripped when read.
 *   2. Anonymous owners may be promoted to the current user, with their
 *      permissions translated accordingly.
 */
public final class IdentityTranslator {
  public static enum AuthenticationType {
    KERBEROS, LOCAL_USER, ANONYMOUS
  }

  private static enum RealmTranslation {
    FIXED_REALM, CURRENT_USER_REALM, NONE
  }

  private static enum AnonymousTranslation {
    LOCAL_USER, CURRENT_USER, NONE
  }

  private static final Logger _log = LoggerFactory.getLogger(IdentityTranslator.class);
  private static final String DEFAULT_SCHEME = "viprfs";
  /**
   * The %s is passed to the String.format calls below as an argument, not as a pattern, so each
   * derived key keeps it; e.g. scheme viprfs later turns the identity key into
   * fs.viprfs.auth.identity_translation.
   */
  private static final String BASE_KEY = "fs.%s.auth";
  private static final String IDENTITY_TRANSLATION_KEY = String.format("%s.identity_translation", BASE_KEY);
  private static final String ANONYMOUS_TRANSLATION_KEY = String.format("%s.anonymous_translation", BASE_KEY);
  private static final String FIXED_REALM_KEY = String.format("%s.realm", BASE_KEY);
  private static final String AUTHENTICATION_KEY = "hadoop.security.authentication";
  private static final String LOCAL_USER_MODE_VAR = "VIPR_LOCAL_USER_MODE";
  
  public interface AclReader {
    String owner(Protocol.Acl acl);
    String group(Protocol.Acl acl);
    Protocol.Permissions permissions(Protocol.Acl acl);
    boolean extended(Protocol.Acl acl);
  }
  
  public interface AclWriter {
    String owner(String user);
    String group(String group);
    Protocol.Permissions permissions(Protocol.Permissions permissions);
    Protocol.Permissions tryUpdatePermissions(Protocol.Permissions newAttrs, Protocol.Acl fileSystemAttrsOpt);
  }
  
  private static final class Reader implements AclReader {
    private final RealmTranslation _realm;
    private final AnonymousTranslation _anon;
    /**
     * When set, it replaces anonymous owners instead of the current Hadoop user; makeReader sets
     * it to the JVM user name only when Kerberos is off.
     */
    private final String _fixedAnonymous;
    private final Configuration _conf;

    public Reader(Configuration conf, AnonymousTranslation anon, RealmTranslation realm, String fixedAnonymousOpt) {
      Validate.isNotNull(anon, "anon");
      Validate.isNotNull(realm, "realm");      
      _anon = anon;
      _realm = realm;
      _fixedAnonymous = fixedAnonymousOpt;
      _conf = conf;
    }

    @Override
    public String owner(Protocol.Acl acl) {
      // Promotion runs before realm stripping, so a promoted principal also loses its realm.
      String owner = tryPromoteAnonymous(acl.owner());
      return stripRealmIfNeeded(owner);
    }

    @Override
    public String group(Protocol.Acl acl) {
      return stripRealmIfNeeded(acl.group());
    }

    @Override
    public Protocol.Permissions permissions(Protocol.Acl acl) {
      // if anonymous is promoted to current_user,
      // then the mode bits should also be promoted.
      boolean promote = acl.owner().isEmpty() &&
          _anon == AnonymousTranslation.CURRENT_USER;
      if(!promote) {
        return acl.permissions();
      }
      return promotePermissions(acl.permissions());
    }
    
    @Override
    public boolean extended(Protocol.Acl acl) {
      return acl.extended();
    }
    
    /**
     * Only the other component and the sticky bit survive. The other bits move into the owner
     * position and group and other are cleared, so an entry readable by everyone reads as
     * owner-readable only.
     */
    private static final Protocol.Permissions promotePermissions(Protocol.Permissions permissions) {
      short other = permissions.component(Protocol.Permissions.Component.OTHER);
      short sticky = permissions.stickyBit();
      return new Protocol.Permissions((short)(sticky | (other << Protocol.Permissions.Component.OWNER.offset())));
    }

    private final String tryPromoteAnonymous(String owner) {
      boolean promote = owner.isEmpty() &&
                        _anon == AnonymousTranslation.CURRENT_USER;
      if (!promote) {
        return owner;
      }
      // A fixed anonymous user takes precedence over asking Hadoop for the current principal.
      if (_fixedAnonymous != null) {
        return _fixedAnonymous;
      }
      return ClientAuthenticator.getCurrentPrincipal( _conf );
    }

    private String stripRealmIfNeeded(String identity) {
      // FIXED_REALM and CURRENT_USER_REALM both strip on read; the reader does not tell them
      // apart.
      boolean strip = _realm != RealmTranslation.NONE;
      if (!strip) {
        return identity;
      }
      return getName(identity);
    }
  }

  private static final class Writer implements AclWriter {
    private final RealmTranslation _realm;
    private final AnonymousTranslation _anon;
    private final String _fixedRealm;
    private final boolean _isAuthenticationEnabled;
    private final Configuration _conf;
    
    public Writer(Configuration conf, AnonymousTranslation anon, RealmTranslation realm, boolean isAuthenticationEnabled, String fixedRealmOpt) {
      Validate.isNotNull(anon, "anon");
      Validate.isNotNull(realm, "realm");      
      _anon = anon;
      _realm = realm;
      _isAuthenticationEnabled = isAuthenticationEnabled;
      _fixedRealm = fixedRealmOpt;
      _conf = conf;
    }

    @Override
    public String owner(String owner) {
      return owner;
    }

    @Override
    public String group(String group) {
      return group;
    }
    
    @Override
    public Protocol.Permissions permissions(Protocol.Permissions permissions) {
      // Demotion applies only under simple authentication with CURRENT_USER translation; with
      // Kerberos, mode bits pass through unchanged.
      boolean demote = !_isAuthenticationEnabled && _anon == AnonymousTranslation.CURRENT_USER;
      if(!demote) {
        return permissions;
      }
      return demotePermissions(permissions); 
    }
    
    @Override
    public Protocol.Permissions tryUpdatePermissions(Protocol.Permissions newAttrs, Protocol.Acl fileSystemAttrsOpt) {
      // Without anonymous translation the requested bits pass through. Otherwise the existing
      // attributes are needed, and when they are absent null is returned.
      if(_anon == AnonymousTranslation.NONE) {
        return newAttrs;
      }
      if(fileSystemAttrsOpt == null) {
        return null;
      }
      // only entries owned by anonymous get demoted mode bits
      boolean demote = fileSystemAttrsOpt.owner().isEmpty();
      if(!demote) {
        return newAttrs;
      }
      return demotePermissions(newAttrs);
    }
    
    /**
     * This mirrors promotePermissions: promoting the result puts the original owner bits back in
     * the owner slot, while group bits are lost in the round trip.
     */
    private static final Protocol.Permissions demotePermissions(Protocol.Permissions permissions) {
      // for anonymous; copy owner component into other component, keep the sticky bit, unset all others.
      short owner = permissions.component(Protocol.Permissions.Component.OWNER);
      short sticky = permissions.stickyBit();
      return new Protocol.Permissions((short)(sticky | (owner << Protocol.Permissions.Component.OTHER.offset())));      
    }
  }
  
  private static final ConcurrentHashMap<String, AclReader> _readers = new ConcurrentHashMap<String, AclReader>();
  private static final ConcurrentHashMap<String, AclWriter> _writers = new ConcurrentHashMap<String, AclWriter>();
  
  public static final AclReader makeReader(Configuration conf, String scheme) throws ConfigurationException {
    // A cached reader is returned whatever conf is passed now; concurrent first calls may each
    // build one before one of them is stored.
    AclReader ret = _readers.get(scheme);
    if(ret != null) {
      return ret;
    }
    AnonymousTranslation anon = findAnonymousTranslation(conf, scheme);
    RealmTranslation realm = findRealmTranslation( conf, scheme);
    // Without Kerberos, anonymous owners map to the JVM's user.name rather than the Hadoop current
    // user.
    String fixedAnon = isAuthenticationEnabled(conf) ? null : getLocalUser();
    AclReader reader = new Reader(conf, anon, realm, fixedAnon);
    _readers.put(scheme, reader);
    return reader;
  }
  
  public static final AclWriter makeWriter(Configuration conf, String scheme) throws ConfigurationException {
    AclWriter ret = _writers.get(scheme);
    if(ret != null) {
      return ret;
    }
    AnonymousTranslation anon = findAnonymousTranslation(conf, scheme);
    RealmTranslation realm = findRealmTranslation(conf, scheme);
    boolean isAuthenticationEnabled = isAuthenticationEnabled(conf);
    // The realm key is read only for FIXED_REALM, and if it is missing, creation fails with a
    // ConfigurationException.
    String fixedRealm = realm == RealmTranslation.FIXED_REALM ? getFixedRealm(conf, scheme) : null;
    
    // The check comes before the writer is cached, so this setting fails on every call rather than
    // only the first.
    if (!isAuthenticationEnabled && realm == RealmTranslation.CURRENT_USER_REALM) {
      throw new ConfigurationException(
          "Cannot use CURRENT_USER_REALM with 'simple' authentication for '"
          + scheme
          + "'");
    }
    
    AclWriter writer = new Writer(conf, anon, realm, isAuthenticationEnabled, fixedRealm);
    _writers.put(scheme, writer);
    return writer;
  }

  public static boolean isAuthenticationEnabled(Configuration conf) throws ConfigurationException {
    return AuthenticationType.KERBEROS.equals(getAuthenticationType(conf));
  }
  
  public static AuthenticationType getAuthenticationType(Configuration conf) throws ConfigurationException {
    // A missing setting defaults to simple, and only kerberos, in any case, enables Kerberos. Any
    // other value falls through to the anonymous translation of the default viprfs scheme,
    // whatever scheme the caller uses.
    String auth = conf.get(AUTHENTICATION_KEY, "simple");
    if (auth.equalsIgnoreCase("kerberos")) {
      return AuthenticationType.KERBEROS;
    }
    AnonymousTranslation translationType = findAnonymousTranslation(conf, DEFAULT_SCHEME);
    return translationType == AnonymousTranslation.LOCAL_USER ?
                                AuthenticationType.LOCAL_USER :
                                AuthenticationType.ANONYMOUS;
  }
  
  public static final boolean isNonRealmIdentity(String identity) {
    // Null gives false rather than throwing.
    return identity != null && identity.startsWith("#");
  }
  
  public static String getLocalUser() {
    return System.getProperty("user.name");
  }
  
  private static final String getFixedRealm(Configuration conf, String scheme) throws ConfigurationException {
    String key = String.format(FIXED_REALM_KEY, scheme);
    String value = conf.get(key);
    if (value == null) {
      throw new ConfigurationException(
          "Configuration parameter "
          + key
          + " is required when "
          + "identity_translation is set to FIXED_REALM.");
    }
    return value;
  }

  private static final AnonymousTranslation findAnonymousTranslation(Configuration conf, String scheme) throws ConfigurationException {
    String key = String.format(ANONYMOUS_TRANSLATION_KEY, scheme);
    // Local user mode wins over the configuration and logs a warning each time it overrides.
    if(isLocalUserMode()) {
      _log.warn("LOCAL_USER_MODE: override configuration with '{}={}'", key, AnonymousTranslation.CURRENT_USER);
      return AnonymousTranslation.CURRENT_USER;
    }
    // A missing key means NONE. The value is upper-cased, so current_user parses, and an unknown
    // name makes valueOf throw, which becomes a ConfigurationException.
    String value = conf.get(key, AnonymousTranslation.NONE.toString());
    try {
      return AnonymousTranslation.valueOf(value.toUpperCase());
    } catch (Throwable e) {
      throw new ConfigurationException(
          "Unexpected value for configuration parameter "
          + key
          + ".  Supported values are NONE(default), and CURRENT_USER.");
    }
  }
    
  private static final RealmTranslation findRealmTranslation(Configuration conf, String scheme) throws ConfigurationException {
    String key = String.format(IDENTITY_TRANSLATION_KEY, scheme);
    if(isLocalUserMode()) {
      _log.warn("LOCAL_USER_MODE: override configuration with '{}={}'", key, RealmTranslation.CURRENT_USER_REALM);
      return RealmTranslation.CURRENT_USER_REALM;
    }
    
    // Parsed the same way as the anonymous translation, defaulting to NONE.
    String value = conf.get(key, RealmTranslation.NONE.toString());
    try {
      return RealmTranslation.valueOf(value.toUpperCase());
    } catch (Throwable e) {
      throw new ConfigurationException(
          "Unexpected value for configuration parameter "
          + key
          + ".  Supported values are NONE(default), FIXED_REALM, and CURRENT_USER_REALM.");      
    }
  }
  
  private static boolean isLocalUserMode() {
    String value = System.getenv(LOCAL_USER_MODE_VAR);
    if(value == null) {
      return false;
    }
    // Only true or 1, ignoring case, enable the mode; any other value, such as yes, leaves it off.
    return value.equalsIgnoreCase("true") || (value.equalsIgnoreCase("1"));
  }
  
  private static boolean isIdentity(String candidate) {
    return !candidate.equals(getName(candidate));
  }

  /**
   * Get short name, ie strip off realm.
   * @param identity
   * @return unprincipled name
   */
  private static String getName(String identity) {
    // An empty identity, the anonymous owner, is returned unchanged instead of being parsed.
    if(identity.length() < 1) {
      return identity;
    }
    
    String shortName = identity;
    try {
      // getShortName applies Hadoop's configured auth_to_local rules and throws IOException when
      // none of them yields a name.
      KerberosName kname = new KerberosName(identity);
      String serviceName = kname.getServiceName();
      shortName = kname.getShortName();
      if(_log.isDebugEnabled())
        _log.debug("getName called for Identity : " + identity + ", serviceName: " + serviceName + ", shortName: " + shortName);
    } catch (IOException e) {
      int at = identity.indexOf("@"); // get rid of 'realm'
      if(at == -1 || at == 0) {
        return identity;
      }
      String noRealm = identity.substring(0, at);
      int slash = noRealm.indexOf("/"); // get rid of the instance part, e.g. 'service/host'
      if(slash == -1) {
        return noRealm;
      }
      shortName = noRealm.substring(0, slash);
    }
    return shortName;
  }
  
  private static String getRealm(String identity) {
    int at = identity.indexOf("@");
    if(at == -1 || at == identity.length()) {
      return "";
    }
    return identity.substring(at+1);
  }
}
