/*
 * STAND-IN: the Kerberos side of the stand-in data node server. It logs in as the service
 * principal from its keytab and accepts the single AP-REQ token that the client sends, with the
 * JDK's GSS API, to learn the client principal.
 */
package com.emc.vipr.hdfs.stub;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/** Accepts Kerberos tokens for a service principal whose key is in a keytab. */
public final class KeytabAcceptor implements DataNodeServer.KerberosAcceptor {

    private final Subject _subject;

    public KeytabAcceptor(final String principal, final File keytab) throws Exception {
        Configuration jaas = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                Map<String, String> options = new HashMap<String, String>();
                options.put("principal", principal);
                options.put("keyTab", keytab.getAbsolutePath());
                options.put("useKeyTab", "true");
                options.put("storeKey", "true");
                options.put("doNotPrompt", "true");
                options.put("isInitiator", "false");
                options.put("refreshKrb5Config", "true");
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        LoginContext login = new LoginContext("datanode", new Subject(), null, jaas);
        login.login();
        _subject = login.getSubject();
    }

    /** The client principal's short name: its first component, without instance or realm. */
    @Override
    public String accept(final byte[] token) throws Exception {
        String principal = Subject.doAs(_subject, new PrivilegedExceptionAction<String>() {
            public String run() throws Exception {
                GSSManager manager = GSSManager.getInstance();
                GSSCredential credential = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                        new Oid("1.2.840.113554.1.2.2"), GSSCredential.ACCEPT_ONLY);
                GSSContext context = manager.createContext(credential);
                try {
                    context.acceptSecContext(token, 0, token.length);
                    return context.getSrcName().toString();
                } finally {
                    context.dispose();
                }
            }
        });
        return principal.split("[/@]")[0];
    }
}
