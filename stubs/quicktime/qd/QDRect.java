// Stand-in for quicktime.qd.QDRect of QuickTime for Java (no registry serves QTJava).
package quicktime.qd;

public class QDRect {
    private final int mWidth, mHeight;

    public QDRect(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }
}
