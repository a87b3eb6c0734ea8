/*
 * Checked exception taking a message, a cause, or both; getMessage just returns the inherited
 * message.
 */
package cn.com.ixvolio.netone.exception;

public class OCSPServiceException extends Exception {
	public OCSPServiceException(String mess) {
		super(mess);
	}

	public OCSPServiceException(Throwable e) {
		super(e);
	}

	public OCSPServiceException(String mess, Throwable ex) {
		super(mess, ex);
	}

	public String getMessage() {
		return super.getMessage();
	}
}
