// Stand-in for quicktime.app.view.GraphicsImporterDrawer of QuickTime for Java (no registry serves QTJava).
package quicktime.app.view;

import java.awt.image.BufferedImage;

import quicktime.QTException;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.image.GraphicsImporter;

public class GraphicsImporterDrawer {
    private final GraphicsImporter mImporter;

    public GraphicsImporterDrawer(GraphicsImporter importer) throws QTException {
        mImporter = importer;
    }

    public QDRect getDisplayBounds() throws StdQTException {
        BufferedImage img = mImporter.getImage();
        return new QDRect(img.getWidth(), img.getHeight());
    }

    BufferedImage getImage() {
        return mImporter.getImage();
    }
}
