/*
 * Checked exception carrying a message, a cause, or both; a cause alone makes the message its
 * toString.
 */
package cn.com.ixvolio.netone.exception;

public class SVSServiceException extends Exception {
	public SVSServiceException(String mess) {
		super(mess);
	}

	public SVSServiceException(Throwable e) {
		super(e);
	}

	public SVSServiceException(String mess, Throwable ex) {
		super(mess, ex);
	}

	public String getMessage() {
		return super.getMessage();
	}
}
