/*
 * Acts as a SAML 2.0 identity provider for requests sent with the HTTP-Redirect binding. A GET
 * request is decoded into an AuthnRequest, which must come from an issuer the SPI recognises and
 * must carry a redirect signature that verifies against that issuer's credential. Once it passes,
 * the SPI either starts a login or supplies the logged-in identity, and a signed Response is built
 * for that identity. The Response is serialized, base64-encoded and returned inside an HTML page
 * rendered from a classpath template. The steps run in a fixed order: decode, validate, check
 * login, build and sign, encode, render, and the only state kept between requests is the SPI
 * passed to the constructor.
 */
package org.obredor.samllib;

import com.kantegasso.servlet.http.HttpServletFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;

import obredor.shaded.com.google.common.io.ByteStreams;
import obredor.shaded.org.opensaml.core.config.ConfigurationService;
import obredor.shaded.org.opensaml.core.xml.config.XMLObjectProviderRegistry;
import obredor.shaded.org.opensaml.core.xml.io.MarshallerFactory;
import obredor.shaded.org.opensaml.core.xml.io.MarshallingException;
import obredor.shaded.org.opensaml.core.xml.schema.XSString;
import obredor.shaded.org.opensaml.core.xml.schema.impl.XSStringBuilder;
import obredor.shaded.org.opensaml.core.xml.util.XMLObjectSupport;
import obredor.shaded.org.opensaml.messaging.context.MessageContext;
import obredor.shaded.org.opensaml.messaging.decoder.MessageDecodingException;
import obredor.shaded.org.opensaml.messaging.handler.MessageHandlerException;
import obredor.shaded.org.opensaml.saml.common.messaging.context.SAMLPeerEntityContext;
import obredor.shaded.org.opensaml.saml.common.messaging.context.SAMLProtocolContext;
import obredor.shaded.org.opensaml.saml.saml2.binding.decoding.impl.HTTPRedirectDeflateDecoder;
import obredor.shaded.org.opensaml.saml.saml2.binding.security.impl.SAML2HTTPRedirectDeflateSignatureSecurityHandler;
import obredor.shaded.org.opensaml.saml.saml2.core.Assertion;
import obredor.shaded.org.opensaml.saml.saml2.core.Attribute;
import obredor.shaded.org.opensaml.saml.saml2.core.AttributeStatement;
import obredor.shaded.org.opensaml.saml.saml2.core.AttributeValue;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnContext;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnContextClassRef;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnRequest;
import obredor.shaded.org.opensaml.saml.saml2.core.AuthnStatement;
import obredor.shaded.org.opensaml.saml.saml2.core.Conditions;
import obredor.shaded.org.opensaml.saml.saml2.core.Issuer;
import obredor.shaded.org.opensaml.saml.saml2.core.NameID;
import obredor.shaded.org.opensaml.saml.saml2.core.Response;
import obredor.shaded.org.opensaml.saml.saml2.core.Status;
import obredor.shaded.org.opensaml.saml.saml2.core.StatusCode;
import obredor.shaded.org.opensaml.saml.saml2.core.Subject;
import obredor.shaded.org.opensaml.saml.saml2.core.SubjectConfirmation;
import obredor.shaded.org.opensaml.saml.saml2.core.SubjectConfirmationData;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.AssertionBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.AttributeBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.AttributeStatementBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.AuthnContextBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.AuthnContextClassRefBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.AuthnStatementBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.ConditionsBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.IssuerBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.NameIDBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.ResponseBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.StatusBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.StatusCodeBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.SubjectBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.SubjectConfirmationBuilder;
import obredor.shaded.org.opensaml.saml.saml2.core.impl.SubjectConfirmationDataBuilder;
import obredor.shaded.org.opensaml.security.credential.Credential;
import obredor.shaded.org.opensaml.security.credential.CredentialResolver;
import obredor.shaded.org.opensaml.security.credential.impl.StaticCredentialResolver;
import obredor.shaded.org.opensaml.xmlsec.SignatureValidationParameters;
import obredor.shaded.org.opensaml.xmlsec.context.SecurityParametersContext;
import obredor.shaded.org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import obredor.shaded.org.opensaml.xmlsec.signature.Signature;
import obredor.shaded.org.opensaml.xmlsec.signature.impl.SignatureBuilder;
import obredor.shaded.org.opensaml.xmlsec.signature.support.SignatureException;
import obredor.shaded.org.opensaml.xmlsec.signature.support.Signer;
import obredor.shaded.org.opensaml.xmlsec.signature.support.impl.ExplicitKeySignatureTrustEngine;

import net.shibboleth.shared.codec.Base64Support;
import net.shibboleth.shared.codec.EncodingException;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.servlet.HttpServletSupport;
import net.shibboleth.shared.xml.SerializeSupport;

