/*
 * Reads an operator certificate and key from a directory, lists the templates and fetches the
 * first one in full, then builds form data from its entities and enrols a fresh RSA key pair under
 * a timestamped CN. The issued certificate is then looked up by that CN and revoked. Each response
 * goes through refused, and main returns at the first failure, so a later step runs only after
 * every earlier one succeeded. Every client object is built from the same URL, certificate and
 * key.
 */
package cn.com.ixvolio.netone.unixx.unira.example;

import cn.com.ixvolio.jcee.common.impl.pkcs10.PKCS10CertificateRequestBuilder;
import cn.com.ixvolio.jcee.common.impl.utils.CertificateConverter;
import cn.com.ixvolio.jcee.utils.codec.binary.Base64;
import cn.com.ixvolio.netone.unixx.unira.sdk.UniraClientOnlineClient;
import cn.com.ixvolio.netone.unixx.unira.sdk.UniraClientOnlineCrt;
import cn.com.ixvolio.netone.unixx.unira.sdk.UniraClientOnlineRA;
import cn.com.ixvolio.netone.unixx.unira.sdk.UniraResponse;
import cn.com.ixvolio.netone.unixx.unira.sdk.UniraResponseCrt;
import cn.com.ixvolio.netone.unixx.unira.sdk.UniraResponseEntity;
import cn.com.ixvolio.netone.unixx.unira.sdk.UniraResponseEntityOption;
import cn.com.ixvolio.netone.unixx.unira.sdk.UniraResponseEntitySelect;
import cn.com.ixvolio.netone.unixx.unira.sdk.UniraResponseRA;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.spongycastle.asn1.x500.X500Name;

/**
 * Enrols one client in one step, finds its certificate by CN and revokes it.
 * Settings: -Dunira.url (default http://127.0.0.1:2115), -Dunira.credentials (default stubs/credentials).
 */
public class EnrolExample {

    public static void main(String[] args) throws Exception {
        String url = System.getProperty("unira.url", "http://127.0.0.1:2115");
        String dir = System.getProperty("unira.credentials", "stubs/credentials");
        // Both files are read as US-ASCII text and trimmed, so trailing newlines are not passed
        // on.
        String cert = new String(Files.readAllBytes(Paths.get(dir, "operator-rsa.crt")), StandardCharsets.US_ASCII).trim();
        String key = new String(Files.readAllBytes(Paths.get(dir, "operator-rsa.key")), StandardCharsets.US_ASCII).trim();
        // The millisecond suffix gives each run a new CN, which both the CSR subject and the later
        // lookup reuse.
        String cn = "example-" + System.currentTimeMillis();

        List<UniraResponseRA> templates = new UniraClientOnlineRA(url, cert, key).xlist();
        System.out.println("templates: " + templates.size());
        // An empty template list throws IndexOutOfBoundsException here, before any refusal check
        // can run.
        UniraResponseRA template = new UniraClientOnlineRA(url, cert, key).get(templates.get(0).getId());
        if (refused("template", template))
            return;
        System.out.println("template " + template.getId() + ": " + template.getName() + ", validities " + template.getValidities());

        List<Map> data = new ArrayList<>();
        for (UniraResponseEntity entity : template.getEntitySet()) {
            // Only the entity whose short name is s_name starts with a value, the CN; all others
            // start as null.
            String value = "s_name".equals(entity.getShortName()) ? cn : null;
            if (entity instanceof UniraResponseEntitySelect) {
                // The loop keeps the last option marked default, replacing any earlier value
                // including the CN; with options A and B both default, B wins, and with none
                // default the value is unchanged.
                for (UniraResponseEntityOption option : ((UniraResponseEntitySelect) entity).getOptions())
                    value = option.isDefault() ? option.getValue() : value;
            }
            // Entities left without a value, and read-only ones, are not sent.
            if (value != null && !entity.isReadOnly()) {
                Map item = new HashMap();
                item.put("name", entity.getName());
                item.put("value", value);
                data.add(item);
            }
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // The request is self-signed with the new private key and DER-encoded, then Base64-encoded
        // for the call below.
        byte[] csr = PKCS10CertificateRequestBuilder.buildPKCS10CertificationRequest(new X500Name("CN=" + cn), pair.getPublic(), pair.getPrivate()).getEncoded();
        UniraResponseCrt issued = new UniraClientOnlineClient(url, cert, key)
                .sce(template.getId(), data, "csp", template.getValidities().get(0), new String(Base64.encodeBase64(csr)), false);
        if (refused("enrol", issued))
            return;
        System.out.println("client " + issued.getResponse().get("clientid") + " issued: "
                + CertificateConverter.fromBase64(issued.getSigCertificate()).getSubjectX500Principal());

        UniraClientOnlineCrt crt = new UniraClientOnlineCrt(url, cert, key);
        UniraResponseCrt found = crt.getByCN(cn);
        if (refused("find", found))
            return;
        // The serial is printed in hexadecimal, and the status comes from the first entry of the
        // returned list.
        System.out.println("found by CN " + cn + ": serial " + CertificateConverter.fromBase64(found.getSigCertificate()).getSerialNumber().toString(16)
                + ", status " + found.getUniraCertificateList().get(0).getStatus());
        // Revocation is requested with the Base64 certificate from the lookup, not the one from
        // enrolment.
        UniraResponse revoked = crt.revoke(found.getSigCertificate());
        if (!refused("revoke", revoked))
            System.out.println("revoked: status " + revoked.getResponse().get("status"));
    }

    /**
     * Prints the step name, error number and messages on failure, and returns the failure flag so
     * the caller can stop.
     */
    private static boolean refused(String step, UniraResponse response) {
        if (response.isFailed())
            System.out.println(step + " refused: " + response.getErrorNo() + " " + response.getErrorMessages());
        return response.isFailed();
    }
}
