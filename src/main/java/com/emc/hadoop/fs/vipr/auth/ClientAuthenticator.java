/*
 * Produces a Kerberos GSS-API initial context token for a service principal on behalf of a Hadoop
 * user. getAuthToken runs TokenGenerator inside the user's doAs, so the GSS calls see that user's
 * credentials, and turns a null result into an IOException. getCurrentPrincipal only reports the
 * current Hadoop user name.
 */
package com.emc.hadoop.fs.vipr.auth;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.security.PrivilegedAction;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kerberos implementation of an authentication client.
 */
public final class ClientAuthenticator {
  private static final Logger _log = LoggerFactory.getLogger(ClientAuthenticator.class);

  /**
   * conf is not used; the name comes from the current UserGroupInformation, and an IOException
   * from that lookup is rethrown unchecked.
   */
  public static final String getCurrentPrincipal(Configuration conf) {
    try {
      UserGroupInformation user = UserGroupInformation.getCurrentUser();
      return user.getUserName();      
    }
    catch(IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public static final ByteString getAuthToken(UserGroupInformation ugi, Configuration conf, String servicePrincipal) throws IOException {
    String clientName = ugi.getUserName();
        
    // doAs runs the action under ugi's subject, which holds the Kerberos tickets the GSS
    // credential lookup relies on.
    byte[] token = ugi.doAs(new TokenGenerator(clientName, servicePrincipal));
    if(token == null) {
      throw new IOException("Unable to obtain the kerberos principal (did you kinit?)");
    }
    return ByteString.copyFrom(token);
  }
  
  private static final class TokenGenerator implements PrivilegedAction<byte[]> {
    private static final Logger _log = LoggerFactory.getLogger(TokenGenerator.class);
    /**
     * Set once by the static block; if the Oid cannot be built, the error is logged and the field
     * stays null.
     */
    private static Oid KERBEROS_OID;    
    private final String _clientName;
    private final String _servicePrincipal;
    
    static {
      try {
        KERBEROS_OID = new Oid("1.2.840.113554.1.2.2");
      } catch(Exception e) {
        _log.error("Unable to generate OID for kerberos", e);
      }
    }
    
    public TokenGenerator(String clientName, String servicePrincipal) {
      _clientName = clientName;
      _servicePrincipal = servicePrincipal;
    }
    
    @Override
    public byte[] run() {
      try {
        GSSManager gssManager = GSSManager.getInstance();
        GSSName clientName = gssManager.createName(_clientName, GSSName.NT_USER_NAME);
        // A null name type makes GSS use its default name type for the service principal string.
        GSSName serviceName = gssManager.createName(_servicePrincipal, null);
        
        // credential lifetime of 20 hours, used for initiating contexts only
        GSSCredential clientCredentials = gssManager.createCredential(clientName, 20*60*60, KERBEROS_OID, GSSCredential.INITIATE_ONLY);
        GSSContext gssContext = gssManager.createContext(serviceName, KERBEROS_OID, clientCredentials, GSSContext.DEFAULT_LIFETIME);
        
        try {
          // An empty input token asks initSecContext for the first token of the exchange, which is
          // the value returned. The context is disposed right after, since only that token is
          // needed.
          byte[] token = new byte[0];
          return gssContext.initSecContext(token, 0, token.length);
        } finally {
          gssContext.dispose(); 
        }
             
      } catch (Throwable e) {
        if(e instanceof GSSException) {
          GSSException gsse = (GSSException)e;
          // no credentials available (e.g. no ticket was fetched)
          if(gsse.getMajor() == GSSException.NO_CRED && gsse.getMinor() == -1) {
            return null;
          }
        }
        _log.error("Could not get auth token:", e);
        return null;
      }
      
    }
  }
}
