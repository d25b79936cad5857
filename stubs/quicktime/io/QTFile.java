// Stand-in for quicktime.io.QTFile of QuickTime for Java (no registry serves QTJava): a plain java.io.File.
package quicktime.io;

import java.io.File;

public class QTFile extends File {
    public QTFile(File file) {
        super(file.getPath());
    }
}
