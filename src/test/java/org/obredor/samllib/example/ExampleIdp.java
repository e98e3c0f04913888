/*
 * Implements the SPI for the tests and for manual runs, with one fixed service provider and keys
 * read from a PKCS#12 keystore. start initializes OpenSAML, builds the credentials, and mounts
 * IdpServlet on an embedded Jetty server bound to loopback; main then blocks on that server. No
 * login is ever carried out: a missing user or a forced login ends in 401.
 */
package org.obredor.samllib.example;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import jakarta.servlet.http.Cookie;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import obredor.shaded.org.opensaml.core.config.InitializationService;
import obredor.shaded.org.opensaml.security.credential.Credential;
import obredor.shaded.org.opensaml.security.x509.BasicX509Credential;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.obredor.samllib.IdpServlet;
import org.obredor.samllib.spi.Identity;
import org.obredor.samllib.spi.IdentityProviderSpi;

/**
 * An example caller of samllib: serves {@link IdpServlet} at /sso on 127.0.0.1.
 * Arguments: a PKCS#12 keystore (key entry "idp" signs responses, certificate "sp" checks requests),
 * its password, the service provider's entity ID and the port.
 * A cookie "user" holding an e-mail address stands in for the caller's own login session.
 */
public class ExampleIdp implements IdentityProviderSpi {

    private final Credential signingCredential;
    private final Credential serviceProviderCredential;
    private final String serviceProviderEntityId;
    private final String location;

    public ExampleIdp(KeyStore keyStore, String password, String serviceProviderEntityId, String location)
            throws GeneralSecurityException {
        this.signingCredential = new BasicX509Credential((X509Certificate) keyStore.getCertificate("idp"),
                (PrivateKey) keyStore.getKey("idp", password.toCharArray()));
        // Certificate only, with no private key: this credential can verify the SP's signatures
        // but can never sign.
        this.serviceProviderCredential = new BasicX509Credential((X509Certificate) keyStore.getCertificate("sp"));
        this.serviceProviderEntityId = serviceProviderEntityId;
        this.location = location;
    }

    public static Server start(String keyStore, String password, String serviceProviderEntityId, int port) throws Exception {
        // Must run before any OpenSAML object is built or parsed, and that includes the tests that
        // unmarshal responses.
        InitializationService.initialize();
        KeyStore store = KeyStore.getInstance(new File(keyStore), password.toCharArray());
        // Must match the host, the port and the path where the servlet is mounted below.
        String location = "http://127.0.0.1:" + port + "/sso";
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new IdpServlet(new ExampleIdp(store, password, serviceProviderEntityId, location))), "/sso");
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // join blocks the main thread until the server stops.
        start(args[0], args[1], args[2], Integer.parseInt(args[3])).join();
    }

    @Override
    public Optional<Identity> getLoggedInIdentity(HttpServletRequestFacade req) {
        // getCookies can give null when a request has no cookies, hence the empty array; if
        // several cookies are named user, the first one wins.
        return Arrays.stream(Optional.ofNullable(req.getCookies()).orElse(new Cookie[0]))
                .filter(cookie -> cookie.getName().equals("user"))
                .findFirst()
                .map(cookie -> new Identity() {
                    @Override
                    public String getName() {
                        return cookie.getValue().split("@")[0];
                    }

                    @Override
                    public String getEmailAddress() {
                        return cookie.getValue();
                    }
                });
    }

    @Override
    public boolean hasAuthenticated(HttpServletRequestFacade req) {
        // Always false, so a request with ForceAuthn=true gets 401 even when it carries a user
        // cookie.
        return false;
    }

    @Override
    public void initiateLogin(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        // There is no login page; the caller only ever receives a 401.
        resp.sendError(401);
    }

    @Override
    public boolean isServiceProvider(String entityId) {
        // Called on the configured ID, so a null entityId simply gives false.
        return serviceProviderEntityId.equals(entityId);
    }

    @Override
    public Credential getServiceProviderCredential(String entityId) {
        // Ignores entityId; there is only one SP here, and isServiceProvider has already limited
        // callers to it.
        return serviceProviderCredential;
    }

    @Override
    public Credential getSigningCredential() {
        return signingCredential;
    }

    @Override
    public String nextResponseID() {
        // The underscore keeps the value a valid XML ID, which may not begin with a digit, as a
        // UUID can.
        return "_" + UUID.randomUUID();
    }

    @Override
    public String nextAssertionID() {
        return "_" + UUID.randomUUID();
    }

    @Override
    public String getLocation() {
        return location;
    }
}
