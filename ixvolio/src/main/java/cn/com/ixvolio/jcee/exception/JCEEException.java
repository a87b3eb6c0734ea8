/*
 * Checked exception that keeps an optional root cause in its own field instead of Exception's
 * cause.
 */
package cn.com.ixvolio.jcee.exception;

public class JCEEException extends Exception {

	private Throwable mRootCause = null;

	public JCEEException(String message) {
		super(message);
	}

	public JCEEException(String message, Throwable t) {
		super(message);
		mRootCause = t;
	}

	public void printStackTrace() {
		super.printStackTrace();
		// Only the two-argument constructor sets the cause, which is printed as a second, separate
		// trace.
		if (mRootCause != null) {
			mRootCause.printStackTrace();
		}
	}

	public String getMessage() {
		return super.getMessage();
	}
}