import org.apache.commons.text.StringEscapeUtils;
import org.obredor.samllib.annotation.Trusted;
import org.obredor.samllib.spi.Identity;
import org.obredor.samllib.spi.IdentityProviderSpi;

import static java.lang.String.format;
import static java.lang.System.lineSeparator;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Every decision that depends on deployment goes through the SPI. That covers which issuers are
 * service providers, their credentials, login state, response and assertion IDs, the issuer
 * location and the signing credential.
 */
public class IdpServlet extends HttpServletFacade {

    /**
     * Set once in the constructor and only read afterwards, so one instance can serve all requests
     * with the same provider.
     */
    private final IdentityProviderSpi identityProviderSpi;

    public IdpServlet(IdentityProviderSpi identityProviderSpi) {
        this.identityProviderSpi = identityProviderSpi;
    }

    /**
     * There are four outcomes: a 400 when validation fails, a login started through the SPI, an
     * HTML post page on success, or a 400 when the decoded message is not an AuthnRequest. Checked
     * failures from decoding, initialisation, marshalling and encoding are rethrown unchecked
     * instead of being answered with an error status.
     */
    protected void doGetKsso(HttpServletRequestFacade req, HttpServletResponseFacade resp) throws IOException {
        HTTPRedirectDeflateDecoder deflateDecoder = new HTTPRedirectDeflateDecoder();
        // The decoder reads the SAMLRequest query parameter from the underlying servlet request
        // through this supplier, so it must be set before initialize.
        deflateDecoder.setHttpServletRequestSupplier(req::getHttpServletRequest);
        try {
            // initialize must come before decode; decode then inflates and unmarshalls the request
            // into the message context that later steps read.
            deflateDecoder.initialize();
            deflateDecoder.decode();
            MessageContext messageContext = deflateDecoder.getMessageContext();
            // A null issuer, an unknown issuer and a bad or absent signature all produce the same
            // bare 400, with no detail sent back.
            if (!validateSignature(req, messageContext)) {
                // User has supplied illegal or manipulated authnrequest. Send error.
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            if (messageContext.getMessage() instanceof AuthnRequest) {

                AuthnRequest authnRequest = (AuthnRequest) messageContext.getMessage();
                Optional<Identity> identity = identityProviderSpi.getLoggedInIdentity(req);

                // A login is started when forceAuthn is set and the SPI reports no fresh
                // authentication, or when no identity is logged in at all. For example, with
                // forceAuthn false and an identity present, the code goes straight to building the
                // response.
                if ((authnRequest.isForceAuthn() && !identityProviderSpi.hasAuthenticated(req)) || !identity.isPresent()) {
                    // TODO keep authnrequest somewhere after user has entered username/password information
                    identityProviderSpi.initiateLogin(req, resp);
                    return;
                }

                Response response = buildResponse(authnRequest, identity.get());
                String messageXML = SerializeSupport.nodeToString(XMLObjectSupport.marshall(response));
                // The false argument asks for base64 without line breaks, so the whole value fits
                // in a single hidden form field.
                String encodedMessage = Base64Support.encode(messageXML.getBytes("UTF-8"), false);
                // Headers and content type are set before getWriter is called, because the
                // encoding has to be fixed before any body is written.
                HttpServletSupport.addNoCacheHeaders(resp);
                HttpServletSupport.setUTF8Encoding(resp);
                HttpServletSupport.setContentType(resp, "text/html");
                URL template = getClass().getResource("/idp/post.html");
                // The destination is the AssertionConsumerServiceURL taken from the request, the
                // relay state is always empty and no extra form fields are added.
                resp.getWriter().write(render(template, authnRequest.getAssertionConsumerServiceURL(), encodedMessage, "", new HashMap<>()));

                return;
            }
        } catch (MessageDecodingException |
                ComponentInitializationException |
                MarshallingException |
                EncodingException e) {
            throw new RuntimeException(e);
        }


        // Reached only when no earlier branch returned, meaning the decoded message was not an
        // AuthnRequest.
        resp.sendError(HttpServletResponse.SC_BAD_REQUEST);


    }

    /**
     * The checks run in order and stop at the first failure: the message type, then the presence
     * of an Issuer, then SPI registration, then the signature. Because of this order, the SPI's
     * credential lookup only ever sees issuers it has already accepted.
     */
    private boolean validateSignature(HttpServletRequestFacade req, MessageContext messageContext) {

        if (!(messageContext.getMessage() instanceof AuthnRequest)) {
            return false;
        }
        AuthnRequest authnRequest = (AuthnRequest) messageContext.getMessage();
        if (authnRequest.getIssuer() == null) {
            return false;
        }
        String issuer = authnRequest.getIssuer().getValue();

        if (!identityProviderSpi.isServiceProvider(issuer)) {
            return false;
        }

        if (!validateSignature(req, messageContext, issuer)) {
            return false;
        }

        return true;
    }

    /**
     * Populates the subcontexts the redirect signature handler reads: a peer entity context, which
     * the handler marks authenticated on success, a protocol context and the signature validation
     * parameters. It then runs the handler against the query-string signature.
     */
    private boolean validateSignature(HttpServletRequestFacade req, MessageContext messageContext, String issuer) {

        try {
            SAMLPeerEntityContext peerEntityContext = new SAMLPeerEntityContext();
            peerEntityContext.setRole(new QName("p:p"));
            messageContext.addSubcontext(peerEntityContext);

            SAMLProtocolContext samlProtocolContext = new SAMLProtocolContext();
            samlProtocolContext.setProtocol("proto");
            messageContext.addSubcontext(samlProtocolContext);


            SecurityParametersContext securityParametersContext = new SecurityParametersContext();
            SignatureValidationParameters params = new SignatureValidationParameters();
            // Only this issuer's credential is used; both resolvers below are fixed to it, so a
            // signature made with any other key cannot pass the trust engine.
            Credential serviceProviderCredential = identityProviderSpi.getServiceProviderCredential(issuer);
            CredentialResolver credentialResolver = new StaticCredentialResolver(serviceProviderCredential);
            params.setSignatureTrustEngine(new ExplicitKeySignatureTrustEngine(credentialResolver, new StaticKeyInfoCredentialResolver(serviceProviderCredential)));
            securityParametersContext.setSignatureValidationParameters(params);
            messageContext.addSubcontext(securityParametersContext);

            SAML2HTTPRedirectDeflateSignatureSecurityHandler  signatureSecurityHandler = new SAML2HTTPRedirectDeflateSignatureSecurityHandler();
            signatureSecurityHandler.setHttpServletRequestSupplier(req::getHttpServletRequest);
            signatureSecurityHandler.initialize();
            // The handler can return normally without marking the peer authenticated, so the flag
            // is checked as well as relying on exceptions.
            signatureSecurityHandler.invoke(messageContext);
            if (!peerEntityContext.isAuthenticated()) {
                return false;
            }
        } catch (ComponentInitializationException e){
            throw new RuntimeException(e);
        } catch (MessageHandlerException e ) {
            return false;
        }

        return true;
    }


    /**
     * Uses HTML4 entity escaping, so for example a double quote becomes &quot; and a value cannot
     * close the quoted attribute it is inserted into.
     */
    public static String escapeHtml(String s) {
        return StringEscapeUtils.escapeHtml4(s);
    }



    /**
     * The template is used as a String.format pattern with four %s slots filled in order: uri,
     * encoded message, relay state and the extra-field markup. Each value is escaped before
     * insertion but the template itself is not, so any literal percent sign in it must be written
     * %%.
     */
    public static String render(
            @Trusted URL resource,
            String uri,
            String encodedSamlMessage,
            String relayState,
            Map<String, String> params) throws IOException {
        // Each map entry becomes one hidden input with an escaped name and value. Because reduce
        // starts from an empty string, an empty map yields "" and a non-empty one begins with a
        // line separator; {a=1} yields a line separator followed by <input type="hidden" name="a"
        // value="1">.
        String sanitizedExtraParams = params.entrySet().stream()
                .map(paramKeyValue ->
                        format("<input type=\"hidden\" name=\"%s\" value=\"%s\">",
                                escapeHtml(paramKeyValue.getKey()),
                                escapeHtml(paramKeyValue.getValue())))
                .reduce("", (a,b) -> a+lineSeparator()+b);

        // try-with-resources closes the stream even when reading or formatting throws. The
        // template bytes are decoded as UTF-8 whatever the platform default is.
        try (InputStream is = resource.openStream()) {
            final String template = new String(ByteStreams.toByteArray(is), UTF_8);
            return format(
                    template,
                    escapeHtml(uri),
                    escapeHtml(encodedSamlMessage),
                    escapeHtml(relayState),
                    sanitizedExtraParams);
        }
    }

    /**
     * Builds a success Response tied to the request ID, holding one assertion. The assertion names
     * the user by email address and carries a bearer confirmation bound to the ACS URL and the
     * request ID, time conditions, an authentication statement and name and email attributes. The
     * Response is then signed, so the returned object already holds its signed DOM.
     */
    private Response buildResponse(AuthnRequest authnRequest, Identity user) {
        try {
            Response response = new ResponseBuilder().buildObject();
            response.setID(identityProviderSpi.nextResponseID());
            Status status = new StatusBuilder().buildObject();
            StatusCode statusCode = new StatusCodeBuilder().buildObject();
            statusCode.setValue(StatusCode.SUCCESS);
            status.setStatusCode(statusCode);
            response.setStatus(status);
            // Instant.now is called separately for each timestamp, so the instants in one response
            // can differ by the few moments spent building it.
            response.setIssueInstant(Instant.now());
            response.setInResponseTo(authnRequest.getID());

            Assertion assertion = new AssertionBuilder().buildObject();
            assertion.setID(identityProviderSpi.nextAssertionID());
            assertion.setIssueInstant(Instant.now());
            Issuer issuer = new IssuerBuilder().buildObject();
            issuer.setValue(identityProviderSpi.getLocation());
            assertion.setIssuer(issuer);

            Subject subject = new SubjectBuilder().buildObject();
            NameID nameID = new NameIDBuilder().buildObject();
            nameID.setValue(user.getEmailAddress());
            subject.setNameID(nameID);

            SubjectConfirmation subjectConfirmation = new SubjectConfirmationBuilder().buildObject();
            subjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
            SubjectConfirmationData subjectConfirmationData = new SubjectConfirmationDataBuilder().buildObject();
            // If the assertion is built at time t, the bearer confirmation expires at t+300s,
            // matching the Conditions upper bound set below.
            subjectConfirmationData.setNotOnOrAfter(Instant.now().plusSeconds(300));
            subjectConfirmationData.setRecipient(authnRequest.getAssertionConsumerServiceURL());
            subjectConfirmationData.setInResponseTo(authnRequest.getID());
            subjectConfirmation.setSubjectConfirmationData(subjectConfirmationData);

            subject.getSubjectConfirmations().add(subjectConfirmation);
            assertion.setSubject(subject);
            Conditions conditions = new ConditionsBuilder().buildObject();
            // The lower bound is set 60 seconds in the past, so the assertion is valid from t-60s
            // to t+300s. A receiver whose clock runs up to a minute behind still accepts it.
            conditions.setNotBefore(Instant.now().minusSeconds(60));
            conditions.setNotOnOrAfter(Instant.now().plusSeconds(300));
            assertion.setConditions(conditions);

            AuthnStatement authnStatement = new AuthnStatementBuilder().buildObject();
            authnStatement.setAuthnInstant(Instant.now());
            AuthnContext authnContext = new AuthnContextBuilder().buildObject();
            AuthnContextClassRef authnContextClassRef = new AuthnContextClassRefBuilder().buildObject();
            authnContextClassRef.setURI("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport");
            authnContext.setAuthnContextClassRef(authnContextClassRef);
            authnStatement.setAuthnContext(authnContext);
            assertion.getStatements().add(authnStatement);

            AttributeStatement attributeStatement = new AttributeStatementBuilder().buildObject();
            assertion.getAttributeStatements().add(attributeStatement);
            // Both attributes are single-valued xs:string attributes, named with the claim URIs
            // and filled from the identity's name and email address.
            Attribute nameAttribute = stringAttribute("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name", user.getName());
            attributeStatement.getAttributes().add(nameAttribute);
            Attribute emailAttribute = stringAttribute("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress", user.getEmailAddress());
            attributeStatement.getAttributes().add(emailAttribute);


            response.getAssertions().add(assertion);


            // The signature is attached to the Response only, not to the assertion, with exclusive
            // canonicalization and the signing credential from the SPI.
            Signature signature = new SignatureBuilder().buildObject();
            signature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
            signature.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
            signature.setSigningCredential(identityProviderSpi.getSigningCredential());
            response.setSignature(signature);

            MarshallerFactory marshallerFactory = ConfigurationService.get(XMLObjectProviderRegistry.class).getMarshallerFactory();
            // Marshalling has to happen before signObject, because signing works on the DOM that
            // marshalling creates; changing the XML object after this point would not be reflected
            // in the signed DOM.
            marshallerFactory.getMarshaller(response).marshall(response);
            Signer.signObject(signature);

            return response;

        } catch (SignatureException | MarshallingException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Creates an Attribute holding one AttributeValue element typed explicitly as xs:string, so
     * the type is written into the XML.
     */
    private Attribute stringAttribute(String name, String value) {
        Attribute attribute = new AttributeBuilder().buildObject();
        attribute.setName(name);
        XSString attributeValue = new XSStringBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
        attributeValue.setValue(value);
        attribute.getAttributeValues().add(attributeValue);
        return attribute;
    }

    /**
     * Holds a username, name and email and does nothing else. As a non-static inner class, each
     * instance keeps a reference to the enclosing servlet.
     */
    class User {
        final String username;
        final String name;
        final String email;

        public User(String username, String name, String email) {
            this.username = username;
            this.name = name;
            this.email = email;
        }
    }

}
