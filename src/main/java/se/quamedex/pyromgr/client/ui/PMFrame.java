/*
 * Base application frame whose commands come in query and action pairs that subclasses override to
 * enable features. Every isXEnabled here returns false and each matching doX asserts false, with
 * two exceptions. Close is enabled and disposes the frame. Page setup is enabled once default
 * print attributes are stored and hands them to the printer page dialog. init attaches the frame
 * as its own window and focus listener; after that, gaining focus makes it PMMenuFactory's active
 * frame.
 */
package se.quamedex.pyromgr.client.ui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JFrame;

public class PMFrame extends JFrame implements WindowFocusListener, WindowListener
{

    /**
     * Null until setDefaultPrintAttributes is called, and while null, page setup reports disabled.
     */
    private PrintRequestAttributeSet mPrintAttributes;

    /**
     * Set by init, and an empty string when the no-argument init is used.
     */
    private String mIDString;

    public PMFrame()
    {
        // Delegates with an empty title.
        this("");
    }

    public PMFrame(String title)
    {
        super(title);
    }

    public void pack()
    {
        super.pack();
    }

    // This provides access to modification of default attributes
    protected PrintRequestAttributeSet getDefaultPrintAttributes()
    {
        return mPrintAttributes;
    }

    // *****************************************************************************

    /**
     * setDefaultPrintAttributes: Stores the passed printer attributes as default printer attributes.
     */
    protected void setDefaultPrintAttributes(PrintRequestAttributeSet inAttrs)
    {
        mPrintAttributes = inAttrs;
    }

    // *****************************************************************************

    protected void init()
    {
        init("");
    }

    // *****************************************************************************

    protected void init(String idString)
    {
        // The constructors attach no listeners; only init does. A frame that never ran init
        // therefore never becomes the active frame when it gains focus.
        mIDString = idString;
        addWindowFocusListener(this);
        addWindowListener(this);
    }

    // *****************************************************************************

    private void position(double xFactor, double yFactor)
    {
        // Places the frame at a fraction of the free screen space on each axis. With a 1280x1024
        // screen, an 800x600 frame and factors 0.5 and 0.5, x = (1280-800)*0.5 = 240 and y =
        // (1024-600)*0.5 = 212, which centres it. Factor 0 pins to left or top, and 1 to right or
        // bottom.
        Dimension dim = getSize();
        int width = (int) dim.getWidth();
        int height = (int) dim.getHeight();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int x = (int) ((screenSize.getWidth() - width) * xFactor);
        // If the frame is taller than the screen the difference is negative, and so is the offset.
        int y = (int) ((screenSize.getHeight() - height) * yFactor);
        // Moves the frame while keeping its current size.
        setBounds(x, y, width, height);
    }

    // *****************************************************************************

    public void windowActivated(WindowEvent arg0)
    { 
    }

    /**
     * Empty bodies satisfy WindowListener; of the window and focus callbacks only focus gain does
     * work.
     */
    public void windowClosed(WindowEvent arg0)
    { 
    }

    public void windowClosing(WindowEvent arg0)
    { 
    }

    public void windowDeactivated(WindowEvent arg0)
    { 
    }

    public void windowDeiconified(WindowEvent arg0)
    { 
    }

    public void windowIconified(WindowEvent arg0)
    { 
    }

    public void windowOpened(WindowEvent arg0)
    { 
    }

    /**
     * Among frames that ran init, the last one to gain focus is the one left as the factory's
     * active frame.
     */
    public void windowGainedFocus(WindowEvent arg0)
    {
        // Make this the active frame for the menu factory
        PMMenuFactory.getInstance().setActiveFrame(this);
    }

    // *****************************************************************************

    public void windowLostFocus(WindowEvent arg0)
    { 
    }

    // *****************************************************************************

    // File actions

    public boolean isNewEnabled()
    {
        // Disabled by default. A subclass that overrides doNew needs to override this too, or the
        // command stays reported as disabled.
        return false;
    }

    // *****************************************************************************

