// Stand-in for quicktime.std.image.GraphicsImporter of QuickTime for Java (no registry serves QTJava):
// an image file read with javax.imageio (PNG, JPEG, GIF, BMP, ...).
package quicktime.std.image;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.StdQTException;

public class GraphicsImporter {
    private final BufferedImage mImage;

    public GraphicsImporter(QTFile file) throws QTException {
        try {
            mImage = ImageIO.read(file);
        } catch (IOException e) {
            throw new QTException("Can not read " + file, e);
        }
        if (mImage == null)
            throw new StdQTException("No image importer for " + file, -8960 /* noCodecErr */);
    }

    public BufferedImage getImage() {
        return mImage;
    }
}
