/*
 * Stand-in for the Unira RA server, which cannot be had here. A small in-memory replacement written
 * from the SDK's calls: it verifies each PKCS#7-signed request, keeps templates, clients and
 * certificates in memory, issues certificates from its own CA and signs every answer with it.
 */
package cn.com.ixvolio.netone.unixx.unira.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.encoders.Base64;

public class RaStub {

    interface Action {
        Map handle(Map req) throws Exception;
    }

    static class Refusal extends Exception {
        final int errno;

        Refusal(int errno, String message) {
            super(message);
            this.errno = errno;
        }
    }

    static class Client {
        String id, templateId, status = "new";
        Map template;
        List<Map> history = new ArrayList<>();
        Map<String, String> stored = new HashMap<>();
        String[] escrow;
    }

    static class Record {
        String datetime, status = "valid", clientid, templateid;
        Map<String, String> content = new HashMap<>();
        transient BigInteger serial;
        transient String cn;
        transient SubjectPublicKeyInfo key;
        transient X500Name subject;
    }

    private static final String[][] SUBJECT = {{"s_org", "O"}, {"s_unit", "OU"}, {"s_name", "CN"}, {"s_email", "E"}};

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Action> actions = new HashMap<>();
    private final Map<String, Map> templates = new LinkedHashMap<>();
    private final Map<String, Client> clients = new HashMap<>();
    private final List<Record> records = new ArrayList<>();
    private final KeyPair caKey;
    private final X509CertificateHolder caCert;
    private final HttpServer server;

