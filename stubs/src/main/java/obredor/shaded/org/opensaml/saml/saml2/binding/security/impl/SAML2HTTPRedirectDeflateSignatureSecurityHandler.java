// Stand-in for OpenSAML 5's handler: OpenSAML 4.0.1's, relocated to ...Base when shaded, taking the request from a supplier.
package obredor.shaded.org.opensaml.saml.saml2.binding.security.impl;

import javax.servlet.http.HttpServletRequest;

import net.shibboleth.shared.primitive.NonnullSupplier;

public class SAML2HTTPRedirectDeflateSignatureSecurityHandler
        extends org.opensaml.saml.saml2.binding.security.impl.SAML2HTTPRedirectDeflateSignatureSecurityHandler {

    /**
     * Gets the request now; OpenSAML 5 keeps the supplier.
     */
    public void setHttpServletRequestSupplier(NonnullSupplier<HttpServletRequest> supplier) {
        setHttpServletRequest(supplier.get());
    }
}
