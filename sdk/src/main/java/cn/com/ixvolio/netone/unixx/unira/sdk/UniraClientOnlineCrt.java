/*
 * Certificate operations on top of the online client: each public method packs its arguments into
 * a small parameter map and passes it, with an action constant, to the inherited sendRecv. The
 * returned map is wrapped in a response object. Lookups and renewal return a UniraResponseCrt so
 * callers can read certificate fields, while revoke, recover, freeze and unfreeze return a plain
 * UniraResponse carrying only status and errors. A static main chains the calls into a sample
 * flow, and two static helpers build template entries and strip line breaks from encoded
 * certificate text.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import cn.com.ixvolio.netone.unixx.unira.sdk.exception.UniraClientException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.TextUtils;

/**
 * define the management of certificates
 */
public class UniraClientOnlineCrt extends UniraClientOnline {

    /**
     * Both constructors only forward their arguments, so all connection and signing setup lives in
     * the parent class.
     */
    public UniraClientOnlineCrt(String baseUrl, String certValue, String privateKey) throws UniraClientException {
        super(baseUrl, certValue, privateKey);
    }

    /**
     * The isSm2 flag is passed through unchanged and is interpreted by the parent constructor.
     */
    public UniraClientOnlineCrt(String baseUrl, String certValue, String privateKey, boolean isSm2) throws UniraClientException {
        super(baseUrl, certValue, privateKey, isSm2);
    }

    /**
     * Looks a certificate up by common name; the cn value is sent as given, with no case change,
     * unlike in getBySN.
     */
    public UniraResponseCrt getByCN(String cn) throws UniraClientException {
        Map paraMap = new HashMap(1);
        paraMap.put("cn", cn);
        Map responseMap = sendRecv(GET_ACTION, paraMap);
        return new UniraResponseCrt(responseMap);
    }

    /**
     * get certificate info by snType
     *
     * @param snType valid values:
     *               1-sn hex,2-sn dec,other-sn
     */
    public UniraResponseCrt getBySN(String sn, int snType) throws UniraClientException {
        // Picks the request key from snType: 1 gives snhex, 2 gives sndec, and any other value,
        // including 0 or a negative number, falls back to sn.
        String param;
        if (1 == snType) {
            param = "snhex";
        } else if (2 == snType) {
            param = "sndec";
        } else {
            param = "sn";
        }
        Map paraMap = new HashMap(1);
        // The serial is upper-cased before sending, so getBySN("0a1f", 1) sends snhex=0A1F; sn
        // must not be null because toUpperCase is called on it.
        paraMap.put(param, sn.toUpperCase());
        Map responseMap = sendRecv(GET_ACTION, paraMap);
        return new UniraResponseCrt(responseMap);
    }

    /**
     * The certificate itself identifies the target; revoke, freeze and unfreeze all send it under
     * the same clientcert key and differ only in the action.
     */
    public UniraResponse revoke(String crt) throws UniraClientException {
        Map<String, String> revokeMap = new HashMap<String, String>();
        revokeMap.put("clientcert", crt);
        return new UniraResponse(sendRecv(REVOKE_ACTION, revokeMap));
    }

    /**
     * Recovery sends the existing certificate with a new CSR and the api string; the CSR is passed
     * as given, and main strips its PEM line breaks first with pemToBase64Certificate.
     */
    public UniraResponse recover(String crt, String csr, String api) throws UniraClientException {
        Map<String, String> recoverMap = new HashMap<String, String>();
        recoverMap.put("clientcert", crt);
        recoverMap.put("csr", csr);
        recoverMap.put("api", api);
        return new UniraResponse(sendRecv(RECOVER_ACTION, recoverMap));
    }

    public UniraResponse freeze(String crt) throws UniraClientException {
        Map<String, String> freezeMap = new HashMap<String, String>();
        freezeMap.put("clientcert", crt);
        return new UniraResponse(sendRecv(FREEZE_ACTION, freezeMap));
    }

    public UniraResponse unfreeze(String crt) throws UniraClientException {
        Map<String, String> unfreezeMap = new HashMap<String, String>();
        unfreezeMap.put("clientcert", crt);
        return new UniraResponse(sendRecv(UNFREEZE_ACTION, unfreezeMap));
    }

    /**
     * Renewal returns a UniraResponseCrt so the newly issued certificates can be read; validity is
     * sent as a string without being parsed.
     */
    public UniraResponseCrt renew(String crt, String validity) throws UniraClientException {
        Map<String, String> renewMap = new HashMap<String, String>();
        renewMap.put("clientcert", crt);
        renewMap.put("validity", validity);
        return new UniraResponseCrt(sendRecv(RENEW_ACTION, renewMap));
    }