    public RaStub(int port) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        caKey = keyPair(false);
        X500Name caName = new X500Name("C=CN,O=Unira Test,CN=Unira Stand-in CA");
        caCert = new X509v3CertificateBuilder(caName, BigInteger.ONE, new Date(), days(3650), caName,
                SubjectPublicKeyInfo.getInstance(caKey.getPublic().getEncoded())).build(signer(caKey));
        try (InputStream in = RaStub.class.getResourceAsStream("/templates.json")) {
            for (Map tpl : (List<Map>) gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), List.class)) {
                tpl.put("ca", map("name", caName.toString(), "rootcert", Base64.toBase64String(caCert.getEncoded())));
                templates.put((String) tpl.get("id"), tpl);
            }
        }
        register();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/online/api", this::serve);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        RaStub stub = new RaStub(Integer.getInteger("unira.port", 2115));
        System.out.println("Unira RA stand-in listening on http://127.0.0.1:" + stub.getPort());
    }

    private void register() {
        actions.put("/ra/list", r -> map("templateset", map("item", new ArrayList<>(templates.values()))));
        actions.put("/ra/get", r -> map("template", template((String) r.get("templateid"))));
        actions.put("/client/add", this::add);
        actions.put("/client/get", r -> view(r.get("clientid") != null ? client(r) : clients.get(record(r).clientid)));
        actions.put("/client/update", r -> {
            Client c = client(r);
            fill(c.template, (Map) r.get("entityset"), true);
            log(c, "update");
            return view(c);
        });
        actions.put("/client/approve", r -> review(r, "approved", "new"));
        actions.put("/client/reject", r -> review(r, "rejected", "new"));
        actions.put("/client/rewind", r -> review(r, "new", "approved", "rejected"));
        actions.put("/client/issue/gencsr", r -> {
            Client c = approved(r);
            String pin = String.format("%08d", random.nextInt(100000000));
            return map("clientid", c.id, "data", map("userpin", pin, "subject", subject(c.template).toString()));
        });
        actions.put("/client/issue/install", this::install);
        for (String item : new String[]{"csr", "cse"}) {
            actions.put("/client/" + item + "/set", r -> {
                Client c = client(r);
                c.stored.put(item, (String) r.get(item));
                return map("clientid", c.id, item, c.stored.get(item));
            });
            actions.put("/client/" + item + "/get", r -> {
                Client c = client(r);
                return map("clientid", c.id, item, c.stored.get(item));
            });
        }
        actions.put("/client/sce", r -> {
            r.put("clientid", add(r).get("clientid"));
            review(r, "approved", "new");
            Map answer = install(r);
            answer.put("clientid", r.get("clientid"));
            return answer;
        });
        actions.put("/chain/exec", this::chain);
        actions.put("/crt/get", this::find);
        actions.put("/crt/revoke", r -> mark(r, "revoked", "valid", "frozen"));
        actions.put("/crt/freeze", r -> mark(r, "frozen", "valid"));
        actions.put("/crt/unfreeze", r -> mark(r, "valid", "frozen"));
        actions.put("/crt/recover", r -> {
            Record old = record(r);
            Client c = clients.get(old.clientid);
            Record sig = issue(c, old.subject, request((String) r.get("csr")).getSubjectPublicKeyInfo(), validity(c, null));
            if (c.escrow != null)
                sig.content.put("e", c.escrow[0]);
            return map("data", data(sig, c.escrow));
        });
        actions.put("/crt/renew", r -> {
            Record old = record(r);
            Client c = clients.get(old.clientid);
            Record renewed = issue(c, old.subject, old.key, validity(c, r.get("validity")));
            return map("data", data(renewed, null));
        });
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        Action action = actions.get(exchange.getRequestURI().getPath().substring("/online/api".length()));
        if (action == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map answer = new LinkedHashMap();
        answer.put("version", 1);
        try {
            String form = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String pem = null;
            for (String field : form.split("&")) {
                if (field.startsWith("pkcs7="))
                    pem = URLDecoder.decode(field.substring(6), "UTF-8");
            }
            if (pem == null)
                throw new Refusal(1, "pkcs7 is required");
            CMSSignedData signed = new CMSSignedData(Base64.decode(pem.replaceAll("-----[A-Z0-9 ]+-----|\\s", "")));
            Map req = gson.fromJson(new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8), Map.class);
            answer.put("nonce", req.get("nonce"));
            SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("SC").build(cert)))
                throw new Refusal(1, "the request's signature does not verify");
            answer.putAll(action.handle(req));
        } catch (Refusal e) {
            answer.put("error", map("errno", e.errno, "item", Collections.singletonList(e.getMessage())));
        } catch (Exception e) {
            answer.put("error", map("errno", 1, "item", Collections.singletonList("bad request: " + e)));
        }
        byte[] body;
        try {
            body = pem(sign(gson.toJson(answer).getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map add(Map r) throws Refusal {
        Client c = new Client();
        c.templateId = (String) r.get("templateid");
        c.template = gson.fromJson(gson.toJson(template(c.templateId)), Map.class);
        fill(c.template, (Map) r.get("entityset"), false);
        c.id = new BigInteger(128, random).toString(16);
        clients.put(c.id, c);
        log(c, "add");
        return view(c);
    }

    private Map install(Map r) throws Exception {
        Client c = approved(r);
        String csr = r.get("csr") != null ? (String) r.get("csr") : c.stored.get("csr");
        if (csr == null)
            throw new Refusal(3, "csr is required");
        SubjectPublicKeyInfo key = request(csr).getSubjectPublicKeyInfo();
        int days = validity(c, r.get("validity"));
        Record sig = issue(c, subject(c.template), key, days);
        Object api = r.get("api") == null ? null : r.get(r.get("api"));
        if (api instanceof Map && "yes".equals(((Map) api).get("escort"))) {
            KeyPair pair = keyPair(X9ObjectIdentifiers.id_ecPublicKey.equals(key.getAlgorithm().getAlgorithm()));
            Record enc = issue(null, sig.subject, SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()), days);
            c.escrow = new String[]{enc.content.get("s"), Base64.toBase64String(pair.getPrivate().getEncoded())};
            sig.content.put("e", c.escrow[0]);
        }
        c.status = "issued";
        log(c, "issue");
        return map("data", data(sig, c.escrow));
    }

    private Map chain(Map r) throws Exception {
        List<Map> answers = new ArrayList<>();
        Object clientId = null;
        for (Map step : (List<Map>) r.get("item")) {
            Action action = actions.get(step.get("action"));
            if (action == null)
                throw new Refusal(2, "unknown action " + step.get("action"));
            Map req = step.get("req") == null ? new HashMap() : (Map) step.get("req");
            if (req.get("clientid") == null)
                req.put("clientid", clientId);
            Map response = action.handle(req);
            if (response.get("clientid") != null)
                clientId = response.get("clientid");
            answers.add(map("action", step.get("action"), "response", response));
        }
        return map("item", answers);
    }

    private Map find(Map r) throws Refusal {
        List<Record> found = new ArrayList<>();
        for (Record rec : records) {
            String hex = rec.serial.toString(16).toUpperCase(), dec = rec.serial.toString();
            if (rec.cn.equals(r.get("cn")) || hex.equals(r.get("snhex")) || dec.equals(r.get("sndec"))
                    || hex.equals(r.get("sn")) || dec.equals(r.get("sn")))
                found.add(0, rec);
        }
        if (found.isEmpty())
            throw new Refusal(2, "no certificate found");
        return map("item", found);
    }

    private Map review(Map r, String to, String... from) throws Refusal {
        Client c = client(r);
        if (!Arrays.asList(from).contains(c.status))
            throw new Refusal(4, "client " + c.id + " is " + c.status);
        c.status = to;
        log(c, to);
        return map("clientid", c.id, "status", to);
    }

    private Map mark(Map r, String to, String... from) throws Refusal {
        Record rec = record(r);
        if (!Arrays.asList(from).contains(rec.status))
            throw new Refusal(4, "certificate is " + rec.status);
        rec.status = to;
        return map("status", to);
    }

    private Map template(String id) throws Refusal {
        Map tpl = templates.get(id);
        if (tpl == null)
            throw new Refusal(2, "unknown template " + id);
        return tpl;
    }

    private Client client(Map r) throws Refusal {
        Client c = clients.get(r.get("clientid"));
        if (c == null)
            throw new Refusal(2, "unknown client " + r.get("clientid"));
        return c;
    }

    private Client approved(Map r) throws Refusal {
        Client c = client(r);
        if (!"approved".equals(c.status))
            throw new Refusal(4, "client " + c.id + " is not approved");
        return c;
    }

    private Record record(Map r) throws Refusal {
        try {
            BigInteger serial = new X509CertificateHolder(Base64.decode((String) r.get("clientcert"))).getSerialNumber();
            for (Record rec : records) {
                if (rec.serial.equals(serial))
                    return rec;
            }
        } catch (Exception e) {
            throw new Refusal(3, "invalid certificate");
        }
        throw new Refusal(2, "unknown certificate");
    }

    private PKCS10CertificationRequest request(String csr) throws Refusal {
        try {
            return new PKCS10CertificationRequest(Base64.decode(csr));
        } catch (Exception e) {
            throw new Refusal(3, "invalid csr");
        }
    }

    private int validity(Client c, Object given) throws Refusal {
        List<String> allowed = Arrays.asList(((String) ((Map) c.template.get("options")).get("validity")).split("\\|"));
        if (given != null && !allowed.contains(given))
            throw new Refusal(3, "validity must be one of " + allowed);
        return Integer.parseInt(given == null ? allowed.get(0) : (String) given);
    }

    private void fill(Map tpl, Map entityset, boolean update) throws Refusal {
        Map<Object, String> given = new HashMap<>();
        for (Map e : entityset == null ? Collections.<Map>emptyList() : (List<Map>) entityset.get("item"))
            given.put(e.get("name"), e.get("value") == null ? null : e.get("value").toString());
        for (Map e : (List<Map>) ((Map) tpl.get("entityset")).get("item")) {
            String value = given.get(e.get("name"));
            List<Map> options = e.get("select") == null ? null : (List<Map>) ((Map) e.get("select")).get("item");
            if ("readonly".equals(e.get("access")) || (update && value == null))
                continue;
            if (value == null || value.isEmpty()) {
                if (options != null) {
                    for (Map o : options)
                        if ("yes".equals(o.get("isdef")))
                            value = (String) o.get("value");
                } else if ("yes".equals(e.get("notreq"))) {
                    continue;
                } else {
                    throw new Refusal(3, e.get("name") + " is required");
                }
            }
            Map text = (Map) e.get("text");
            if (text != null && text.get("maxsize") != null && value.length() > Integer.parseInt((String) text.get("maxsize")))
                throw new Refusal(3, e.get("name") + " is longer than " + text.get("maxsize"));
            if (text != null && text.get("regex") != null && !value.matches((String) text.get("regex")))
                throw new Refusal(3, e.get("name") + " does not match " + text.get("regex"));
            boolean offered = options == null;
            for (Map o : options == null ? Collections.<Map>emptyList() : options)
                offered |= value.equals(o.get("value"));
            if (!offered)
                throw new Refusal(3, e.get("name") + " has no option " + value);
            e.put("value", value);
        }
    }

    private X500Name subject(Map tpl) {
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        for (String[] rdn : SUBJECT) {
            for (Map e : (List<Map>) ((Map) tpl.get("entityset")).get("item")) {
                if (rdn[0].equals(e.get("shortname")) && e.get("value") != null)
                    builder.addRDN(BCStyle.INSTANCE.attrNameToOID(rdn[1]), (String) e.get("value"));
            }
        }
        return builder.build();
    }

    private Record issue(Client c, X500Name subject, SubjectPublicKeyInfo key, int days) throws Exception {
        Record rec = new Record();
        rec.serial = new BigInteger(64, random);
        rec.subject = subject;
        rec.key = key;
        rec.cn = IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue());
        int usage = c == null ? KeyUsage.keyEncipherment | KeyUsage.dataEncipherment : KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
        X509CertificateHolder cert = new X509v3CertificateBuilder(caCert.getSubject(), rec.serial, new Date(), days(days), subject, key)
                .addExtension(Extension.keyUsage, true, new KeyUsage(usage)).build(signer(caKey));
        rec.content.put("s", Base64.toBase64String(cert.getEncoded()));
        rec.datetime = now();
        if (c != null) {
            rec.clientid = c.id;
            rec.templateid = c.templateId;
            records.add(rec);
        }
        return rec;
    }

    private Map data(Record sig, String[] escrow) {
        Map data = map("certificatea", sig.content.get("s"));
        if (escrow != null)
            data.putAll(map("certificatee", escrow[0], "ekeyblob", escrow[1]));
        return data;
    }

    private Map view(Client c) {
        List<Record> own = new ArrayList<>();
        for (Record rec : records) {
            if (rec.clientid.equals(c.id))
                own.add(rec);
        }
        Map view = map("clientid", c.id, "status", c.status, "template", c.template);
        view.putAll(map("history", map("item", c.history), "certificate", map("item", own)));
        return view;
    }

    private void log(Client c, String action) {
        c.history.add(map("datetime", now(), "action", action));
    }

    private byte[] sign(byte[] content) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("SC").build())
                .build(signer(caKey), caCert));
        generator.addCertificate(caCert);
        return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
    }

    private static String pem(byte[] der) {
        return "-----BEGIN PKCS7-----\n" + Base64.toBase64String(der).replaceAll("(.{64})", "$1\n") + "\n-----END PKCS7-----\n";
    }

    private static ContentSigner signer(KeyPair pair) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").setProvider("SC").build(pair.getPrivate());
    }

    private static KeyPair keyPair(boolean sm2) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(sm2 ? "EC" : "RSA", "SC");
        if (sm2)
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        else
            generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Date days(int days) {
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map map(Object... pairs) {
        Map map = new LinkedHashMap();
        for (int i = 0; i < pairs.length; i += 2)
            map.put(pairs[i], pairs[i + 1]);
        return map;
    }
}
