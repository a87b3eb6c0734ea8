/*
 * Holds a certificate-application template taken from a successful response's "template" map: its
 * id and name, the issuing CA's name and root certificate, the entity list, the allowed validity
 * choices and which certificate modes are supported. Parsing happens once, in the constructor, and
 * only when the base response has not failed. On failure every field keeps its default, so the
 * getters return null and both support flags stay true.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 封装期望后台返回的证书申请模板信息
 */
public class UniraResponseRA extends UniraResponse {
    private Map templateMap = null;

    private String id;
    private String name;

    private String caRootCert;
    private String caName;

    /**
     * Both default to true, which stands when no "crtum" option is given.
     */
    private boolean supportSingle = true;
    private boolean supportDouble = true;

    private List<UniraResponseEntity> entitySet;
    private List<String> validities;

    public UniraResponseRA(Map responseMap) {
        super(responseMap);

        if(!failed) {
            templateMap = (Map)getResponse().get("template");
            init();
        }

    }

    private void init() {
        this.id = (String)templateMap.get("id");
        this.name = (String)templateMap.get("name");

        this.caRootCert = (String)new GT<>().cast(templateMap, "ca", "rootcert");
        this.caName = (String)new GT<>().cast(templateMap, "ca", "name");

        this.entitySet = parseEntitySet((List)new GT<>().cast(templateMap, "entityset", "item"));
        String validity = (String)new GT<>().cast(templateMap, "options", "validity");
        // The validity option is a "|"-separated list, e.g. "1|2|5" becomes ["1","2","5"]; the
        // pipe is escaped because split takes a regex.
        this.validities = validity==null ? null : Arrays.asList(validity.split("\\|"));

        Object certum = getSubItemParameter(templateMap, "options", "crtum");
        if(certum != null) {
            // bit 0: single certificate, bit 1: double certificates; 0 means both
            int flag = Integer.parseInt(certum.toString());
            // Worked values: 1 gives single only, 2 gives double only, and 3 or 0 gives both.
            flag = (flag == 0)?3:flag;
            supportSingle = ((flag&0x1) == 1);
            supportDouble = ((flag&0x2) == 2);
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<UniraResponseEntity> getEntitySet() {
        return entitySet;
    }

    public List<String> getValidities() {
        return validities;
    }

    public String getCARootCert() {
        return caRootCert;
    }

    public String getCAName() {
        return caName;
    }

    public boolean supportSingleCertificate() {
        return supportSingle;
    }

    public boolean supportDoubleCertificates() {
        return supportDouble;
    }
}
