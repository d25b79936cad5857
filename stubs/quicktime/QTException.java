// Stand-in for quicktime.QTException of QuickTime for Java (no registry serves QTJava).
package quicktime;

public class QTException extends Exception {
    private final int mErrorCode;

    public QTException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public QTException(String message, Throwable cause) {
        super(message, cause);
        mErrorCode = 0;
    }

    public int errorCode() {
        return mErrorCode;
    }

    public String errorCodeToString() {
        return "QuickTime error code " + mErrorCode;
    }
}
