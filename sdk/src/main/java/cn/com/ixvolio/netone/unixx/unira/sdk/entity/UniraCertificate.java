/*
 * Flattens one certificate record map into string fields: issue time, status, client and template
 * ids, and the signature and encryption certificates. Each value is taken with toString, and a
 * missing key leaves its field null. A null map leaves all fields null, and the setters let
 * callers overwrite any field after construction.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk.entity;

import java.util.Map;

public class UniraCertificate {

	/*
	 * 本地证书,不提供默认构造器
	 */
	@SuppressWarnings("unused")
	private UniraCertificate(){};
	
	
	/**
	 * Reads the keys "datetime", "status", "clientid" and "templateid" directly; only the two
	 * certificate fields depend on which layout the record uses.
	 */
	public UniraCertificate(Map certificateMap) {
		
		if(null!=certificateMap){
			
			Object value = certificateMap.get("datetime");
			this.issuedTime = value==null?null:value.toString();
			
			value = certificateMap.get("status");
			this.status = value==null?null:value.toString();

			value = certificateMap.get("clientid");
			this.clientId = value==null?null:value.toString();
			
			value = certificateMap.get("templateid");
			this.templateId = value==null?null:value.toString();
			
			//若content存在，证书位于content的s/e下；否则位于crta/crtc下
			value = certificateMap.get("content");
			
			// When "content" is present, any top-level "crta" and "crtc" values are ignored.
			if(null!=value){
				// A "content" value that is not a Map makes this cast throw ClassCastException.
				Map cm = (Map) value;
				value = cm.get("s");
				this.signatureCertificate = value==null?null:value.toString();
				
				value = cm.get("e");
				this.encryptionCertificate = value==null?null:value.toString();
			}else{
				value = certificateMap.get("crta");
				this.signatureCertificate = value==null?null:value.toString();
				
				value = certificateMap.get("crtc");
				this.encryptionCertificate = value==null?null:value.toString();
			}
		}
	}
	
	private String status;
	private String issuedTime;
	private String signatureCertificate;
	private String encryptionCertificate;
	private String clientId;
	private String templateId;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getIssuedTime() {
		return issuedTime;
	}

	public void setIssuedTime(String issuedTime) {
		this.issuedTime = issuedTime;
	}

	public String getSignatureCertificate() {
		return signatureCertificate;
	}

	public void setSignatureCertificate(String signatureCertificate) {
		this.signatureCertificate = signatureCertificate;
	}

	public String getEncryptionCertificate() {
		return encryptionCertificate;
	}

	public void setEncryptionCertificate(String encryptionCertificate) {
		this.encryptionCertificate = encryptionCertificate;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}
}
