/*
 * Callbacks the servlet relies on: who is logged in and whether a login must be started, which
 * issuers are known and the credential that checks each one's requests, the key that signs
 * responses, fresh IDs, and the URL of its own endpoint.
 */
package org.obredor.samllib.spi;

import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;
import java.util.Optional;

import obredor.shaded.org.opensaml.security.credential.Credential;

/**
 * What the caller of {@link org.obredor.samllib.IdpServlet} provides: its users, its service providers and its keys.
 */
public interface IdentityProviderSpi {

    Optional<Identity> getLoggedInIdentity(HttpServletRequestFacade req);

    boolean hasAuthenticated(HttpServletRequestFacade req);

    void initiateLogin(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException;

    boolean isServiceProvider(String entityId);

    Credential getServiceProviderCredential(String entityId);

    Credential getSigningCredential();

    String nextResponseID();

    String nextAssertionID();

    String getLocation();
}