    public void doNew()
    {
        // Reaching this means a disabled command was invoked. With assertions enabled this throws
        // AssertionError; otherwise it returns without effect.
        assert false;
    }

    // *****************************************************************************

    public boolean isDeselTrackEnabled()
    {
        // isDeselTrackEnabled guards doDeselectMusicTrack and isSelTrackEnabled guards
        // doSelectMusicTrack, so each pair is overridden together.
        return false;
    }

    // *****************************************************************************

    public boolean isSelTrackEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doDeselectMusicTrack()
    {
        assert false;
    }

    // *****************************************************************************

    public void doSelectMusicTrack()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isCloseEnabled()
    {
        // The one command this base enables unconditionally.
        return true;
    }

    // *****************************************************************************

    public void doClose()
    {
        // Releases the frame's native resources; the resulting windowClosed callback does nothing
        // here.
        dispose();
    }

    // *****************************************************************************

    public boolean isOpenEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doOpen()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isSaveEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doSave()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isSaveAsEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doSaveAs()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isPageSetupEnabled()
    {
        // Becomes true as soon as a subclass stores default attributes through
        // setDefaultPrintAttributes.
        return (getDefaultPrintAttributes() != null);
    }

    // *****************************************************************************

    public void doPageSetup()
    {
        PrinterJob pjob = PrinterJob.getPrinterJob();
        if (pjob != null)
        {
            // The dialog starts from the stored attribute set and writes the user's choices back
            // into it. Its returned page format, which is null on cancel, is not used.
            pjob.pageDialog(mPrintAttributes);
        }
    }

    // *****************************************************************************

    public boolean isPrintEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doPrint()
    {
        assert false;
    }

    // *****************************************************************************

    public String getPrintString()
    {
        // Null by default, matching isPrintEnabled returning false.
        return null;
    }

    // *****************************************************************************
    // Edit actions

    public String getUndoString()
    {
        // Null by default, like the other edit queries that report nothing available.
        return null;
    }

    // *****************************************************************************

    public boolean isRedoEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doRedo()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isUndoEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doUndo()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isCutEnabled()
    {
        // Cut, copy, paste, clear and select-all are each disabled here, and each pairs with a doX
        // that asserts false.
        return false;
    }

    // *****************************************************************************

    public void doCut()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isCopyEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doCopy()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isPasteEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doPaste()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isClearEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doClear()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isSelectAllEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doSelectAll()
    {
        assert false;
    }

    // *****************************************************************************
    // Firework actions

    public boolean isAddIgnitionEnabled()
    {
        // Ignition, pod, rack and property commands all start disabled; a subclass enables each by
        // overriding both members of its pair.
        return false;
    }

    // *****************************************************************************

    public void doAddIgnition()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isDelIgnitionEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doDelIgnition()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isDupIgnitionEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doDupIgnition()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isAddPodEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doAddPod()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isAddRackEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doAddRack()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isEditFireworkPropertiesEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doEditFireworkProperties()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isResetTimerEnabled()
    {
        // Timer and playback commands (reset, pause, run, stop) follow the same pattern: false
        // here, and an asserting action.
        return false;
    }

    // *****************************************************************************

    public void doResetTimer()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isPauseEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doPause()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isRunEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doRun()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isStopEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doStop()
    {
        assert false;
    }

    // *****************************************************************************
    // Firework download actions

    public boolean isDownloadFwkEnabled()
    {
        // Download and upload are separate pairs, so a subclass can enable one direction without
        // the other.
        return false;
    }

    // *****************************************************************************

    public void doDownloadFwk()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isUploadFwkEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doUploadFwk()
    {
        assert false;
    }

    // *****************************************************************************
    // Effects actions

    public boolean isNewChainEnabled()
    {
        // Chain and effect commands close the list; like every pair except close and page setup,
        // they are disabled here.
        return false;
    }

    // *****************************************************************************

    public void doNewChain()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isNewEffectEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doNewEffect()
    {
        assert false;
    }

    // *****************************************************************************

    public boolean isEditEffectEnabled()
    {
        return false;
    }

    // *****************************************************************************

    public void doEditEffect()
    {
        assert false;
    }

}
