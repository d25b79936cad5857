// Stand-in for quicktime.QTSession of QuickTime for Java (no registry serves QTJava).
// The session is backed by javax.sound.sampled and javax.imageio, so opening it only checks that
// the JDK offers a WAVE writer; the version getters report this stand-in's own version 1.0.0.
package quicktime;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public final class QTSession {
    private static final int MAJOR = 1, MINOR = 0, BUGFIX = 0;

    private QTSession() {}

    public static void open() throws QTException {
        if (!AudioSystem.isFileTypeSupported(AudioFileFormat.Type.WAVE))
            throw new QTException("javax.sound.sampled can not write WAVE files", -2048);
    }

    /** Nothing to release. */
    public static void close() {
    }

    public static int getQTVersion() { return (MAJOR << 24) | (MINOR << 20) | (BUGFIX << 16); }
    public static int getQTMajorVersion() { return MAJOR; }
    public static int getQTMinorVersion() { return MINOR; }
    public static int getDeveloperVersion() { return 0; }
    public static int getBugFixVersion() { return BUGFIX; }
    public static int getJavaVersion() { return getQTVersion(); }
    public static int getMajorVersion() { return MAJOR; }
    public static int getMinorVersion() { return MINOR; }
}
