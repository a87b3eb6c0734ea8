/*
 * Checked exception built from a message, a cause, or both, with all state kept by Exception
 * itself.
 */
package cn.com.ixvolio.netone.exception;

public class NetOneServiceException extends Exception {
	public NetOneServiceException(String mess) {
		super(mess);
	}

	public NetOneServiceException(Throwable e) {
		super(e);
	}

	public NetOneServiceException(String mess, Throwable ex) {
		super(mess, ex);
	}

	public String getMessage() {
		return super.getMessage();
	}
}
