/*
 * Converts a raw list of certificate record maps into UniraCertificate objects, one per element,
 * in the same order.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk.util;

import cn.com.ixvolio.netone.unixx.unira.sdk.entity.UniraCertificate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CertificateListUtil {
	
	@SuppressWarnings("unchecked")
	public static List<UniraCertificate> transfer2UniraCertificateList(List certificateList){

		List<UniraCertificate> uniraCertificates = new ArrayList<UniraCertificate>();
		
		// A null or empty list gives an empty list, never null. A non-Map element throws
		// ClassCastException, and a null element yields a certificate with all fields null.
		if(null!=certificateList && certificateList.size()>0){
			Iterator iterator = certificateList.iterator();
			Map certificateMap = null;
			UniraCertificate uc = null;
			while(iterator.hasNext()){
				certificateMap = (Map)iterator.next();
				uc = new UniraCertificate(certificateMap);
				uniraCertificates.add(uc);
			}
		}
		
		return uniraCertificates;
	}
	
	
}
