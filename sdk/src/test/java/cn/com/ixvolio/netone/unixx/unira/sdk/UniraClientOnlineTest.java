/*
 * End-to-end tests of the Unira SDK clients against an in-process RaStub that is started once for
 * the class. start builds the stub, reads RSA and SM2 operator credentials from
 * ../stubs/credentials, and makes one 2048-bit RSA key pair that most CSRs are built from. stop
 * shuts the stub down. The tests cover signed PKCS7 exchanges, templates, client records and
 * review states, plugin and one-step issuance, PKCS#12 output, request chains, the certificate
 * lifecycle and parsing helpers. They also check that refusals come back as failed responses and
 * that transport or signature failures are thrown as UniraClientException. Tests that create
 * clients each use a different name.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import cn.com.ixvolio.jcee.common.impl.pkcs7.PKCS7Signature;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.com.ixvolio.jcee.utils.PrivateKeyGenerator;
import cn.com.ixvolio.netone.unixx.unira.sdk.entity.UniraCertificate;
import cn.com.ixvolio.netone.unixx.unira.sdk.exception.UniraClientException;
import cn.com.ixvolio.netone.unixx.unira.sdk.util.CSRParser;
import cn.com.ixvolio.netone.unixx.unira.sdk.util.CertificateListUtil;
import cn.com.ixvolio.netone.unixx.unira.stub.RaStub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.Pfx;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import static org.junit.Assert.*;

public class UniraClientOnlineTest {

    /**
     * Id of the single template the stub lists; the tests request it by this id.
     */
    static final String TEMPLATE = "c5cc41d230e8525a9deeae31ce5d8523";
    static String url, rsaCert, rsaKey, sm2Cert, sm2Key;
    static RaStub stub;
    /**
     * Shared RSA pair. Certificates issued from its CSRs are compared against keys.getPublic().
     */
    static KeyPair keys;

    @BeforeClass
    public static void start() throws Exception {
        // Built with 0; the URL then uses whatever port getPort reports.
        stub = new RaStub(0);
        url = "http://127.0.0.1:" + stub.getPort();
        rsaCert = credential("operator-rsa.crt");
        rsaKey = credential("operator-rsa.key");
        sm2Cert = credential("operator-sm2.crt");
        sm2Key = credential("operator-sm2.key");
        keys = rsaKeys();
    }

    @AfterClass
    public static void stop() {
        stub.stop();
    }

    static String credential(String name) throws Exception {
        // The path is relative to the working directory, so tests must run where
        // ../stubs/credentials exists. Surrounding whitespace is trimmed from the file text.
        return new String(Files.readAllBytes(Paths.get("../stubs/credentials", name)), StandardCharsets.US_ASCII).trim();
    }

    static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    static String csr(KeyPair pair, Extensions extensions) throws Exception {
        // The subject is always CN=requester; the utilities test expects this exact string back
        // from CSRParser.
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=requester"), pair.getPublic());
        // When extensions are given, they are added as the PKCS#9 extensionRequest attribute.
        if (extensions != null)
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
        // Signed SHA256withRSA with the pair's own private key, so the pair must be RSA. The
        // output is single-line Base64 DER.
        return Base64.getEncoder().encodeToString(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded());
    }

    static List<Map> entities(String name) {
        List<Map> data = new ArrayList<>();
        data.add(entity("name", name));
        data.add(entity("email", name + "@example.com"));
        return data;
    }

    static Map entity(String name, String value) {
        Map entity = new HashMap();
        entity.put("name", name);
        entity.put("value", value);
        return entity;
    }

    static UniraClientOnlineClient client() throws Exception {
        // Each call builds a fresh client from the RSA credential strings.
        return new UniraClientOnlineClient(url, rsaCert, rsaKey);
    }

    static UniraClientOnlineCrt crt() throws Exception {
        return new UniraClientOnlineCrt(url, rsaCert, rsaKey);
    }

    static X509Certificate cert(String base64) throws Exception {
        return CertificateConverter.fromBase64(base64);
    }

    static String approvedClient(String name) throws Exception {
        // Adds a client and approves it, and fails the calling test unless the stub reports the
        // status approved.
        String id = client().add(TEMPLATE, entities(name)).getId();
        assertEquals("approved", client().approve(id).getResponse().get("status"));
        return id;
    }

    @Test
    public void signedExchangeWithRsaSm2AndCertificateCredentials() throws Exception {
        // Three ways to build the client: RSA credential strings, SM2 strings with the extra true
        // flag, and parsed certificate and key objects.
        UniraClientOnlineRA[] clients = {
                new UniraClientOnlineRA(url, rsaCert, rsaKey),
                new UniraClientOnlineRA(url, sm2Cert, sm2Key, true),
                new UniraClientOnlineRA(url, cert(rsaCert), PrivateKeyGenerator.generate(rsaKey))};
        for (UniraClientOnlineRA ra : clients) {
            UniraResponseRA template = ra.get(TEMPLATE);
            assertFalse(template.isFailed());
            assertEquals(TEMPLATE, template.getId());
            assertEquals("1", template.getVersion());
            // Shows that every kind of credential packs its request as a PEM PKCS7 message.
            assertTrue(ra.getRequestMessage().startsWith("-----BEGIN PKCS7-----"));
        }
    }

    @Test
    public void templates() throws Exception {
        UniraClientOnlineRA ra = new UniraClientOnlineRA(url, rsaCert, rsaKey);
        List<UniraResponseRA> list = ra.xlist();
        assertEquals(1, list.size());
        assertEquals(TEMPLATE, list.get(0).getId());
        UniraResponseRA template = ra.get(TEMPLATE);
        assertEquals(Arrays.asList("365", "730"), template.getValidities());
        assertTrue(template.supportSingleCertificate() && template.supportDoubleCertificates());
        // Compares against the root certificate subject as formatted by X500Name.toString, not by
        // the JDK's getName.
        assertEquals(template.getCAName(), X500Name.getInstance(cert(template.getCARootCert()).getSubjectX500Principal().getEncoded()).toString());
        List<UniraResponseEntity> entities = template.getEntitySet();
        // The assertions below rely on this entity order: text, optional text with a regex, a
        // read-only field, then a select.
        UniraResponseEntityText name = (UniraResponseEntityText) entities.get(0);
        assertEquals("s_name", name.getShortName());
        assertEquals(64, name.getMaxSize());
        assertTrue(entities.get(1).isOptional());
        assertNotNull(((UniraResponseEntityText) entities.get(1)).getRegex());
        assertTrue(entities.get(2).isReadOnly());
        // setValue on a read-only entity reports refusal by returning false.
        assertFalse(entities.get(2).setValue("other"));
        List<UniraResponseEntityOption> options = ((UniraResponseEntitySelect) entities.get(3)).getOptions();
        assertEquals(2, options.size());
        assertTrue(options.get(0).isDefault());
        assertEquals("Operations", options.get(1).getShowAs());
    }

    @Test
    public void clientRecords() throws Exception {
        UniraResponseClient added = client().add(TEMPLATE, entities("alice"));
        assertFalse(added.isFailed());
        assertEquals("new", added.getStatus());
        UniraResponseClient got = client().getById(added.getId());
        assertEquals("alice", ((UniraResponseEntity) got.getEntitySet().get(0)).getValue());
        // entities() sends no unit, yet index 3 holds Development, a value supplied by the stub.
        assertEquals("Development", ((UniraResponseEntity) got.getEntitySet().get(3)).getValue());
        assertEquals(TEMPLATE, got.getRA().getId());

        UniraResponseClient updated = client().update(added.getId(), Arrays.asList(entity("unit", "Operations")));
        assertEquals("Operations", ((UniraResponseEntity) updated.getEntitySet().get(3)).getValue());
        // Two history entries follow the add and this one update.
        assertEquals(2, updated.getHistory().size());

        // Issuing needs an approved client, as raRefusalsAreFailedResponses shows.
        client().approve(added.getId());
        Map plugin = new HashMap();
        plugin.put("api", "csp");
        plugin.put("csr", csr(keys, null));
        // Here the plugin parameters are a plain Map; issueThroughThePlugin passes an
        // HttpServletRequest instead.
        String issued = client().issueAjax(added.getId(), "365", plugin, false).getSigCertificate();
        UniraResponseClient byCert = client().getByCert(issued);
        assertEquals(added.getId(), byCert.getId());
        assertEquals(1, byCert.getCertificates().size());
    }

    @Test
    public void review() throws Exception {
        String id = approvedClient("bob");
        // Review path: approved, rewound to new, then rejected, after which approve comes back as
        // a failed response.
        assertEquals("new", client().rewind(id).getResponse().get("status"));
        assertEquals("rejected", client().reject(id).getResponse().get("status"));
        assertTrue(client().approve(id).isFailed());
    }

    @Test
    public void issueThroughThePlugin() throws Exception {
        String id = approvedClient("carol");
        UniraResponseGencsr gencsr = client().issueGencsr(id, "skf");
        // The generated user PIN has 8 characters and is repeated in the AJAX reply.
        assertEquals(8, gencsr.getUserPin().length());
        assertTrue(gencsr.generateAjaxResponse().contains(gencsr.getUserPin()));

        Map<String, String[]> parameters = new HashMap<>();
        parameters.put("api", new String[]{"skf"});
        parameters.put("csr", new String[]{csr(keys, null)});
        // Every method on this proxy returns the parameters map, so it only serves calls expecting
        // a Map, such as getParameterMap. A method with another return type would fail with a cast
        // error.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{HttpServletRequest.class}, (proxy, method, args) -> parameters);
        UniraResponseCrt issued = client().issueAjax(id, "730", request, true);
        X509Certificate signature = cert(issued.getSigCertificate());
        // The signature certificate must carry the CSR's public key and the client's CN.
        assertEquals(keys.getPublic(), signature.getPublicKey());
        assertTrue(signature.getSubjectX500Principal().getName().contains("CN=carol"));
        // The encryption key comes back as Base64 PKCS#8. Its modulus must equal the one in the
        // encryption certificate, which shows the two belong together.
        PrivateKey escrowed = PrivateKeyGenerator.generate(issued.getEncKey());
        assertEquals(((RSAPublicKey) cert(issued.getEncCertificate()).getPublicKey()).getModulus(),
                ((RSAPrivateCrtKey) escrowed).getModulus());
        // The AJAX JSON exposes the same key string under ekeyblob.
        assertEquals(issued.getEncKey(), new Gson().fromJson(issued.generateAjaxResponse(), Map.class).get("ekeyblob"));
    }

    @Test
    public void csrAndCse() throws Exception {
        String id = client().add(TEMPLATE, entities("dave")).getId();
        String csr = csr(keys, null);
        // setCsr echoes the CSR, and getCsr returns the stored value unchanged.
        assertEquals(csr, client().setCsr(id, csr).getResponse().get("csr"));
        assertEquals(csr, client().getCsr(id).getResponse().get("csr"));
        client().setCse(id, "cse-value");
        assertEquals("cse-value", client().getCse(id).getResponse().get("cse"));
    }

    @Test
    public void oneStepIssueAndPkcs12() throws Exception {
        // sce creates the client and issues certificates from the CSR in one call; the response
        // carries the new client id.
        UniraResponseCrt sce = client().sce(TEMPLATE, entities("erin"), "csp", "730", csr(keys, null), true);
        assertNotNull(sce.getResponse().get("clientid"));
        assertEquals(keys.getPublic(), cert(sce.getSigCertificate()).getPublicKey());
        assertNotNull(cert(sce.getEncCertificate()));

        // sceP12 returns PKCS#12 bytes, here with alias frank, password secret and an RSA key.
        byte[] p12 = client().sceP12(TEMPLATE, entities("frank"), "pkcs12", "365", false, "CN=frank", "frank", "secret", "RSA");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(p12), "secret".toCharArray());
        X509Certificate certificate = (X509Certificate) store.getCertificate("frank");
        assertTrue(certificate.getSubjectX500Principal().getName().contains("CN=frank"));
        // The key stored in the PKCS#12 must match the certificate's modulus.
        assertEquals(((RSAPublicKey) certificate.getPublicKey()).getModulus(),
                ((RSAPrivateCrtKey) store.getKey("frank", "secret".toCharArray())).getModulus());

        byte[] sm2 = client().sceP12(TEMPLATE, entities("grace"), "pkcs12", "365", false, "CN=grace", "grace", "secret", "SM2");
        // The SM2 result is only checked structurally, as a PFX whose authSafe is plain data; it
        // is not loaded into a KeyStore.
        assertEquals(PKCSObjectIdentifiers.data, Pfx.getInstance(sm2).getAuthSafe().getContentType());
    }

    @Test
    public void chain() throws Exception {
        UniraClientOnlineClient client = client();
        UniraClientOnlineChain chain = new UniraClientOnlineChain(url, rsaCert, rsaKey);
        // genReqAdd and genReqApprove build steps without sending them. The approve step is built
        // with a null id, and the chain still ends with the added client issued.
        chain.add(client.genReqAdd(TEMPLATE, entities("heidi")));
        chain.add(client.genReqApprove(null));
        Map install = new HashMap();
        install.put("validity", "365");
        install.put("api", "csp");
        install.put("csr", csr(keys, null));
        Map step = new HashMap();
        // A step is a map holding an action and a req; this issue step is built by hand from the
        // client's action constant.
        step.put("action", client.CLIENT_ISSUE_INSTALL_ACTION);
        step.put("req", install);
        chain.add(step);
        UniraIssueChainResponse response = chain.exec();
        assertFalse(response.isFailed());
        assertEquals("issued", client.getById(response.getClientId()).getStatus());
        assertEquals(keys.getPublic(), cert(response.getSignatureCertificate()).getPublicKey());

        // An emptied chain still executes, and its result has no client id.
        chain.clear();
        assertNull(chain.exec().getClientId());
    }

    @Test
    public void certificates() throws Exception {
        UniraResponseCrt sce = client().sce(TEMPLATE, entities("ivan"), "skf", "365", csr(keys, null), true);
        String issued = sce.getSigCertificate();
        // The serial is kept to query by SN and to tell the renewed certificate apart.
        BigInteger serial = cert(issued).getSerialNumber();
        UniraResponseCrt byCN = crt().getByCN("ivan");
        assertEquals(issued, byCN.getSigCertificate());
        assertEquals("valid", byCN.getUniraCertificateList().get(0).getStatus());
        // The serial is sent in hex with 1 and in decimal with 2; both lookups must return the
        // issued certificate.
        assertEquals(issued, crt().getBySN(serial.toString(16), 1).getSigCertificate());
        assertEquals(issued, crt().getBySN(serial.toString(), 2).getSigCertificate());

        assertEquals("frozen", crt().freeze(issued).getResponse().get("status"));
        assertEquals("valid", crt().unfreeze(issued).getResponse().get("status"));

        KeyPair replacement = rsaKeys();
        // Recovery with a new CSR returns a new signature certificate under certificatea and the
        // unchanged encryption certificate under certificatee.
        Map recovered = (Map) crt().recover(issued, csr(replacement, null), "skf").getResponse().get("data");
        assertEquals(replacement.getPublic(), cert((String) recovered.get("certificatea")).getPublicKey());
        assertEquals(sce.getEncCertificate(), recovered.get("certificatee"));

        X509Certificate renewed = cert(crt().renew(issued, "730").getSigCertificate());
        assertEquals(keys.getPublic(), renewed.getPublicKey());
        assertEquals(cert(issued).getSubjectX500Principal(), renewed.getSubjectX500Principal());
        assertNotEquals(serial, renewed.getSerialNumber());
        // Three certificates for ivan by now: the original, the recovered one and the renewal.
        assertEquals(3, crt().getByCN("ivan").getUniraCertificateList().size());

        assertEquals("revoked", crt().revoke(issued).getResponse().get("status"));
    }

    @Test
    public void utilities() throws Exception {
        // A SAN otherName made of an OID followed by an explicit [0] octet string holding DEV-42.
        // CSRParser must return DEV-42 as the device id.
        GeneralName device = new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[]{
                new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1"), new DERTaggedObject(true, 0, new DEROctetString("DEV-42".getBytes()))}));
        String csr = csr(keys, new Extensions(new Extension(Extension.subjectAlternativeName, false, new GeneralNames(device).getEncoded())));
        assertEquals("CN=requester", CSRParser.getSubjectFromRequest(csr));
        assertEquals("DEV-42", CSRParser.getDeviceIDFromExtensionRequest(csr));
        // Without the extension request, the device id is null.
        assertNull(CSRParser.getDeviceIDFromExtensionRequest(csr(keys, null)));

        // Validity is null and the last flag is false here, unlike the other sce calls.
        UniraResponseCrt sce = client().sce(TEMPLATE, entities("judy"), "csp", null, csr, false);
        List certificates = client().getById((String) sce.getResponse().get("clientid")).getCertificates();
        // The raw list from getById converts to UniraCertificate entries that carry the signature
        // certificate and the template id.
        List<UniraCertificate> list = CertificateListUtil.transfer2UniraCertificateList(certificates);
        assertEquals(sce.getSigCertificate(), list.get(0).getSignatureCertificate());
        assertEquals(TEMPLATE, list.get(0).getTemplateId());

        // All whitespace is removed, so " abc\ndef\n " gives abcdef; an empty string gives null.
        assertEquals("abcdef", UniraClientOnlineClient.pemToBase64Certificate(" abc\ndef\n "));
        assertNull(UniraClientOnlineCrt.pemToBase64Certificate(""));
    }

    @Test
    public void raRefusalsAreFailedResponses() throws Exception {
        // Stub refusals come back as failed responses with an error number rather than as
        // exceptions.
        UniraResponseRA unknown = new UniraClientOnlineRA(url, rsaCert, rsaKey).get("no-such-template");
        assertTrue(unknown.isFailed());
        assertEquals("2", unknown.getErrorNo());
        assertFalse(unknown.getErrorMessages().isEmpty());

        String id = client().add(TEMPLATE, entities("mallory")).getId();
        // The client was added but never approved, so issuing is refused with error 4.
        UniraResponseGencsr gencsr = client().issueGencsr(id, "csp");
        assertEquals("4", gencsr.getErrorNo());
        assertTrue(gencsr.generateAjaxResponse().contains("not approved"));
    }

    @Test
    public void brokenExchangesThrow() throws Exception {
        // Takes a genuinely signed message, strips the PEM armour and decodes the DER.
        String tampered = client().messagePack(new HashMap()).replace("-----BEGIN PKCS7-----", "").replace("-----END PKCS7-----", "");
        byte[] der = Base64.getMimeDecoder().decode(tampered);
        // Finds the quoted version key in the embedded content. The test relies on messagePack of
        // an empty map including it.
        int at = new String(der, StandardCharsets.ISO_8859_1).indexOf("\"version\"");
        // Replaces the first letter after the quote with V, which changes the signed content so
        // the signature no longer verifies.
        der[at + 1] = 'V';
        byte[] body = ("-----BEGIN PKCS7-----\n" + Base64.getEncoder().encodeToString(der) + "\n-----END PKCS7-----\n").getBytes();
        // A server that answers every request with the altered message and status 200.
        HttpServer forger = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        forger.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        forger.start();
        int closed;
        // Binds a socket and then closes it, to get a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try {
            // Three failures, each expected as UniraClientException: a bad signature on the reply,
            // an unknown action path and a refused connection.
            assertThrowsClientException(() -> new UniraClientOnlineRA("http://127.0.0.1:" + forger.getAddress().getPort(), rsaCert, rsaKey).xlist());
            assertThrowsClientException(() -> client().sendRecv("/no/such/action", null));
            assertThrowsClientException(() -> new UniraClientOnlineRA("http://127.0.0.1:" + closed, rsaCert, rsaKey).xlist());
        } finally {
            // The stop is in finally, so the server shuts down with no delay even when an
            // assertion fails.
            forger.stop(0);
        }
    }

    /**
     * Lets the lambdas throw checked exceptions, which Runnable cannot.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only on UniraClientException; any other exception propagates and fails the test.
     */
    static void assertThrowsClientException(Call call) throws Exception {
        try {
            call.run();
            fail("expected a UniraClientException");
        } catch (UniraClientException expected) {
        }
    }

    @Test
    public void pkcs7SignsMessagesInTurnAndRefusesTamperedOnes() throws Exception {
        PKCS7Signature signature = new PKCS7Signature();
        signature.initSign(PrivateKeyGenerator.generate(rsaKey));
        signature.addSigner(cert(rsaCert));
        // Two sign calls in a row: the buffer reset after the first leaves only "second" in the
        // second message.
        signature.update("first".getBytes());
        byte[] first = signature.sign();
        signature.update("second".getBytes());
        byte[] second = signature.sign();
        PKCS7Signature verifier = new PKCS7Signature();
        // verify accepts MIME-wrapped and single-line Base64 alike.
        assertTrue(verifier.verify(Base64.getMimeEncoder().encodeToString(first)));
        assertEquals("first", new String(verifier.getPrimaryContent()));
        assertTrue(verifier.verify(Base64.getEncoder().encodeToString(second)));
        assertEquals("second", new String(verifier.getPrimaryContent()));
        // Locates the embedded content and changes its first byte, so its digest no longer matches
        // and verify returns false.
        int at = new String(second, StandardCharsets.ISO_8859_1).indexOf("second");
        second[at] = 'S';
        assertFalse(verifier.verify(Base64.getEncoder().encodeToString(second)));
    }

    @Test
    public void redactedMakerKeyIsRefused() throws Exception {
        // Reads the UniraClientOnlineCrt source, relative to the sdk module directory, to extract
        // its cert and key string literals.
        String source = new String(Files.readAllBytes(Paths.get("src/main/java/cn/com/ixvolio/netone/unixx/unira/sdk/UniraClientOnlineCrt.java")), StandardCharsets.UTF_8);
        Matcher cert = Pattern.compile("String cert = \"(.*)\";").matcher(source);
        Matcher key = Pattern.compile("String key = \"(.*)\";").matcher(source);
        // Both literals must be found; the constructor is then expected to reject the key.
        assertTrue(cert.find() && key.find());
        try {
            new UniraClientOnlineCrt(url, cert.group(1), key.group(1));
            fail("the redacted key was accepted");
        } catch (UniraClientException e) {
            // The client reports key failures with this exact message.
            assertEquals("failed to generate private key", e.getMessage());
        }
        try {
            // Half of the SM2 key text must be rejected with the same message.
            new UniraClientOnlineRA(url, sm2Cert, sm2Key.substring(0, sm2Key.length() / 2), true);
            fail("a truncated SM2 key was accepted");
        } catch (UniraClientException e) {
            assertEquals("failed to generate private key", e.getMessage());
        }
    }
}
