// Stand-in for OpenSAML 5's decoder: OpenSAML 4.0.1's, relocated to ...Base when shaded, taking the request from a supplier.
package obredor.shaded.org.opensaml.saml.saml2.binding.decoding.impl;

import javax.servlet.http.HttpServletRequest;

import net.shibboleth.shared.primitive.NonnullSupplier;

public class HTTPRedirectDeflateDecoder extends org.opensaml.saml.saml2.binding.decoding.impl.HTTPRedirectDeflateDecoder {

    /**
     * Gets the request now; OpenSAML 5 keeps the supplier.
     */
    public void setHttpServletRequestSupplier(NonnullSupplier<HttpServletRequest> supplier) {
        setHttpServletRequest(supplier.get());
    }
}
