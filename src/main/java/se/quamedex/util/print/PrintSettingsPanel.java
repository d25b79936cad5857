package se.quamedex.util.print;

import java.awt.print.Pageable;
import java.awt.print.Printable;

import javax.swing.JPanel;
import javax.swing.SpringLayout;

/**
 * Base panel for printer settings that also acts as the Pageable and
 * Printable for the print job.
 */
public abstract class PrintSettingsPanel extends JPanel implements Pageable, Printable {
    
    public PrintSettingsPanel() {
        // Subclasses get a SpringLayout by default.
        super(new SpringLayout());
    }    
    
    /**
     * @see java.awt.print.Pageable#getPrintable(int)
     */
    public Printable getPrintable(int pageIndex) {
       // Every page index is printed by this same panel.
       return this;
    }
}

// End Class PrintSettingsPanel
