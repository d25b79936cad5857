// Stand-in for quicktime.app.view.QTImageProducer of QuickTime for Java (no registry serves QTJava):
// produces the imported image at the given size, synchronously.
package quicktime.app.view;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

import quicktime.QTException;

public class QTImageProducer implements ImageProducer {
    private final ImageProducer mSource;

    public QTImageProducer(GraphicsImporterDrawer drawer, Dimension size) throws QTException {
        BufferedImage img = drawer.getImage();
        if (img.getWidth() != size.width || img.getHeight() != size.height) {
            BufferedImage scaled = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(img, 0, 0, size.width, size.height, null);
            g.dispose();
            img = scaled;
        }
        mSource = img.getSource();
    }

    public void addConsumer(ImageConsumer ic) { mSource.addConsumer(ic); }
    public boolean isConsumer(ImageConsumer ic) { return mSource.isConsumer(ic); }
    public void removeConsumer(ImageConsumer ic) { mSource.removeConsumer(ic); }
    public void startProduction(ImageConsumer ic) { mSource.startProduction(ic); }
    public void requestTopDownLeftRightResend(ImageConsumer ic) { mSource.requestTopDownLeftRightResend(ic); }
}
