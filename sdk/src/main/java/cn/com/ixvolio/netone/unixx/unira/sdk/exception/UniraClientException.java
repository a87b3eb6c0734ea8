/*
 * A checked exception for client-side failures that can keep a cause, which printStackTrace prints
 * after the exception's own trace.
 */
package cn.com.ixvolio.netone.unixx.unira.sdk.exception;

public class UniraClientException extends Exception {
    private Throwable mRootCause = null;

    public UniraClientException(String message) {
        super(message);
    }

    public UniraClientException(String message, Throwable t) {
        super(message);
        mRootCause = t;
    }

    @Override
    public void printStackTrace() {
        super.printStackTrace();
        if(mRootCause != null)
            mRootCause.printStackTrace();
    }
}
