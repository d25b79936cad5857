// Stand-in for quicktime.io.OpenMovieFile of QuickTime for Java (no registry serves QTJava):
// a file opened for reading.
package quicktime.io;

import quicktime.QTException;

public final class OpenMovieFile {
    private final QTFile mFile;

    private OpenMovieFile(QTFile file) {
        mFile = file;
    }

    /** Throws when the file can not be read. */
    public static OpenMovieFile asRead(QTFile file) throws QTException {
        if (!file.isFile() || !file.canRead())
            throw new QTException("Can not read " + file.getPath(), -43 /* fnfErr */);
        return new OpenMovieFile(file);
    }

    public QTFile getFile() {
        return mFile;
    }
}