    /**
     * Sample run: builds clients for one server with one set of credentials, fetches a template
     * and builds its entries, then looks up a certificate by hex serial and requests its recovery
     * with the CSR below.
     */
    public static void main(String[] args) {
        String cert = "MIIDhDCCAu2gAwIBAgINAOYI7xPlESUgqB7dczANBgkqhkiG9w0BAQUFADBZMQswCQYDVQQGEwJDTjEVMBMGA1UEChQM5YWI5a6J56eR5oqAMRAwDgYDVQQDEwdHQVRFV0FZMSEwHwYDVQQLExgxMTM3MDM2Mjk5VTQzQzVDQzBCQjE1NTUwHhcNMTMwNzIzMTYwMDAwWhcNMjMwNzIxMTYwMDAwWjCBhTELMAkGA1UEBhMCQ04xEjAQBgNVBAcUCeWNl+S6rOW4gjEVMBMGA1UEChQM5YWI5a6J5rWL6K+VMRIwEAYDVQQLFAnmioDmnK/pg6gxEzARBgNVBAMTCnRlc3RhZG1pbjExIjAgBgRVBC0RExhCNUNEOUM1Q0Y2NTUzMzYxRTgyMUU2NjQwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAONPVKXHOxDB8gp/XBdYuFkAtQgEZW2/4S7Td1pG9NC5YwobJSSRNci6n/OIZEiy/0AQyU68zJ6G8d8klWENkGvnd4wUvDTY5Q0mF6UaV8mGqtquYThg6QuMl4wg9QycFsb4Y2ORO2NN8WKzXp/WwdN1oaq71ri+0dDJIkdvBYUpAgMBAAGjggEhMIIBHTAJBgNVHRMEAjAAMCEGCWCGSAGG+EIBDQQUFhJORVRPTkUgY2VydGlmaWNhdGUwHQYDVR0OBBYEFKo2JCPR/ESKrDRthBptJ2XbvNGXMIGLBgNVHSMEgYMwgYCAFDm5/uPTxYBpnH0CNy88f5++jOpPoV2kWzBZMQswCQYDVQQGEwJDTjEVMBMGA1UEChQM5YWI5a6J56eR5oqAMRAwDgYDVQQDEwdHQVRFV0FZMSEwHwYDVQQLExgxMTM3MDM2Mjk5VTQzQzVDQzBCQjE1NTWCCQCODShdtZVh5zALBgNVHQ8EBAMCBPAwMwYDVR0lBCwwKgYIKwYBBQUHAwIGCCsGAQUFBwMEBggrBgEFBQcDCAYKKwYBBAGCNwoDBDANBgkqhkiG9w0BAQUFAAOBgQDTZ337uMJN6nZxxTOSr9erMS/2E/qWAGi7wE6mSuTZ05lYRjMCDiX/cDpR/7F40s/Z0efQoK/Ec7TXH9wTZ0RbzDaF0nysIixp2zdl8C/HEbeqkbgqU1m0JE0S/7/oIk7XzRfAd1kn4EHQ4Us0S4ecA6wKaBXgJtQc6uCYwrI5gA==";
        String key = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgAVMtYBXAVDHPDULhDN3fd/MNkMiSxCePrRGA6/8O0Io9pL0DI6ZegcMGMBLcm9w/DADFhy/9BWzA78pT3U2a5pySCIvOzbh5vGaBZY9J7rG9KrE9aInfulAUuc4VdCu5my0RhwZzu2D4CCL9EH8IZlWi/IugM1wfg94ep+6bZZZkrvQVXzTzMZVZAMqOIbJUd3vXpoaIToRX6kMqzbQf9uMn5BvY0ECxFv+rbxQeItG+PwliL0AwBwkGhLEdBbdZLVQz07P70DGgZs+FY7P2FJFrvHq4OUREkOMEdN3tmVKudK8mwpvbOyyatORRCEOmEOjn2y2Xp/P3rnasatB9dji0yZKGV6itb1oevo6XXGSQ1E2w5kVLTvt8VSOZHyiW0BYqd3qntyY/WsIHljpbXe6hhXmZk3nxOgt5Vtg3Fzzyi+wKGsk2ns/gIyT7eTi9SNCADyINi0Q3sS58fP8hQRHHQkkILQwLajRB4KnwAwMhA1MBQYHcrgazxgKTK+e4MB7I4Ao2o8w8/2/uQcPqHseIVaPqBU9hG090GsVi/sMHk/hB0Q3X9RKr/y48u2+AUa4wH9NbY4xvGwASjoj5pPe1MMqehQGSi0nCUvCng6YunLVZsaaTITY3WRtGk7e7Qur20OELB+tZ1oJble/6ykUd0d8REwk2RIMM6Xz4C5q8lsW+udy1QL8SSy1OqQhIFS4VUen2C+UKSAQQqxtwfSgL6435Pkp4Z+WTZ8fOnIIak33qdTksDe14iKIJu89ic60Qw+ixR5VVqCVIeYQ0B58s8SRWatU6eq+s==";

        String raID = "c5cc41d230e8525a9deeae31ce5d8523";

        String csr = "MIIBZDCCAQkCAQAwXDELMAkGA1UEBhMCQ04xCjAIBgNVBAgMATExCjAIBgNVBAcM\n" +
                "ATExETAPBgNVBAoMCEFCQyBsdGQuMQowCAYDVQQLDAExMQowCAYDVQQMDAExMQow\n" +
                "CAYDVQQDDAExMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAELlfenK6oI2Hoy6U4\n" +
                "N/aKBtIHsDOHcHGMmnr9MfXlE8IcZX6BkNsHCfAd5FlzqEqrsW+vjTeo+x2JnfEM\n" +
                "t/JWE6BLMEkGCSqGSIb3DQEJDjE8MDowCQYDVR0TBAIwADAdBgNVHQ4EFgQUau1C\n" +
                "XXJePpjwVunZq6ggZlz03IwwDgYDVR0PAQH/BAQDAgP4MAoGCCqBHM9VAYN1A0kA\n" +
                "MEYCIQDhvsRB12lNchpenQEVEJyJjS0ZNQeP08N6+fEvDrBjMQIhAMxCd2lYNs3I\n" +
                "1OIVqlu0zS78ucqLmwrcsBEE8Y4nMEHX\n";
        try {
            UniraClientOnlineCrt uniraClientOnlineCrt = new UniraClientOnlineCrt("http://192.168.30.114:2115", cert, key);

            // This client is constructed and dropped, so only its constructor runs.
            new UniraClientOnlineClient("http://192.168.30.114:2115", cert, key);

            UniraClientOnlineRA uniraClientOnlineRA = new UniraClientOnlineRA("http://192.168.30.114:2115", cert, key);

            UniraResponseRA uniraResponseRA = uniraClientOnlineRA.get(raID);
            // The entry list returned here is not used later in this flow.
            generateClient(uniraResponseRA);

            // Type 1 means the serial is read as hex.
            UniraResponseCrt uniraResponseCrt1 = uniraClientOnlineCrt.getBySN("D8E71CFC2098D0BD2D7A5675", 1);
            System.out.println(uniraResponseCrt1.getSigCertificate());
            // The signature certificate from the lookup becomes the clientcert of the recovery
            // request.
            UniraResponse uniraResponse = uniraClientOnlineCrt.recover(uniraResponseCrt1.getSigCertificate(),pemToBase64Certificate(csr),"skf");
            System.out.println(uniraResponse.getResponse());
        } catch (UniraClientException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * build name/value entries for the entities of a template
     */
    private static List<Map> generateClient(UniraResponseRA urRA) {
        // Only entries whose short name matches this value take the branch below.
        String shortNameOfName = "s_name";
        List<UniraResponseEntity> entitySet = urRA.getEntitySet();
        List<Map> enList = new ArrayList<>();
        String shortName = null;
        // Each entity yields one name/value entry with the value cse-test, and an entity whose
        // short name is s_name adds a second identical entry inside the branch, so three entities
        // with one s_name give four entries.
        for (UniraResponseEntity en : entitySet) {
            shortName = en.getShortName();
            // The null check comes first because shortname may be missing from the raw entity.
            if (shortName != null && shortName.equals(shortNameOfName)) {
                Map entity = new HashMap();
                entity.put("name", en.getName());
                entity.put("value", "cse-test");
                enList.add(entity);
            }
            Map entity = new HashMap();
            entity.put("name", en.getName());
            entity.put("value", "cse-test");
            enList.add(entity);
        }
        return enList;
    }

    /**
     * 去掉证书首尾空白及其中的换行符
     */
    public static String pemToBase64Certificate(String certificate) {
        // TextUtils.isEmpty is true for null or a zero-length string, and both give null; a string
        // of only spaces is not empty here and ends up as "".
        if (TextUtils.isEmpty(certificate)) {
            return null;
        }
        // Only outer whitespace and line feeds are removed, so "AB\nCD\n" gives ABCD, while any
        // carriage returns inside the text are kept.
        return certificate.trim().replace("\n", "");
    }
}
