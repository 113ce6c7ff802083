package com.emc.hadoop.fs.vipr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.emc.hadoop.fs.vipr.auth.ViPRDelegationTokenIdentifier;
import com.emc.vipr.hdfs.stub.KeytabAcceptor;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.UserGroupInformation.AuthenticationMethod;
import org.apache.hadoop.security.token.Token;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Delegation tokens and Kerberos authentication, against a real KDC and the stand-in server (a JVM of its own). */
public class KerberosJobsTest {

    private static final String REALM = "EXAMPLE.COM";
    private static SimpleKdcServer kdc;
    private static StandInCluster cluster;

    @BeforeClass
    public static void start() throws Exception {
        File work = new File("target/kdc-" + System.nanoTime()).getAbsoluteFile();
        work.mkdirs();
        // Binding to port 0 lets the system pick a free port. The socket is closed so the KDC can
        // listen on that number over TCP.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(work);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(REALM);
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        kdc.init();
        kdc.start();
        // The JVM's Kerberos code reads this file to find the realm and the KDC, so it is set
        // before the keytab login below.
        System.setProperty("java.security.krb5.conf", new File(work, "krb5.conf").getPath());
        File clientKeytab = new File(work, "alice.keytab");
        File serviceKeytab = new File(work, "vipr.keytab");
        // Two principals with keytabs: alice for the client and vipr/localhost for the service.
        kdc.createAndExportPrincipals(clientKeytab, "alice");
        kdc.createAndExportPrincipals(serviceKeytab, "vipr/localhost");

        cluster = new StandInCluster(1);
        cluster.server.setKerberosAcceptor(new KeytabAcceptor("vipr/localhost@" + REALM, serviceKeytab));
        cluster.conf.set("hadoop.security.authentication", "kerberos");
        // Hadoop replaces _HOST with the host contacted. With loopback hosts the test expects it
        // to match vipr/localhost, the principal that the acceptor holds.
        cluster.conf.set("viprfs.security.principal", "vipr/_HOST@" + REALM);
        UserGroupInformation.setConfiguration(cluster.conf);
        // alice becomes the JVM's login user, which clients made outside doAs and getLoginUser
        // both use.
        UserGroupInformation.loginUserFromKeytab("alice@" + REALM, clientKeytab.getPath());
    }

    @AfterClass
    public static void stop() throws Exception {
        cluster.server.close();
        kdc.stop();
    }

    /**
     * Under user, makes a new client, creates the file at path and returns its owner as read back.
     * T is that String owner cast unchecked, so callers must expect a String.
     */
    private static <T> T as(UserGroupInformation user, final Configuration conf, final String path) throws Exception {
        return user.doAs(new PrivilegedExceptionAction<T>() {
            @SuppressWarnings("unchecked")
            public T run() throws Exception {
                FileSystem fs = FileSystem.newInstance(URI.create(StandInCluster.BUCKET_URI), conf);
                try {
                    fs.create(new Path(path)).close();
                    return (T) fs.getFileStatus(new Path(path)).getOwner();
                } finally {
                    fs.close();
                }
            }
        });
    }

    @Test
    public void filesMadeUnderKerberosBelongToThePrincipal() throws Exception {
        assertEquals("alice", as(UserGroupInformation.getLoginUser(), cluster.conf, "/kerberos/f"));
    }

    @Test
    public void aDelegationTokenAuthenticatesItsHolder() throws Exception {
        FileSystem fs = FileSystem.newInstance(URI.create(StandInCluster.BUCKET_URI), cluster.conf);
        // Issued for alice, the login user, with yarn as renewer.
        Token<?> token = fs.getDelegationToken("yarn");
        // Each request closes its connection.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) {
            fs.getDelegationToken("yarn");
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 5);
        fs.close();
        assertEquals(ViPRDelegationTokenIdentifier.VIPRFS_DELEGATION_KIND, token.getKind());
        // decodeIdentifier rebuilds the identifier class registered for this token kind from the
        // token's bytes.
        ViPRDelegationTokenIdentifier id = (ViPRDelegationTokenIdentifier) token.decodeIdentifier();
        assertEquals("alice", id.getUser().getShortUserName());
        assertTrue(id.expiration() > System.currentTimeMillis());

        // holder has no Kerberos login of its own, so only the token lets it in; the file it makes
        // is owned by alice, for whom the token was issued.
        UserGroupInformation holder = UserGroupInformation.createRemoteUser("holder");
        holder.addToken(token);
        assertEquals("alice", as(holder, cluster.conf, "/delegated/f"));
    }

    @Test
    public void refusedWithoutPrincipalTicketOrIssuedToken() throws Exception {
        Configuration noPrincipal = new Configuration(cluster.conf);
        noPrincipal.unset("viprfs.security.principal");
        try {
            // Expected to fail while the client is being set up, before any request.
            FileSystem.newInstance(URI.create(StandInCluster.BUCKET_URI), noPrincipal);
            fail("no principal setting");
        } catch (ConfigurationException expected) {
        }

        // A Kerberos user with no credentials; the message must point the user to kinit.
        UserGroupInformation noTicket = UserGroupInformation.createRemoteUser("nobody");
        noTicket.setAuthenticationMethod(AuthenticationMethod.KERBEROS);
        try {
            as(noTicket, cluster.conf, "/refused/f");
            fail("no ticket");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("did you kinit?"));
        }

        UserGroupInformation forger = UserGroupInformation.createRemoteUser("forger");
        // An identifier for alice that never expires, carried with a made-up password and the ViPR
        // service. The server did not issue it, so the request must be refused.
        ViPRDelegationTokenIdentifier id = new ViPRDelegationTokenIdentifier(new Text("alice"), Long.MAX_VALUE);
        forger.addToken(new Token<ViPRDelegationTokenIdentifier>(id.getBytes(), new byte[32],
                ViPRDelegationTokenIdentifier.VIPRFS_DELEGATION_KIND, new Text("ViPR")));
        try {
            as(forger, cluster.conf, "/refused/g");
            fail("a token the server did not issue");
        } catch (AccessControlException expected) {
        }
    }
}
