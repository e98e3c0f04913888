/*
 * Runs the example identity provider on a local Jetty server and drives its /sso endpoint over
 * HTTP with HTTP-Redirect AuthnRequests that the test builds and signs itself. A single keystore
 * serves both sides: the server signs with "idp" and checks "sp", while the test signs with "sp"
 * and verifies with "idp". The last test calls the servlet's static render directly to check HTML
 * escaping.
 */
package org.obredor.samllib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import obredor.shaded.org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import obredor.shaded.org.opensaml.core.xml.schema.XSString;
import obredor.shaded.org.opensaml.core.xml.util.XMLObjectSupport;
import obredor.shaded.org.opensaml.saml.saml2.core.Assertion;
import obredor.shaded.org.opensaml.saml.saml2.core.Response;
import obredor.shaded.org.opensaml.saml.saml2.core.StatusCode;
import obredor.shaded.org.opensaml.security.x509.BasicX509Credential;
import obredor.shaded.org.opensaml.xmlsec.signature.support.SignatureValidator;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obredor.samllib.example.ExampleIdp;

import static java.net.URLEncoder.encode;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IdpServletTest {

    /**
     * Must equal the entity ID passed to ExampleIdp.start, which accepts only that issuer; ACS
     * must come back as the form's action.
     */
    private static final String SP = "https://sp.example.org";
    private static final String ACS = "https://sp.example.org/acs";
    /**
     * Sent as the user cookie; the part before "@" becomes the name attribute.
     */
    private static final String USER = "alice@example.org";

    /**
     * Set once in start and shared by every test; sso ends in "?" so that a query can be appended
     * to it.
     */
    private static KeyStore keyStore;
    private static Server server;
    private static String sso;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("idp.p12");
        for (String alias : List.of("idp", "sp")) {
            // Runs the JDK's own keytool twice into one PKCS#12 file, so both key pairs share the
            // store password; a nonzero exit fails setup.
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias,
                    "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start();
            assertEquals(0, keytool.waitFor());
        }
        keyStore = KeyStore.getInstance(store.toFile(), "changeit".toCharArray());
        int port;
        // Binding port 0 makes the OS pick a free port; the socket is closed so that Jetty can
        // bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server opens the same keystore, so the key the test signs with matches the
        // certificate it checks, and the reverse.
        server = ExampleIdp.start(store.toString(), "changeit", SP, port);
        sso = "http://127.0.0.1:" + port + "/sso?";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** An HTTP-Redirect AuthnRequest query, signed with the SP's key. */
    private static String query(String issuer, boolean forceAuthn) throws Exception {
        // InResponseTo is later expected to be "_request"; only Issuer and ForceAuthn vary between
        // calls.
        String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_request\" Version=\"2.0\""
                + " IssueInstant=\"2026-01-01T00:00:00Z\" ForceAuthn=\"" + forceAuthn + "\" AssertionConsumerServiceURL=\"" + ACS + "\">"
                + "<saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" + issuer + "</saml:Issuer></samlp:AuthnRequest>";
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // nowrap=true gives raw DEFLATE with no zlib header or checksum, the form that the
        // HTTP-Redirect binding carries.
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
            out.write(xml.getBytes(UTF_8));
        }
        // The signed octets are the URL-encoded SAMLRequest and SigAlg parameters joined in that
        // order, with no RelayState; Signature is appended only after signing.
        String signed = "SAMLRequest=" + encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), UTF_8)
                + "&SigAlg=" + encode("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", UTF_8);
        // SHA256withRSA is the JCA name for the rsa-sha256 algorithm declared in SigAlg.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign((PrivateKey) keyStore.getKey("sp", "changeit".toCharArray()));
        signature.update(signed.getBytes(UTF_8));
        return signed + "&Signature=" + encode(Base64.getEncoder().encodeToString(signature.sign()), UTF_8);
    }

    /**
     * A null user sends no cookie, so ExampleIdp finds no logged-in identity.
     */
    private static HttpResponse<String> get(String query, String user) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(sso + query));
        if (user != null) {
            request.header("Cookie", "user=" + user);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void answersSignedRequestWithSignedResponseForm() throws Exception {
        HttpResponse<String> page = get(query(SP, false), USER);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("action=\"" + ACS + "\""));
        Matcher samlResponse = Pattern.compile("name=\"SAMLResponse\" value=\"([^\"]+)\"").matcher(page.body());
        assertTrue(samlResponse.find());
        // Decodes the Base64 form field and parses it with OpenSAML's parser pool, which
        // ExampleIdp.start set up through InitializationService.
        Response response = (Response) XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                new ByteArrayInputStream(Base64.getDecoder().decode(samlResponse.group(1))));
        // Throws, and so fails the test, unless the response signature verifies against the idp
        // certificate.
        SignatureValidator.validate(response.getSignature(), new BasicX509Credential((X509Certificate) keyStore.getCertificate("idp")));
        assertEquals(StatusCode.SUCCESS, response.getStatus().getStatusCode().getValue());
        assertEquals("_request", response.getInResponseTo());
        Assertion assertion = response.getAssertions().get(0);
        assertEquals(USER, assertion.getSubject().getNameID().getValue());
        // Order matters: name comes first, then email; "alice" is USER cut at "@".
        assertEquals(List.of("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name=alice",
                        "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress=" + USER),
                assertion.getAttributeStatements().get(0).getAttributes().stream()
                        .map(attribute -> attribute.getName() + "=" + ((XSString) attribute.getAttributeValues().get(0)).getValue())
                        .collect(Collectors.toList()));
    }

    @Test
    void handsOffToLoginWithoutUserOrWhenForced() throws Exception {
        // No cookie means no identity, and ExampleIdp's initiateLogin answers 401.
        assertEquals(401, get(query(SP, false), null).statusCode());
        // With ForceAuthn a user cookie is not enough, because ExampleIdp's hasAuthenticated
        // always returns false.
        assertEquals(401, get(query(SP, true), USER).statusCode());
    }

    @Test
    void refusesUnknownIssuerAndUnsignedOrTamperedRequest() throws Exception {
        // The request is correctly signed, but its issuer is not the configured service provider.
        assertEquals(400, get(query("https://other.example.org", false), USER).statusCode());
        String request = query(SP, false);
        // Cutting at SigAlg drops SigAlg and Signature together and leaves an unsigned
        // SAMLRequest.
        assertEquals(400, get(request.substring(0, request.indexOf("&SigAlg=")), USER).statusCode());
        String other = query(SP, true);
        // Keeps the ForceAuthn=false request and attaches the signature made over the
        // ForceAuthn=true one, so the signature does not match the octets it is sent with.
        String tampered = request.substring(0, request.indexOf("&Signature=")) + other.substring(other.indexOf("&Signature="));
        assertEquals(400, get(tampered, USER).statusCode());
    }

    @Test
    void renderEscapesEachValueInItsPlace() throws Exception {
        // Each value carries the three characters that can break out of an attribute or a tag, and
        // each must come out as its entity.
        String hostile = "\"<&";
        String escaped = "&quot;&lt;&amp;";
        // The TreeMap fixes the order of the extra fields; the arguments are the template, action,
        // SAMLResponse, RelayState, then extra name/value pairs.
        String html = IdpServlet.render(IdpServlet.class.getResource("/idp/post.html"), "a" + hostile, "m" + hostile, "r" + hostile,
                new TreeMap<>(Map.of("k" + hostile, "v" + hostile, "k2", "v2")));
        assertTrue(html.contains("action=\"a" + escaped + "\""));
        assertTrue(html.contains("name=\"SAMLResponse\" value=\"m" + escaped + "\""));
        assertTrue(html.contains("name=\"RelayState\" value=\"r" + escaped + "\""));
        assertTrue(html.contains("name=\"k" + escaped + "\" value=\"v" + escaped + "\""));
        assertTrue(html.contains("name=\"k2\" value=\"v2\""));
        // Not one raw copy of the hostile string may survive anywhere in the page.
        assertFalse(html.contains(hostile));
    }
}
