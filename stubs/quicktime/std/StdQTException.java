// Stand-in for quicktime.std.StdQTException of QuickTime for Java (no registry serves QTJava).
package quicktime.std;

import quicktime.QTException;

public class StdQTException extends QTException {
    public StdQTException(String message, int errorCode) {
        super(message, errorCode);
    }

    public StdQTException(String message, Throwable cause) {
        super(message, cause);
    }
}
