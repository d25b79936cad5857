/*
 * Downloads a firework cue list to a DPS2 firing panel through a modal dialog, with
 * mCurrentOperation as the state shared by the Swing handlers and the serial callback. A handshake
 * on the chosen port leads to a bank-list request. Continue with a checked bank shows the cue
 * panel, and Download sends the command and the bank id. The device then asks with single letters
 * for settings, the cue count and each 18-byte cue record, and an all-zero record ends the
 * transfer. mCueList holds the cleaned cues, and mWorkList is the copy that mode changes rewrite
 * and that gets sent.
 */
package se.quamedex.pyromgr.client.equipment;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.firework.FireworkCueList;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;
import se.quamedex.util.ui.FrameTextField;

/**
 * Component for handling firework downloading from the PMGR application to the
 * hardware.
 */
public class PanelControllerDPS2 extends AbstractPanelController
{
    /**
     * States held in mCurrentOperation, by which serialEvent decides how to read each incoming
     * byte. A valid handshake moves PORTSELECT to GETBANKLIST, and Continue moves on to
     * PRETRANSFER and then DOWNLOADING. The final zero record sets DLCOMPLETE, which falls back to
     * PRETRANSFER on the next received byte. NOOP only holds until a dialog's constructor sets
     * PORTSELECT.
     */
    private static final int NOOP =             0xFF;
    private static final int PORTSELECT =          1;
    private static final int GETBANKLIST =         2;
    private static final int PRETRANSFER =         3;
    private static final int DOWNLOADING =         4;
    private static final int DLCOMPLETE =          6;

    // HW constants
    private static final int HWHANDSHAKE =      0xE0;
    /**
     * Command bytes written to the device: the handshake byte when a port is tested, HWLISTBANKS
     * once the handshake reply reads DPS2, and HWDOWNLOAD followed by the chosen bank id as a
     * second byte.
     */
    private static final int HWLISTBANKS =      0xE1;
    private static final int HWDOWNLOAD =       0xE2;

    // Max # of characters allowed in DPS2 names
    private static final int MAXNAMELEN =         10;
    /**
     * Field widths of the device records: a name fills bytes 3 to 12 of the settings block and 10
     * bytes of each bank entry, and a note fills bytes 8 to 15 of each cue record, zero-padded
     * when shorter.
     */
    private static final int MAXNOTELEN =          8;

    // Max value for DPS2 memory banks
    private static final int MAXBANKID =           7;

    // Regular Expression String to filter out unwanted characters
    private static final String TXTFILTER =
        "[^A-Z0-9.,;:/\\x20\\x2B\\x2D]";

    /**
     * Dialog texts, loaded once per class from the FireworkStrings bundle in the static block
     * below.
     */
    private static final String TITLE;
    private static final String PORT;
    private static final String STATUS;
    private static final String SELBANK;
    private static final String BANK;
    private static final String PROGRAM;
    private static final String IGNITIONS;
    private static final String FPS;
    private static final String MODE;
    private static final String TIMER;

    private static final String CUE;
    private static final String TIME;
    private static final String ADDR;

    private static final String DOWNLOAD;

    private static final String COMMFAIL;
    private static final String COMMFAILTITLE;
    private static final String ERRPORTINUSE;
    private static final String ERRNOTCONNECTED;

    // Number formatter
    private static final NumberFormat NUMFMT = NumberFormat.getNumberInstance();

    /**
     * Runs once when the class is loaded and uses the user's locale from Preferences. A key
     * missing from the bundle throws MissingResourceException, which then fails class
     * initialization.
     */
    static
    {
        ResourceBundle rb =
            ResourceBundle.getBundle("FireworkStrings",
                                     Preferences.getUserLocale());

        TITLE         = rb.getString("downloadFirework");
        PORT          = rb.getString("Port");
        STATUS        = rb.getString("Status");
        SELBANK       = rb.getString("selectBank");
        BANK          = rb.getString("Bank");
        PROGRAM       = rb.getString("Program");
        IGNITIONS     = rb.getString("Ignitions");

        FPS           = rb.getString("fps");
        MODE          = rb.getString("mode");
        TIMER         = rb.getString("timer");

        CUE           = rb.getString("fireSchedIP");
        TIME          = rb.getString("fireSchedTime");
        ADDR          = rb.getString("podTableAddr");

        DOWNLOAD      = rb.getString("Download");

        COMMFAIL      = rb.getString("DPS1CommFail");
        COMMFAILTITLE = rb.getString("DPS1CommFailTitle");
        ERRPORTINUSE  = rb.getString("portInUseError");
        ERRNOTCONNECTED = rb.getString("deviceNotConnectedError");

        // At least three integer digits and no grouping, so the cue column shows row 7 as 007 and
        // row 1234 as 1234 rather than 1,234.
        NUMFMT.setMinimumIntegerDigits(3);
        NUMFMT.setGroupingUsed(false);
    }

    // Serial port object
    private SerialPort mSerialPort;

    // List of MemoryBank objects.
    private ArrayList mBankList;

    // Download dialog
    private DLDialog mDLDialog;

    // Pyro Manager Cue List
    private FireworkCueList mCueList;
    /**
     * mCueList keeps the cleaned cues with their original times and serves as the reference.
     * mWorkList starts as a copy of it, is what the table shows and what is sent, and is rebuilt
     * from mCueList whenever the mode combo changes.
     */
    private FireworkCueList mWorkList;

    // Firework name
    private String mFwkName = "";

    // Current state of operation
    private int mCurrentOperation = NOOP;

    // Current DownLoad ignition
    private int mCurrentDLIgnition;

    // Dialog panels
    private JPanel mPortSelectorPanel;
    /**
     * The port selector panel fills the centre first. actionPerformed later replaces it with the
     * cue list panel, while the button panel stays at the bottom.
     */
    private JPanel mCueListPanel;
    private JPanel mButtonPanel;

    /**
     * Constructor.
     */
    public PanelControllerDPS2(FiringPanelType panelData)
    {
        super(panelData);
    }

    /**
     * Determines whether this particular firing panel supports downloading of
     * fireworks. If the module for this firing panel cannot download
     * fireworks this method <emp>must</emp> return <strong>false</strong>.
     * @return  boolean true if the firing panel module supports firework
     *              downloading, false if not.
     */
    public boolean supportsFireworkDownloading()
    {
        return true;
    }

    /**
     * Downloads a supplied FireworkInterface unto the firing panel.
     * @param firework  FireworkInterface holding the firework to be downloaded.
     */
    public void downloadFirework(FireworkInterface firework)
    {
        // The notes are cleaned in this list below, and ModeEditor later measures time gaps from
        // its items.
        mCueList = new FireworkCueList(firework, true, true);

        // Init fireworks name
        mFwkName = firework.getName().trim().toUpperCase();
        // Uppercasing before filtering keeps letters that would otherwise be stripped. Example:
        // "Finale: Red & Gold" becomes "FINALE: RED & GOLD". Removing the ampersand leaves 17
        // characters with a double space, and the cut below leaves "FINALE: RE".
        mFwkName = mFwkName.replaceAll(TXTFILTER, "");
        if (mFwkName.length()>MAXNAMELEN)
        {
            mFwkName = mFwkName.substring(0, MAXNAMELEN);
        }

        // Init Cues note texts
        int numItems = mCueList.size();
        String note;
        // Each note gets the same cleaning and an 8-character cut. setNote writes it back into
        // mCueList's item before mWorkList is copied from that list below.
        for (int i=0; i<numItems; i++)
        {
            FireworkCueList.Item pCueItem =
                (FireworkCueList.Item)mCueList.get(i);

            note = pCueItem.getNote().trim().toUpperCase();
            note = note.replaceAll(TXTFILTER, "");

            if (note.length()>MAXNOTELEN)
            {
                note = note.substring(0,MAXNOTELEN);
            }
            pCueItem.setNote(note);
        }

        // Always reset work list.
        mWorkList   = new FireworkCueList(mCueList);

        // Create list to hold detected bank info
        mBankList = new ArrayList(MAXBANKID+1);

        // Reset DownLoadIgnition to 0
        mCurrentDLIgnition = 0;

        // Create Dialog...
        mDLDialog = new DLDialog();
        // The constructor makes the dialog modal, so this call does not return until the dialog is
        // hidden. Hiding it closes the handshaken port through the setVisible override.
        mDLDialog.setVisible(true);
    }

    /**
     * DownLoad Dialog.
     */
    protected class DLDialog extends JDialog
        implements ActionListener, SerialPortEventListener
    {
        /**
         * Continue drives the state changes and is enabled by a valid handshake, by an aborted
         * transfer or at the end of a download. Cancel closes the dialog or aborts a running
         * transfer, and is relabelled Close once a download finishes.
         */
        private JButton  mBtnCancel;
        private JButton  mBtnContinue;

        private JLabel   mPortLabel;
        private JComboBox mPortCombo;

        private JLabel   mStatusLabel;
        private JLabel   mStatusValue;

        private JLabel   mTypeLabel;
        private JLabel   mTypeValue;

        private JLabel   mSelectBankLabel;
        private BankTable mBankTable;

        /**
         * Bank chosen when Continue leaves the bank list; its id is the byte sent after
         * HWDOWNLOAD.
         */
        private MemoryBank mMemoryBank;
        private JLabel   mNameLabel;
        /**
         * Package-private so NameFieldListener and NameFilterTask can read and replace its text.
         * Its content is read again as the firework name when the device asks for settings.
         */
        JTextField   mNameTF;

        private JLabel   mFPSLabel;
        private JRadioButton mFPS25;
        private JRadioButton mFPS30;

        private JLabel   mModeLabel;
        private JComboBox mModeCombo;

        private JLabel   mTimerLabel;
        private JComboBox mTimerCombo;

        private CueTable mCueTable;
        private JProgressBar mProgressBar;

        /**
         * Frames per millisecond for the chosen rate, set when a download starts: 0.025 at 25 fps
         * and 0.03 at 30 fps. So 500 ms within a second become 12 or 15 frames.
         */
        private double   mM2F;

        /**
         * Set when Download is pressed. While it is true, Cancel clears it and re-enables Continue
         * instead of closing the dialog.
         */
        private boolean  mIsTransfering;
        /**
         * One-shot 5-second warning created for each download. serialEvent restarts it on every
         * received byte, and stops and drops it on the byte after the end record, so it fires only
         * when the device stays silent for 5 seconds.
         */
        private Timer    mNoConnTimer;

        // DPS data may arrive randomly.
        private byte mRCVBuffer[];

        /**
         * Default Constructor.
         */
        protected DLDialog()
        {
            super();
            // init must run first because it creates every component the later lines use,
            // including mPortCombo. The packed size is then replaced by the fixed 300 by 400 size
            // set below.
            init();
            pack();

            // Set before the first port is selected below, so the handshake reply triggered by
            // that selection is handled by the port-select branch of serialEvent.
            mCurrentOperation = PORTSELECT;

            // Init Dialog Title, Size and Location.
            setTitle(TITLE);
            setSize(300, 400);
            setModal(true);

            // Get screen size in pixels.
            Dimension sizeTmp = Toolkit.getDefaultToolkit().getScreenSize();
            int iWidth  = (int)sizeTmp.getWidth();
            int iHeight = (int)sizeTmp.getHeight();

            // Calculate Dialog upper left bounds
            Rectangle rectBounds = this.getBounds();
            // Centred horizontally and placed a third of the way down. On a 1920 by 1080 screen
            // the 300 by 400 dialog gets left (1920 - 300) / 2 = 810 and top (1080 - 400) / 3 =
            // 226.
            int iLeft   = (int)((iWidth-rectBounds.getWidth())/2.);
            int iTop    = (int)((iHeight-rectBounds.getHeight())/3.);

            // Ensure position is not ofscreen.
            iLeft = (iLeft>(iWidth-rectBounds.getWidth())) ?
                (int)(iWidth-rectBounds.getWidth())  : iLeft;

            // Half or a third of a non-negative gap never exceeds the gap, so both clamps change
            // the position only when the dialog is larger than the screen.
            iTop  = (iTop>(iHeight-rectBounds.getHeight())) ?
                (int)(iHeight-rectBounds.getHeight()) : iTop;

            // Set Position.
            setBounds(iLeft,
                      iTop,
                      (int)rectBounds.getWidth(),
                      (int)rectBounds.getHeight());

            // Init Port Listbox
            if (mPortCombo.getItemCount()>0)
            {
                // setSelectedIndex fires the combo's action event, which runs testSerialPort on
                // the first port, so probing starts as soon as the dialog is built. With no ports
                // nothing is probed and Continue stays disabled.
                mPortCombo.setSelectedIndex(0);
            }
        }

        /**
         * Tells the two buttons and both combos apart by event source. A port combo change probes
         * the newly selected port with testSerialPort. The previous port's timer later closes that
         * port but does not retest it, because it is no longer selected.
         */
        public void actionPerformed(ActionEvent event)
        {
            if(event.getSource() == mBtnCancel)
            {
                // During a transfer Cancel only clears mIsTransfering and re-enables Continue.
                // Otherwise it hides the dialog, which closes the handshaken port.
                if (mIsTransfering)
                {
                    // Request abort
                    mIsTransfering = false;
                    mBtnContinue.setEnabled(true);
                }
                else
                {
                    // Destroy Dialog
                    setVisible(false);
                    mDLDialog = null;
                }
            }
            else if (event.getSource() == mBtnContinue)
            {
                // Download pressed on the cue panel: resets the cue index and progress, fixes the
                // frame factor, starts the silence timer and sends the download command. Every
                // later step is answered in serialEvent.
                if (mCurrentOperation == PRETRANSFER)
                {
                    try
                    {
                        // mSerialPort is assigned only in serialEvent, when a port answers the
                        // handshake with DPS2.
                        if (mSerialPort != null)
                        {
                            // Init download ignition index.
                            mCurrentDLIgnition  = 0;
                            // Reset progress bar
                            mProgressBar.setValue(0);
                            
                            // Init the m2f calulator based on 25 or 30 fps
                            // 25 frames  1000ms
                            // 30 frames 999.99ms (actually 1s/.033ms)
                            mM2F = mFPS25.isSelected() ? 0.025 : 0.03;

                            // Get SerialPorts OutputStream
                            OutputStream os =
                                mSerialPort.getOutputStream();

                            // Disable Continue button
                            mBtnContinue.setEnabled(false);
                            mIsTransfering = true;

                            // Warn if the device doesn't respond in time
                            final int delay = 5000; //milliseconds
                            // Beeps and shows a communication error. The dialog's state is left as
                            // it is, so bytes that arrive later are still handled in download
                            // mode.
                            ActionListener taskPerformer = new ActionListener()
                            {
                                public void actionPerformed(ActionEvent evt)
                                {
                                    // Make a noise
                                    Toolkit.getDefaultToolkit().beep();

                                    JOptionPane.showMessageDialog(DLDialog.this,
                                        COMMFAIL, COMMFAILTITLE,
                                        JOptionPane.ERROR_MESSAGE);
                                }
                            };

                            mNoConnTimer =
                                new Timer(delay, taskPerformer);
                            // Non-repeating, so each silent period gives one warning; the restart
                            // in serialEvent on each byte starts the 5 seconds over.
                            mNoConnTimer.setRepeats(false);
                            mNoConnTimer.start();

                            // Download mode changes the way we respond
                            // to data
                            mCurrentOperation = DOWNLOADING;

                            // Send command
                            sendByte(os, HWDOWNLOAD);
                            // The command is HWDOWNLOAD followed by the bank id 0 to 7. The state
                            // was switched to DOWNLOADING before writing, so the device's first
                            // request byte is read by the download branch of serialEvent.
                            sendByte(os, mMemoryBank.id);
                        }
                        else
                        {
                            // This shouldn't be possible but if this is the
                            // case we display an error...
                            System.err.println("Attempt to download without a" +
                                               " valid COM port!");
                        }
                    }

                    catch (IOException ex)
                    {
                        // A write failure is rethrown unchecked and leaves the state at
                        // DOWNLOADING with Continue disabled.
                        throw new RuntimeException(ex);
                    }
                }
                else if(mCurrentOperation == GETBANKLIST &&
                        getSelectedMemoryBank() != null)
                {
                    // Switch to the cue list panel
                    getContentPane().add(mCueListPanel, BorderLayout.CENTER);
                    // The cue panel is added before the port panel is removed, and validate
                    // re-lays out the content pane. The serial port stays open for the download.
                    getContentPane().remove(mPortSelectorPanel);
                    mBtnContinue.setText(DOWNLOAD);

                    // The bank is taken from the selection when the cue panel is shown; the panel
                    // is only shown once a row is checked.
                    mMemoryBank = getSelectedMemoryBank();
                    this.validate();
                    // Moving to PRETRANSFER makes the next Continue start the download; the button
                    // already reads Download.
                    mCurrentOperation = PRETRANSFER;
                }
            }

            else if (event.getSource() == mModeCombo)
            {
                // Mode indexes follow the combo items added in initCuePanel: 0 Auto, 1 Semi, 2
                // Single. Every case first rebuilds mWorkList from mCueList before it assigns
                // modes.
                switch (mModeCombo.getSelectedIndex())
                {
                    // Auto keeps the modes the rebuilt list comes with, and enables and shows the
                    // timer choice.
                    case 0:
                    {
                        if (mCueList != null)
                        {
                            //first reset the work list
                            mWorkList = new FireworkCueList(mCueList);
                            //set the timer combo in the right state
                            mTimerCombo.setEnabled(true);

                            if (!mTimerCombo.isVisible())
                            {
                                mTimerLabel.setVisible(true);
                                mTimerCombo.setVisible(true);
                            }

                            //update cueTable
                            mCueTable.refresh();
                        }
                        break;
                    }

                    // Semi marks the first cue S. Each later cue becomes P when its time differs
                    // from the last new time seen, and S when it repeats it, so times 0, 0, 1000,
                    // 1000, 2500 give S, S, P, S, P. The timer is forced to its first entry and
                    // disabled, and only in this mode can the mode column be edited.
                    case 1:
                    {
                        if (mCueList != null)
                        {
                            //first reset the work list
                            mWorkList = new FireworkCueList(mCueList);
                            //init the first auto fire
                            FireworkCueList.Item lpCueListItem =
                                (FireworkCueList.Item)mWorkList.get(0);

                            int numItems = mWorkList.size();
                            int lastFire= lpCueListItem.getInTime();
                            lpCueListItem.setMode("S"); //set as single

                            for (int i=1; i<numItems; i++)
                            {
                                FireworkCueList.Item lpCueListItem2 =
                                    (FireworkCueList.Item)mWorkList.get(i);
                                int fire = lpCueListItem2.getInTime();

                                if (fire!=lastFire)
                                {
                                    lastFire = fire;
                                    lpCueListItem2.setMode("P");
                                }
                                else
                                {
                                    lpCueListItem2.setMode("S");
                                }
                            }

                            // Index 0 is Internal, which the settings block sends to the device as
                            // timer value 1.
                            mTimerCombo.setSelectedIndex(0);
                            mTimerCombo.setEnabled(false);
                            if (!mTimerCombo.isVisible())
                            {
                                mTimerLabel.setVisible(true);
                                mTimerCombo.setVisible(true);
                            }

                            //update cueTable
                            mCueTable.refresh();
                        }
                        break;
                    }
                    // Single marks the first cue S and every other cue P, and hides the timer
                    // label and combo. The settings block still sends the combo's current index.
                    case 2:
                    {
                        if (mCueList != null)
                        {
                            //first reset the work list
                            mWorkList = new FireworkCueList(mCueList);

                            int numItems = mWorkList.size();
                            FireworkCueList.Item lpCueListItem1 =
                                (FireworkCueList.Item)mWorkList.get(0);
                            lpCueListItem1.setMode("S");

                            for (int i=1; i<numItems; i++)
                            {
                                FireworkCueList.Item lpCueListItem2 =
                                    (FireworkCueList.Item)mWorkList.get(i);
                                lpCueListItem2.setMode("P");
                            }

                            mTimerLabel.setVisible(false);
                            mTimerCombo.setVisible(false);
                            //update cueTable
                            mCueTable.refresh();
                        }
                        break;
                    }
                }
            }

            else if (event.getSource() == mPortCombo)
            {
                // Port has been changed!
                testSerialPort( (PortItem)mPortCombo.getSelectedItem());
            }
         }

        /**
         * Returns the first checked bank, or null when none is checked or no bank list has
         * arrived. setBooleanValue keeps at most one row checked, and bank 0 starts checked when a
         * list arrives.
         */
        private MemoryBank getSelectedMemoryBank()
        {
        MemoryBank lpMemoryBank = null;

            // Locked on the list itself, the same object serialEvent clears and refills when a
            // bank list arrives.
            synchronized(mBankList)
            {
            int numBanks = mBankList.size();

                for (int i=0; i<numBanks; i++)
                {
                MemoryBank lpMemoryBank1 = (MemoryBank)mBankList.get(i);

                    if (lpMemoryBank1.isSelected())
                    {
                        lpMemoryBank = lpMemoryBank1;
                        break;
                    }
                }
            }
            return lpMemoryBank;
        }

        /**
         * Writes a hex dump to standard error, eight bytes per tab-indented row, without zero
         * padding, so the bytes 0x05 and 0xE2 print as "5 e2". A null array prints nothing, and a
         * len larger than the array throws.
         */
        private void printByteArray(byte data[], int len)
        {
            if (data != null)
            {
                if (len > data.length)
                {
                    throw new IllegalArgumentException("printByteArray("+
                                                        "byte data[], len). "+
                                                        "len > data.length!");
                }

                System.err.print("\t");
                for (int i=0; i<len; i++)
                {
                    if (i>0 && i%8==0)
                    {
                        System.err.println();
                        System.err.print("\t");
                    }
                // Java bytes are signed, so 256 is added to negatives: (byte)0xE2 is -30, becomes
                // 226 and prints as e2.
                int hex = (int)data[i];
                    if (hex<0)
                    {
                        hex += 256;
                    }

                    System.err.print(Integer.toString(hex, 16) + " ");
                }
                System.err.println();
            }
        }

        /**
         * Advances the bar one step. serialEvent calls it only for X requests, so with N cues the
         * bar reaches N - 1 before the end record sets it to the maximum.
         */
        protected void progress()
        {
            mProgressBar.setValue(mProgressBar.getValue() + 1);
        }

        /**
         * SerialPortEvent callback. This method is called when data has
         * arrived and the serial-port object needs to be unwrapped from a
         * SerialPortEvent object.
         * @param evt   SerialPortEvent holding the serial object to unwrap.
         * @see SerialPortEvent
         */
        public void serialEvent(SerialPortEvent evt)
        {
            // The event's own port. During port selection this can be a port still under test
            // rather than mSerialPort, and replies are answered on this port's stream.
            SerialPort lpSerialPort = (SerialPort)evt.getSource();

            // Allocated on the first event and reused. 128 bytes hold the 8-byte handshake and a
            // bank list of up to 9 entries (9 times 13 plus 1 = 118 bytes).
            if (mRCVBuffer == null)
            {
                // On first use create 128 bytes for the buffer.
                //FIXME MAGICK NUMBER ALERT!
                mRCVBuffer = new byte[128];
            }

            // Only data-available events are handled, the one notification testSerialPort enables.
            if(evt.getEventType() == SerialPortEvent.DATA_AVAILABLE)
            {
            int iNumBytes = 0;
            int iInByte;

                try
                {
                    // Any incoming data restarts the no-connection timer
                    if (mNoConnTimer != null)
                    {
                        // Pushes the 5-second silence warning back; the timer exists only from
                        // Download until the byte after the end record.
                        mNoConnTimer.restart();
                    }

                    // Read the first byte
                    iNumBytes = lpSerialPort.getInputStream().
                                    read(mRCVBuffer, 0, 1);

                    // Only one byte has been requested, so that byte, made unsigned, decides what
                    // happens. It is the request letter in download mode, the bank count in
                    // bank-list mode and the first handshake byte in port-select mode.
                    iInByte = (int)mRCVBuffer[0];
                    if (iInByte<0)
                    {
                        iInByte += 256;
                    }

                    if (iNumBytes > 1)
                    {
                        System.err.println("RX : " + iNumBytes + " bytes:");
                        printByteArray(mRCVBuffer, iNumBytes);
                    }
                    else
                    {
                        System.err.println("RX : " +
                                           Integer.toString(iInByte, 16));
                    }

                    // Answers go out on the same port that raised the event.
                    OutputStream lpOutputStream =
                        lpSerialPort.getOutputStream();

                    // The device asks with one letter per request: S for settings, A for the cue
                    // count, C for the first cue, X for the next, R to resend the current one. Any
                    // other byte is only logged.
                    if (mCurrentOperation == DOWNLOADING)
                    {
                        System.err.println("Received " + iNumBytes +
                                           "bytes in download mode.");

                        byte pOutData[] = null;

                        // Settings block of 13 bytes: byte 0 is the frame rate, 25 or 30. Byte 1
                        // is the timer index plus one (Internal 1, SMPTE 2, SMPTE Sync 3) and byte
                        // 2 the mode index plus one (Auto 1, Semi 2, Single 3). Bytes 3 to 12 hold
                        // the name, zero-padded.
                        if (iInByte == 'S')
                        {
                            System.err.println("\tDPS is requesting settings.");

                            pOutData = new byte[13];

                            // Init data to send
                            pOutData[0] = (byte)(mFPS25.isSelected() ? 25 : 30);
                            pOutData[1] = (byte)(mTimerCombo.getSelectedIndex() + 1);
                            pOutData[2] = (byte)(mModeCombo.getSelectedIndex() + 1);

                            for (int i=3; i<pOutData.length; i++)
                            {
                                pOutData[i] = 0x00;
                            }

                            // Truncate the name to its max length
                            mFwkName = this.mNameTF.getText();
                            String pName = mFwkName;

                            if (pName != null && pName.length()>0)
                            {
                                // getBytes uses the platform's default charset. In
                                // ASCII-compatible charsets each character the filter lets through
                                // encodes as one byte.
                                byte pByteArray[] = pName.getBytes();

                                int copyLen = pByteArray.length;

                                // A 15-character name such as FINALE RED GOLD sends only its first
                                // 10 bytes, FINALE RED.
                                if (copyLen > MAXNAMELEN)
                                {
                                    copyLen = MAXNAMELEN;
                                }

                                System.arraycopy(pByteArray, 0,
                                                 pOutData, 3,
                                                 copyLen);
                            }

                            // Send the pre-transfer info
                            sendByteArray(lpOutputStream, pOutData);
                        }

                        else if (iInByte == 'A')
                        {
                            System.err.println("\tDPS is requesting cue count.");

                            // Two bytes, low byte first: 300 cues (0x12C) go out as 0x2C then
                            // 0x01. The progress bar's maximum is set to the same count, and
                            // counts above 65535 keep only their low 16 bits.
                            pOutData = new byte[2];

                            // Set maximum on progress bar.
                            int size = mWorkList.size();
                            mProgressBar.setMaximum(size);

                            // Intel bytes order, LSB first
                            pOutData[0] = (byte)(size & 0xFF);
                            pOutData[1] = (byte)((size>>8) & 0xFF);
                            // Send the cue count
                            sendByteArray(lpOutputStream, pOutData);
                        }

                        else if (iInByte=='C' ||
                                 iInByte=='X' ||
                                 iInByte=='R')
                        {
                            // C restarts at cue 0 and X moves to the next cue. R leaves the index
                            // alone, so the same record is built again.
                            if(iInByte=='C')
                            {
                                // Start from the beginning
                                mCurrentDLIgnition = 0;
                                System.err.println("\tDPS is requesting the " +
                                                   "first cue.");
                            }
                            else if(iInByte=='X')
                            {
                                mCurrentDLIgnition++;
                                System.err.println("\tDPS is requesting the " +
                                                   "next cue.");
                            }
                            else
                            {
                                System.err.println("\tDPS IS REQUESTING A " +
                                                   "RETRANSFER!!!");
                            }

                            FireworkCueList.Item pCueListItem;

                            // Cue record of 18 bytes: hours, minutes, seconds and frames in bytes
                            // 0 to 3, then the trace number, low byte first, in 4 and 5. Bytes 6
                            // and 7 hold the first character of outlet and mode, 8 to 15 the note
                            // zero-padded, and 16 and 17 a checksum, low byte first.
                            pOutData = new byte[18];

                            // Past the last cue an all-zero record is sent instead, the bar is
                            // filled and the state becomes DLCOMPLETE.
                            if(mCurrentDLIgnition < mWorkList.size())
                            {
                                // More cues to send
                                pCueListItem = (FireworkCueList.Item)
                                    mWorkList.get(mCurrentDLIgnition);

                                // Time Code (in MS of course)
                                int tc = pCueListItem.getInTime();

                                // Split into hours, minutes, seconds and ms
                                int hoursPart = tc / (1000*60*60);
                                // Example: 3,723,500 ms gives 1 hour, then (3,723,500 mod
                                // 3,600,000) / 60,000 = 2 minutes and (3,723,500 mod 60,000) /
                                // 1000 = 3 seconds. The 500 ms left become 12 frames at 25 fps or
                                // 15 at 30.
                                int minutesPart = (tc % (1000*60*60)) / (1000*60);
                                int secondsPart = (tc % (1000*60)) / 1000;
                                int milliFrames = (tc % (1000));

                                // Convert milliseconds to frames using
                                // selected FPS
                                int frames = (int)(milliFrames * mM2F);

                                pOutData[0] = (byte)hoursPart;
                                pOutData[1] = (byte)minutesPart;
                                pOutData[2] = (byte)secondsPart;
                                pOutData[3] = (byte)frames;

                                // Trace, index, outlet
                                int trace;
                                try
                                {
                                    // A channel that is not a whole number is sent as 999, which
                                    // goes out as 0xE7 then 0x03, and the failure is logged to
                                    // standard error.
                                    trace = Integer.parseInt(
                                                pCueListItem.getChannel());
                                }
                                catch (NumberFormatException nfe)
                                {
                                    //FIXME BAD PROGRAMMING PRACTICE
                                    trace = 999;
                                    System.err.println(
                                        "Failed to parse channel " +
                                        pCueListItem.getChannel() +
                                        " into an int.");
                                }

                                // Intel bytes order, LSB first
                                pOutData[4] = (byte)(trace & 0xFF);
                                pOutData[5] = (byte)((trace>>8) & 0xFF);

                                // Only the first character of the outlet and mode strings is sent,
                                // cast to a byte, so both strings must be non-empty for a record
                                // to be built.
                                pOutData[6] =
                                    (byte)pCueListItem.getOutlet().charAt(0);
                                pOutData[7] =
                                    (byte)pCueListItem.getMode().charAt(0);

                                int num=0;
                                // Notes were already cleaned and cut to 8 characters, but the copy
                                // is capped at MAXNOTELEN again. The loop after it zero-fills the
                                // note bytes that remain.
                                if (pCueListItem.getNote().length()>0)
                                {
                                    byte pByteArray[] =
                                        pCueListItem.getNote().getBytes();

                                    num = pByteArray.length;
                                    if (num>MAXNOTELEN)
                                    {
                                        num = MAXNOTELEN;
                                    }

                                    System.arraycopy(pByteArray, 0,
                                                     pOutData, 8,
                                                     num);
                                }
                                for (int i=num; i<MAXNOTELEN; i++)
                                {
                                    pOutData[8+i] = 0x00;
                                }

                                // Calculate checksum
                                int cksum = 0;
                                // The checksum is the sum of bytes 0 to 15 taken as unsigned
                                // values. At most 16 times 255 = 4080, it always fits the two
                                // checksum bytes.
                                int inByte;
                                for (int i=0; i<16; i++)
                                {
                                    inByte = (int)pOutData[i];

                                    if (inByte<0)
                                    {
                                        inByte = inByte + 256;
                                    }

                                    cksum += inByte;
                                }

                                // Intel bytes order, LSB first
                                pOutData[16] = (byte)(cksum & 0xFF);
                                // Example: a sum of 700 (0x2BC) goes out as 0xBC in byte 16 and
                                // 0x02 in byte 17.
                                pOutData[17] = (byte)((cksum>>8) & 0xFF);

                                // Only X advances the bar, so the first cue and any resends are
                                // not counted.
                                if (iInByte=='X')
                                {
                                    progress();
                                }
                            }
                            else
                            {
                                // Don't bother sending valid data
                                // if we are done!!
                                for (int i=0; i<pOutData.length; i++)
                                {
                                    pOutData[i] = 0;
                                }
                                // Fills the bar because the last X request, which lands here, does
                                // not call progress.
                                mProgressBar.setValue(
                                    mProgressBar.getMaximum());
                                // The device's next byte after this record is taken as the end of
                                // the transfer by the DLCOMPLETE branch.
                                mCurrentOperation = DLCOMPLETE;
                            }

                            // Send the cue data or '...' no more data?
                            sendByteArray(lpOutputStream, pOutData);
                        }
                        else
                        {
                            // Nothing is sent back for an unknown byte, though the byte has
                            // already restarted the silence timer.
                            System.err.println("\tGot unknown data from DPS!");
                        }
                    }
                    else if (mCurrentOperation == DLCOMPLETE)
                    {
                        // Any byte after the zero record completes the download: the silence timer
                        // is stopped and dropped, and the state returns to PRETRANSFER, so
                        // Continue starts another download to the same bank. Cancel is relabelled
                        // Close. The timer was created when Download was pressed, and this state
                        // is reached only from DOWNLOADING.
                        mNoConnTimer.stop();
                        mNoConnTimer = null;
                        mCurrentOperation = PRETRANSFER;
                        
                        //swap cancel and close on the button
                        mBtnCancel.setText(StringConstants.CLOSE);
                        //re-enable continue button
                        mBtnContinue.setEnabled(true);
                    }
                    else if(mCurrentOperation == GETBANKLIST)
                    {
                        // The first byte is the number of banks, made unsigned. The full reply is
                        // that byte plus 13 bytes per bank, so 3 banks mean 40 bytes with 39 still
                        // to read.
                        int numBanks = (int)mRCVBuffer[0];
                        if (numBanks < 0)
                        {
                            numBanks = numBanks + 256;
                        }
                        int numBytesToRead = (numBanks*13) + 1;

                        // With a count of zero nothing more is read. The length checks below still
                        // pass for 1 byte, so the list is rebuilt with eight empty banks.
                        if (numBytesToRead > 1)
                        {
                            // DPS returns bankid:1 ignitions:2 name:10 as
                            // raw data, so 13 bytes per bank plus the first byte
                            // stating the number of banks available.
                            do
                            {
                                // read may return fewer bytes than asked, so the loop adds each
                                // piece to the buffer until the whole reply has arrived, blocking
                                // this thread in the meantime.
                                iNumBytes +=
                                    lpSerialPort.getInputStream().
                                        read(mRCVBuffer,
                                             iNumBytes,
                                             (numBytesToRead-iNumBytes));
                            }
                            while (iNumBytes<numBytesToRead);

                            printByteArray(mRCVBuffer, iNumBytes);

                            System.err.println("Received " + iNumBytes +
                                               " bytes in bank list mode." +
                                               " Bank List?");
                        }

                        // Just to be safe, make sure # is in mod 13 increments
                        if (   (iNumBytes-1) %  13 == 0)
                        {
                            // The total must match the announced count exactly; a mismatch is
                            // logged and the bank list stays as it was.
                            if(iNumBytes == numBytesToRead)
                            {
                                System.err.print(
                                    "YES! " + ((iNumBytes-1)/13) +
                                    " banks");

                                System.err.println(
                                    (iNumBytes > 1) ? ":" : ".");

                                byte pTmp[] = new byte[MAXNAMELEN];
                                int bankId;
                                int loByte;
                                int hiByte;

                                // Create empty banks from 0 up to the
                                // MAXIMUM bankid and add them to the mBankList.
                                synchronized (mBankList)
                                {
                                MemoryBank lpBankInfo;

                                    // The list is rebuilt with exactly eight entries, ids 0 to 7,
                                    // each at the index equal to its id and each marked empty with
                                    // ignitions -1. Bank 0 starts checked, so Continue works even
                                    // if the user selects nothing.
                                    mBankList.clear();
                                    // First bank is always 0 and is
                                    // selected by default.
                                    lpBankInfo = new MemoryBank(0, "", -1);
                                    lpBankInfo.selected = true;
                                    mBankList.add(lpBankInfo);
                                    // For rest of banks we always generate empty
                                    // banks
                                    for (int i=1; i<=MAXBANKID; i++)
                                    {
                                        lpBankInfo = new MemoryBank(i, "", -1);
                                        mBankList.add(lpBankInfo);
                                    }
                                }

                                // Start at index 1, stepping 13 bytes which
                                // is the raw data format from DPS
                                for (int i=1; i<iNumBytes; i+=13)
                                {
                                    // Each 13-byte entry starting at i holds the bank id, the
                                    // ignition count as low byte then high byte, and 10 name
                                    // bytes.
                                    bankId = (int)mRCVBuffer[i];
                                    if (bankId < 0)
                                    {
                                        // Fix, sign-bit..
                                        bankId += 256;
                                    }

                                    // sanity check
                                    if (bankId > MAXBANKID)
                                    {
                                        // Entries with an id above 7 have no slot in the list and
                                        // are skipped.
                                        System.err.println("\tERROR! " +
                                                           "Bank ID " +
                                                           bankId + " > " +
                                                           MAXBANKID + "!");
                                        continue;
                                    }

                                    // Get reference to already-created bank
                                    // element.
                                    MemoryBank lpBankInfo =
                                        (MemoryBank)mBankList.get(bankId);

                                    // Fix LO byte for ignitions
                                    loByte = (int)mRCVBuffer[i+1];
                                    if (loByte<0)
                                    {
                                        // Fix, sign-bit..
                                        loByte += 256;
                                    }
                                    // Fix HI byte for ignitions
                                    hiByte = (int)mRCVBuffer[i+2];
                                    if (hiByte<0)
                                    {
                                        // Fix, sign-bit..
                                        hiByte += 256;
                                    }

                                    // Low byte 0x2C and high byte 0x01 give 300 ignitions. Any
                                    // value from 0 up marks the bank as used, since only -1 counts
                                    // as empty.
                                    lpBankInfo.ignitions =
                                        ( (hiByte<<8) | loByte);

                                    // Copy MAXNAMELEN name bytes from offset 3
                                    System.arraycopy(mRCVBuffer, (i+3),
                                                     pTmp, 0,
                                                     MAXNAMELEN);
                                    // A zero first byte leaves the name blank. Otherwise all 10
                                    // bytes are decoded with the default charset, so trailing zero
                                    // bytes stay in the string as NUL characters. pTmp is reused
                                    // and fully overwritten for each entry.
                                    lpBankInfo.name = pTmp[0] != 0 ?
                                                      new String(pTmp) : "";

                                    // Msg to System
                                    System.err.println("\t" +
                                        lpBankInfo.id + " " + "\"" +
                                        lpBankInfo.name + "\" " +
                                        lpBankInfo.ignitions);
                                }
                                // update the bank table
                                mBankTable.refresh();
                            }
                            else
                            {
                                System.err.println("\tNO! Invalid byte count! " +
                                                   iNumBytes +
                                                   " != " +
                                                   numBytesToRead + "!");
                            }
                        }
                        else
                        {
                            System.err.println("\tNO! " + iNumBytes +
                                               " != ((N * 13) + 1)!");
                        }
                     } //end getBankList mode
                   else if(mCurrentOperation == PORTSELECT)
                    {
                        // Port-select mode: a reply on the selected port stops its timeout timer,
                        // so the timer cannot close the port that is now answering. testSerialPort
                        // holds this same PortItem lock while it opens the port and arms the
                        // timer, so this check waits until that setup is done.
                        PortItem current =
                            (PortItem)mPortCombo.getSelectedItem();

                        synchronized(current)
                        {
                            // A reply from a port that is no longer selected leaves that port's
                            // timer running.
                            if (   (current.port == lpSerialPort)
                                 &&(current.timer != null))
                            {
                                current.timer.stop();
                                current.timer = null;
                            }
                        }

                        // After the first byte, the remaining 7 are read. A full handshake is 8
                        // bytes: "DPS2", major, minor and patch revision, then a protocol byte.
                        do
                        {
                            // Reads the remaining 7 handshake bytes, looping because read may
                            // deliver them in pieces; each call asks only for the bytes still
                            // missing.
                            iNumBytes +=
                                lpSerialPort.getInputStream().
                                    read(mRCVBuffer, iNumBytes, 8 - iNumBytes);
                        }
                        while (iNumBytes < 8);

                        printByteArray(mRCVBuffer, iNumBytes);

                        System.err.println("Received " + iNumBytes +
                                           " bytes in port select mode." +
                                           " Handshake?");

                        if(iNumBytes == 8)
                        {
                            StringBuilder dpsRev = new StringBuilder("DPS ");
                            StringBuilder dpsProtoVer = new StringBuilder("");

                            // The reply must begin with D, P, S and 0x32, the character 2. On a
                            // match this port becomes mSerialPort, Continue is enabled, the
                            // revision is shown, the state becomes GETBANKLIST and HWLISTBANKS is
                            // sent. Otherwise the reply is only logged.
                            if (   (mRCVBuffer[0] == 'D')
                                 &&(mRCVBuffer[1] == 'P')
                                 &&(mRCVBuffer[2] == 'S')
                                 &&(mRCVBuffer[3] == 0x32) )
                            {
                                System.err.print("\tYES! ");
                                // From here on this is the port used for the download and the one
                                // closed when the dialog hides.
                                mSerialPort = lpSerialPort;
                                mBtnContinue.setEnabled(true);

                                // Get Major revision of DPS
                                int inByte = mRCVBuffer[4];
                                if(inByte < 0)
                                {
                                    // Fix, sign-bit..
                                    inByte += 256;
                                }
                                dpsRev.append(Integer.toString(inByte));

                                // Get Minor revision of DPS
                                inByte = mRCVBuffer[5];
                                if(inByte < 0)
                                {
                                    // Fix, sign-bit..
                                    inByte += 256;
                                }
                                dpsRev.append(".");
                                dpsRev.append(Integer.toString(inByte));

                                // Get patch revision of DPS
                                inByte = mRCVBuffer[6];
                                if(inByte < 0)
                                {
                                    // Fix, sign-bit..
                                    inByte += 256;
                                }
                                dpsRev.append(".");
                                dpsRev.append(Integer.toString(inByte));

                                // Copied to a final local so the Runnable below can read it on the
                                // event thread.
                                final String DPSREV = dpsRev.toString();
                                System.err.print("Rev: " + DPSREV + " ");

                                // Protocol Version
                                byte protoVer[] = new byte[1];
                                // The protocol byte is turned into a one-character string and only
                                // logged.
                                protoVer[0] = mRCVBuffer[7];
                                dpsProtoVer.append(new String(protoVer));
                                System.err.println("Protocol: " + dpsProtoVer);

                                // The label is set through invokeLater because the serial library
                                // delivers this callback outside the Swing event thread.
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        mTypeValue.setText(DPSREV);
                                    }
                                });

                                // We are ready to read banks
                                mCurrentOperation = GETBANKLIST;

                                // Request banks
                                sendByte(lpOutputStream, HWLISTBANKS);
                            }
                            else
                            {
                                // Expecting DPS2, got something different.
                                System.err.println("\tNO! HS data doesn't " +
                                                   "start with \"DPS2\"!");
                            }
                        }
                        else
                        {
                            System.err.println("\tNO! Byte count != 8!");
                        }
                    }
                }
                // Catch any suppressed exceptions if they occur.
                catch (Exception ex)
                {
                    // Any failure is printed to standard output and rethrown unchecked out of the
                    // serial callback, with the state left as it was.
                    System.out.println("Serial Exception: " + ex.getMessage());
                    throw new RuntimeException(ex);
                }
            }
        }

        /**
         * Logs the byte in uppercase hex, such as TX : 0xE2, then writes it.
         * OutputStream.write(int) sends only the low 8 bits.
         */
        private void sendByte(OutputStream outS, int outByte)
        throws IOException
        {
            System.err.println("TX : 0x" +
                               Integer.toString(outByte, 16).toUpperCase());

            outS.write(outByte);
        }

        /**
         * Sends the whole array.
         */
        private void sendByteArray(OutputStream outS, byte outByteArray[])
        throws IOException
        {
            sendByteArray(outS, outByteArray, outByteArray.length);       
        }

        private void sendByteArray(OutputStream outS, byte outByteArray[],
                                   int len)
        throws IOException
        {
            // Longer arrays are dumped and written in one call. A single byte goes through
            // sendByte after being made unsigned, so it is logged in the one-byte form.
            if (len > 1)
            {
                System.err.println("TX : " + len + " bytes:");
                printByteArray(outByteArray, len);

                outS.write(outByteArray, 0, len);
            }
            else
            {
                int outByte = (int)outByteArray[0];
                if (outByte < 0)
                {
                    outByte += 256;
                }

                sendByte(outS, outByte);
            }
        }

        /**
         * Hiding the dialog closes the handshaken port. Ports still under test are closed by their
         * own timers, which also stop retesting once the dialog is invisible.
         */
        public void setVisible(boolean isVisible)
        {
            super.setVisible(isVisible);

            if (!isVisible)
            {
                if (mSerialPort != null)
                {
                    // Disconnect
                    mSerialPort.close();
                }
            }
        }

        /////////////////////////
        //
        // Serial Port functions
        //
        /////////////////////////

        /**
         * Opens the port and sends a handshake to the device. If the device
         * doesn't respond in time the port is closed and tested again.
         */
        private void testSerialPort(final PortItem portItem)
        {
            CommPortIdentifier portIdentifier;

            try
            {
                // The port is opened and the timer armed under this PortItem's lock. The timeout
                // callback and the port-select branch of serialEvent take the same lock, so they
                // wait until both are in place.
                synchronized(portItem)
                {
                    // getPortIdentifier throws NoSuchPortException for an unknown name. open waits
                    // up to 2000 ms for another owner to release the port before it throws
                    // PortInUseException.
                    portIdentifier =
                        CommPortIdentifier.
                            getPortIdentifier(portItem.name);

                    // Try to open port with constant-name PyroManager,
                    // and a timeout of 2000 ms
                    portItem.port =
                        (SerialPort)
                        portIdentifier.open("PyroManager", 2000);

                    if(portItem.port != null)
                    {
                    int portSpeed;
                    
                    	// 2400 baud on OS X and 10400 elsewhere, each with 8 data bits, 1 stop bit
                    	// and no parity; the rate used is recorded in lastBaudChk.
                    	if (Pyro_Manager.isRunningOnOSX)
                    	{
                    		portSpeed = 2400;
                    	}
                    	else
                    	{
                        	portSpeed = 10400;
                        }

                        // Set port speed, 8 databits,
                        // 1 stopbit and no parity bits
                        portItem.port.setSerialPortParams(
                            portSpeed,
                            SerialPort.DATABITS_8,
                            SerialPort.STOPBITS_1,
                            SerialPort.PARITY_NONE);

                        portItem.lastBaudChk = portSpeed;

                        // Stream for the handshake command byte
                        OutputStream pOutputStream =
                            portItem.port.getOutputStream();

                        // Add listener for Receiving notification
                        portItem.port.addEventListener(this);
                        // and say we want to be notified.
                        portItem.port.notifyOnDataAvailable(true);

                        // If no reply arrives within 2.5 seconds, the callback closes the port. If
                        // the dialog is still visible, still selecting a port and this item is
                        // still selected, it also shows not-connected and calls testSerialPort
                        // again. Each retry waits for its own timer, so the port is polled about
                        // every 2.5 seconds instead of recursing at once.
                        final int delay = 2500; //milliseconds
                        ActionListener onTimeout = new ActionListener()
                        {
                            public void actionPerformed(ActionEvent evt)
                            {
                                synchronized (portItem)
                                {
                                    if(portItem.port != null)
                                    {
                                        portItem.port.close();
                                        portItem.port = null;
                                    }
                                }

                                // Swing timers fire on the event thread, so these checks and the
                                // status label update happen there.
                                if( (isVisible()) &&
                                    (mCurrentOperation == PORTSELECT) )
                                {
                                    // A port the user has moved away from is closed but not
                                    // retested.
                                    if (mPortCombo.getSelectedItem() == portItem)
                                    {
                                       mStatusValue.setText(ERRNOTCONNECTED);
                                       //retest now that the message has been set
                                       testSerialPort(portItem);
                                    }
                                }
                            }
                        };

                        //set up an auto timeout to catch any non responders

                        portItem.timer = new Timer(delay, onTimeout);
                        portItem.timer.setRepeats(false);
                        // Started before the handshake byte is written so a reply already finds
                        // the timer; serialEvent stops it only for the currently selected item.
                        portItem.timer.start();


                        // Send Handshake to the DPS
                        sendByte(pOutputStream, HWHANDSHAKE);
                    }
                }
            }
            catch (IOException ioex)
            {
                // A write or listener setup failure closes the port without setting any status
                // text.
                if (portItem.port != null)
                {
                    portItem.port.close();
                }
                
                //TODO HANDLE EXCEPTION BETTER
            }
            catch (NoSuchPortException nspex)
            {
                // An unknown port name clears the status text.
                mStatusValue.setText(" ");
                if (portItem.port != null)
                {
                    portItem.port.close();
                    portItem.port = null;
                }
            }
            catch (PortInUseException piuex)
            {
                // A port held by another owner shows the in-use message. No timer was started, so
                // the port is not tried again until it is chosen again.
                mStatusValue.setText(ERRPORTINUSE);
                if (portItem.port != null)
                {
                    portItem.port.close();
                    portItem.port = null;
                }
            }
            catch (UnsupportedCommOperationException ucoex)
            {
                // Unsupported port settings close the port silently, with no status and no retry.
                if (portItem.port != null)
                {
                    portItem.port.close();
                    portItem.port = null;
                }
            }
            catch (TooManyListenersException tmlex)
            {
                // A port that already has an event listener is closed the same way.
                if (portItem.port != null)
                {
                    portItem.port.close();
                    portItem.port = null;
                }
            }
        }

       /////////////////////////
        //
        // GUI init functions
        //
        /////////////////////////

        private void init()
        {
            // initCuePanel builds the name field from mFwkName, which downloadFirework sets before
            // it creates the dialog. The cue panel is created now but added only when Continue
            // leaves the bank list.
            mButtonPanel = initButtonPanel();
            mCueListPanel = initCuePanel();
            mPortSelectorPanel = initPortSelectorPanel();

            JPanel contentPanel = (JPanel)getContentPane();
            contentPanel.setLayout(new BorderLayout());
            contentPanel.add(mPortSelectorPanel, BorderLayout.CENTER);
            contentPanel.add(mButtonPanel, BorderLayout.SOUTH);
        }

        /**
         * Four buttons are added before makeSameWidth, so the two visible buttons take the width
         * of the widest of the Cancel, Continue, Download and Close labels, the texts they later
         * switch to. The two extra buttons are then removed.
         */
        protected JPanel initButtonPanel()
        {
        Component oneSetofthese;
        Component theOtherSetofthese;

            SpringLayout sl = new SpringLayout();
            JPanel buttonPanel = new JPanel(sl);

            // Button panel
            mBtnCancel = new JButton(StringConstants.CANCEL);
            mBtnCancel.addActionListener(this);
            buttonPanel.add(mBtnCancel);

            mBtnContinue = new JButton(StringConstants.CONTINUE);
            mBtnContinue.addActionListener(this);
            // Stays disabled until a port answers the handshake.
            mBtnContinue.setEnabled(false);
            buttonPanel.add(mBtnContinue);

            // Create 2 buttons so I can get the columns auto-sized
            JButton downloadBtn = new JButton(DOWNLOAD);
            buttonPanel.add(downloadBtn);

            JButton closeBtn = new JButton(StringConstants.CLOSE);
            buttonPanel.add(closeBtn);

            Component btns[] = new Component[4];
            btns[0] = mBtnCancel;
            btns[1] = mBtnContinue;
            btns[2] = downloadBtn;
            btns[3] = closeBtn;

            SpringLayoutHelper.makeSameWidth(sl, btns, btns.length);

            // remove the two I don't need
            buttonPanel.remove(closeBtn);
            buttonPanel.remove(downloadBtn);

            // On OS X Cancel sits at the right edge with Continue to its left. Elsewhere Continue
            // is rightmost, with Cancel to its left.
            if (Pyro_Manager.isRunningOnOSX)
            {
                oneSetofthese = btns[1];
                theOtherSetofthese = btns[0];
            }
            else
            {
               oneSetofthese = btns[0];
               theOtherSetofthese = btns[1];
            }

            // Now layout buttons horizontally.
            sl.putConstraint(  SpringLayout.EAST, theOtherSetofthese,
                               SpringLayoutHelper.HORZBORDERSPRINGNEG,
                               SpringLayout.EAST, buttonPanel);

            sl.putConstraint(SpringLayout.EAST, oneSetofthese,
                             SpringLayoutHelper.HORZSPACESPRINGNEG,
                              SpringLayout.WEST, theOtherSetofthese);

            // Bottom border.
            sl.putConstraint(SpringLayout.SOUTH, buttonPanel,
                             SpringLayoutHelper.VERTBORDERSPRING,
                             SpringLayout.SOUTH, theOtherSetofthese);

            return buttonPanel;
        }

        /**
         * Initiates the cuePanel area.
         * @return newly created JPanel holding all of the gui elements.
         */
        protected JPanel initCuePanel()
        {
            SpringLayout sl = new SpringLayout();
            JPanel cuePanel = new JPanel(sl);

            // Create progressbar
            mProgressBar = new JProgressBar(0, 100);
            // The 0 to 100 range is replaced by the cue count when the device asks for it.
            cuePanel.add(mProgressBar);

            // Create Name Panel components
            mNameLabel = new JLabel(StringConstants.NAME + " :");
            cuePanel.add(mNameLabel);
            // Starts with the name cleaned and cut in downloadFirework. Typed text is filtered by
            // NameFieldListener, but its length is not limited.
            mNameTF = new JTextField(mFwkName);
            //let the fwk name quick validate itself
            mNameTF.getDocument().addDocumentListener(new NameFieldListener(this));
            cuePanel.add(mNameTF);

            //Create FPS Panel components
            mFPSLabel = new JLabel(FPS + " :");
            cuePanel.add(mFPSLabel);

            // 25 fps is the default. The button group keeps exactly one rate chosen, and that rate
            // sets the frame factor, the settings byte and the time column format.
            mFPS25 = new JRadioButton("25", true);
            cuePanel.add(mFPS25);
            mFPS30 = new JRadioButton("30", false);
            cuePanel.add(mFPS30);

            ButtonGroup group = new ButtonGroup();
            group.add(mFPS25);
            group.add(mFPS30);

           // Size the textfield to match the two FPS radio buttons
            SpringLayout.Constraints tfCons = sl.getConstraints(mNameTF);
            // The name field is made as wide as both rate buttons together plus 6 pixels.
            tfCons.setWidth(Spring.constant(
                sl.getConstraints(mFPS25).getWidth().getValue() +
                sl.getConstraints(mFPS30).getWidth().getValue() + 6));
               
            //create mode panel components
            mTimerLabel = new JLabel(TIMER + " :");
            cuePanel.add(mTimerLabel);
            // Timer entries in this order give the values 1 to 3 sent in the settings block.
            mTimerCombo = new JComboBox();
            mTimerCombo.addItem("Internal");
            mTimerCombo.addItem("SMPTE");
            mTimerCombo.addItem("SMPTE Sync");
            cuePanel.add(mTimerCombo);

            mModeLabel = new JLabel(MODE + " :");
            cuePanel.add(mModeLabel);

            // Mode entries map to the cases in actionPerformed and to settings values 1 to 3.
            mModeCombo = new JComboBox();
            mModeCombo.addItem("Auto");
            mModeCombo.addItem("Semi");
            mModeCombo.addItem("Single");
            cuePanel.add(mModeCombo);
            // The listener is added after the items, so filling the combo does not trigger a mode
            // rebuild. Auto stays selected, and the work list keeps the modes it was copied with.
            mModeCombo.addActionListener(this);

            Component sameWidth[] = new Component[7];
            sameWidth[0] = mModeCombo;
            sameWidth[1] = mTimerCombo;
            SpringLayoutHelper.makeSameWidth(sl, sameWidth, 2);

            sameWidth[0] = mNameLabel;
            sameWidth[1] = mFPSLabel;
            SpringLayoutHelper.makeSameWidth(sl, sameWidth, 2);

            // Top row, Name and Mode
            sameWidth[0] = mNameLabel;
            sameWidth[1] = mNameTF;
            sameWidth[2] = mModeLabel;
            sameWidth[3] = mModeCombo;

            SpringLayout.Constraints cons  = sl.getConstraints(sameWidth[0]);
            cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
            cons.setY(SpringLayoutHelper.VERTBORDERSPRING);

            // The first row's bounds give the second row its vertical position, and the second
            // row's bounds place the table.
            Rectangle lc = SpringLayoutHelper.layoutHorizontally(sl, sameWidth, 4, true);

            // Now second row, fps and timer
            sameWidth[0] = mFPSLabel;
            sameWidth[1] = mFPS25;
            sameWidth[2] = mFPS30;
            sameWidth[3] = mTimerLabel;
            sameWidth[4] = mTimerCombo;

            SpringLayout.Constraints cons2  = sl.getConstraints(sameWidth[0]);
            cons2.setX(SpringLayoutHelper.HORZBORDERSPRING);
            cons2.setY(Spring.sum(Spring.constant(
                (int) lc.getMaxY()), SpringLayoutHelper.VERTSPACESPRING));

            Rectangle lc2 = SpringLayoutHelper.layoutHorizontally(sl, sameWidth, 5, true);

            // Setup constaints for progressbar
            SpringLayout.Constraints pbConst = sl.getConstraints(mProgressBar);
            pbConst.setConstraint(SpringLayout.EAST,
                                  Spring.constant(50,
                                                  200,
                                                  Integer.MAX_VALUE));

            // The progress bar is pinned to the bottom edge and both side borders, and the table
            // fills the space between the second row and the bar.
            sl.putConstraint(SpringLayout.WEST,  mProgressBar,
                             SpringLayoutHelper.HORZBORDERSPRING,
                             SpringLayout.WEST, cuePanel);

            sl.putConstraint(SpringLayout.EAST, mProgressBar,
                             SpringLayoutHelper.HORZBORDERSPRINGNEG,
                             SpringLayout.EAST, cuePanel);

            sl.putConstraint(SpringLayout.SOUTH, mProgressBar,
                             SpringLayoutHelper.VERTBORDERSPRINGNEG,
                              SpringLayout.SOUTH, cuePanel);

            // Now create CueTable
            mCueTable = new CueTable();
            CustomScrollPane  lpScrollPane =
                new CustomScrollPane(mCueTable);
            lpScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
            cuePanel.add(lpScrollPane);

            SpringLayout.Constraints stc = sl.getConstraints(lpScrollPane);
            stc.setConstraint(SpringLayout.EAST,
                              Spring.constant( 50, 200, Integer.MAX_VALUE) );
            stc.setConstraint(SpringLayout.SOUTH,
                              Spring.constant( 50, 150, Integer.MAX_VALUE) );

            sl.putConstraint(SpringLayout.WEST, lpScrollPane,
                             SpringLayoutHelper.HORZBORDERSPRING,
                             SpringLayout.WEST, cuePanel);

            sl.putConstraint(SpringLayout.NORTH, lpScrollPane,
                             Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
                                        Spring.constant( (int) lc2.getMaxY())),
                             SpringLayout.NORTH, cuePanel);

            sl.putConstraint( SpringLayout.EAST, lpScrollPane,
                              SpringLayoutHelper.HORZBORDERSPRINGNEG,
                              SpringLayout.EAST, cuePanel);

            // The table's bottom is tied to the top of the progress bar, one vertical space above
            // it.
            sl.putConstraint(SpringLayout.SOUTH, lpScrollPane,
                             SpringLayoutHelper.VERTSPACESPRINGNEG,
                              SpringLayout.NORTH, mProgressBar);

            return cuePanel;
        }

        /**
         * Init the portSelectorPanel.
         * @return newly created JPanel holding all of the gui elements.
         */
        protected JPanel initPortSelectorPanel()
        {
            SpringLayout sl = new SpringLayout();
            JPanel portPanel = new JPanel(sl);

            Component sameWidth[] = new Component[3];

            mPortLabel = new JLabel(PORT + " :");
            portPanel.add(mPortLabel);

            mPortCombo = new JComboBox();
            // And list available serial ports.
            final List portList = getAvailableSerialPorts();

            // Each entry returned by getAvailableSerialPorts is read as a CommPortIdentifier. Only
            // its name is kept in a PortItem, which testSerialPort later uses to open the port.
            if(portList != null && portList.size()>0)
            {
                for (Iterator i=portList.iterator(); i.hasNext();)
                {
                    // Populate ComboBox.
                    CommPortIdentifier pid =
                        (CommPortIdentifier)i.next();

                    mPortCombo.addItem(new PortItem(pid.getName()));
                }
            }

            portPanel.add(mPortCombo);
            // Added after the items so filling the list probes nothing; the constructor's
            // setSelectedIndex starts the first probe.
            mPortCombo.addActionListener(this);

            // Status label & value pair.
            mStatusLabel = new JLabel(STATUS + " :");
            portPanel.add(mStatusLabel);
            // A single space gives the label its text height before any status text is set.
            mStatusValue = new JLabel(" ");
            portPanel.add(mStatusValue);

            // DPS type pair
            mTypeLabel = new JLabel(StringConstants.TYPE + " :");
            portPanel.add(mTypeLabel);
            mTypeValue = new JLabel(" ");
            portPanel.add(mTypeValue);

            // Select bank label & list combinations.
            mSelectBankLabel = new JLabel(SELBANK + " :");
            portPanel.add(mSelectBankLabel);

            // Select the desired Bank table component.
            mBankTable = new BankTable();
            CustomScrollPane  lpScrollPane =
                new CustomScrollPane(mBankTable);
            portPanel.add(lpScrollPane);

            // Position port label at the top left
            SpringLayout.Constraints lc = sl.getConstraints(mPortLabel);
            lc.setX(SpringLayoutHelper.HORZBORDERSPRING);
            lc.setY(SpringLayoutHelper.VERTBORDERSPRING);

            sameWidth[0] = mPortLabel;
            sameWidth[1] = mStatusLabel;
            sameWidth[2] = mTypeLabel;

            // The three row labels share one width so the values start at the same x. Then the
            // combo takes slot 1 for the first row.
            SpringLayoutHelper.makeSameWidth(sl, sameWidth, 3);
            sameWidth[1] = mPortCombo;

            Rectangle lr = SpringLayoutHelper.layoutHorizontally(sl, sameWidth,
                                                  2, true);

            /////////////////////////
            //
            // Second row of labels
            //
            /////////////////////////

            // Position status row.
            SpringLayout.Constraints slc = sl.getConstraints(mStatusLabel);
            slc.setX(SpringLayoutHelper.HORZBORDERSPRING);
            slc.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
                                Spring.constant( (int) lr.getMaxY())));

            sameWidth[0] = mStatusLabel;
            sameWidth[1] = mStatusValue;

            Rectangle rc = SpringLayoutHelper.
                               layoutHorizontally(sl, sameWidth,
                                                  2, true);

            SpringLayout.Constraints stc = sl.getConstraints(mStatusValue);
            stc.setConstraint(SpringLayout.EAST,
                              Spring.constant( 50, 150, Integer.MAX_VALUE) );

            sl.putConstraint( SpringLayout.WEST, mStatusValue,
                              SpringLayoutHelper.HORZSPACESPRING,
                              SpringLayout.EAST, mStatusLabel);

            sl.putConstraint( SpringLayout.EAST, mStatusValue,
                              SpringLayoutHelper.HORZBORDERSPRINGNEG,
                              SpringLayout.EAST, portPanel);

            /////////////////////////
            //
            // Third row of labels
            //
            /////////////////////////

            // Position type row with triple margin.
            SpringLayout.Constraints plc = sl.getConstraints(mTypeLabel);
            plc.setX(SpringLayoutHelper.HORZBORDERSPRING);
            // The type row and the bank label sit three vertical spaces below the row above, while
            // the status row is only one below.
            plc.setY(Spring.sum(SpringLayoutHelper.mulSpring(
                                    SpringLayoutHelper.VERTSPACESPRING, 3),
                                Spring.constant( (int) rc.getMaxY())));

            sameWidth[0] = mTypeLabel;
            sameWidth[1] = mTypeValue;

            Rectangle rt = SpringLayoutHelper.
                               layoutHorizontally(sl, sameWidth,
                                                  2, true);

            SpringLayout.Constraints ptc = sl.getConstraints(mTypeValue);
            ptc.setConstraint(SpringLayout.EAST,
                              Spring.constant(50, 150, Integer.MAX_VALUE));

            sl.putConstraint(SpringLayout.WEST,  mTypeValue,
                             SpringLayoutHelper.HORZSPACESPRING,
                             SpringLayout.EAST, mTypeLabel);

            sl.putConstraint(SpringLayout.EAST, mTypeValue,
                             SpringLayoutHelper.HORZBORDERSPRINGNEG,
                              SpringLayout.EAST, portPanel);

            ////////////////////////////////
            //
            // End of third row of labels
            //
            ////////////////////////////////

            // Position select bank label with triple margin.
            SpringLayout.Constraints rlc =
                sl.getConstraints(mSelectBankLabel);
            rlc.setX(SpringLayoutHelper.HORZBORDERSPRING);
            rlc.setY(Spring.sum(SpringLayoutHelper.mulSpring(
                                    SpringLayoutHelper.VERTSPACESPRING, 3),
                                Spring.constant((int) rt.getMaxY())));

            // Setup constaints for result table.
            SpringLayout.Constraints rtc = sl.getConstraints(lpScrollPane);
            rtc.setConstraint(SpringLayout.EAST,
                              Spring.constant( 50, 150, Integer.MAX_VALUE) );
            rtc.setConstraint(SpringLayout.SOUTH,
                              Spring.constant( 50, 100, Integer.MAX_VALUE) );

            // The bank table is indented five border widths on each side and ends three vertical
            // spaces above the panel's bottom.
            sl.putConstraint(SpringLayout.WEST, lpScrollPane,
                             SpringLayoutHelper.mulSpring(
                                 SpringLayoutHelper.HORZBORDERSPRING, 5),
                             SpringLayout.WEST, portPanel);

            sl.putConstraint(SpringLayout.NORTH, lpScrollPane,
                             SpringLayoutHelper.mulSpring(
                                 SpringLayoutHelper.VERTSPACESPRING, 3),
                             SpringLayout.SOUTH, mSelectBankLabel);

            sl.putConstraint(SpringLayout.EAST, lpScrollPane,
                             SpringLayoutHelper.mulSpring(
                                 SpringLayoutHelper.HORZBORDERSPRINGNEG, 5),
                             SpringLayout.EAST, portPanel);

            sl.putConstraint(SpringLayout.SOUTH, lpScrollPane,
                             SpringLayoutHelper.mulSpring(
                                 SpringLayoutHelper.VERTSPACESPRINGNEG, 3),
                             SpringLayout.SOUTH, portPanel);

            return portPanel;
        }

        /**
         * Table of the mWorkList cues. Note edits go through setStringValue, and in Semi mode the
         * mode column is edited with ModeEditor.
         */
        class CueTable extends PMAbstractTable
        {
            private ModeEditor mModeEditor;

            private CueTable()
            {
                super();

                setModel(new CueTableModel());

                // getCellAlignment(0, 4) is answered by the override below, which returns 0 for
                // every column except the note column.
                mModeEditor = new ModeEditor(getCellAlignment(0, 4));

                TableColumnModel lpColumnModel = getColumnModel();

                FontMetrics lpFontMetrics = getFontMetrics( getFont() );
                String pMaxStr;

                // Each column's width comes from the wider of its header plus four x's and a
                // sample value. The time column is fixed at that width, and the note column only
                // gets a minimum.
                TableColumn lpColumn= lpColumnModel.getColumn(0);
                pMaxStr = CUE + "xxxx";
                lpColumn.setMaxWidth(Math.max(lpFontMetrics.stringWidth(pMaxStr),
                                              lpFontMetrics.stringWidth("99999")));

                lpColumn = lpColumnModel.getColumn(1);
                pMaxStr = TIME + "xxxx";
                lpColumn.setMaxWidth(Math.max(lpFontMetrics.stringWidth(pMaxStr),
                                              lpFontMetrics.stringWidth("xx99:99:99:99xx")));
                lpColumn.setMinWidth(lpColumn.getMaxWidth());

                lpColumn = lpColumnModel.getColumn(2);
                pMaxStr = StringConstants.NOTE + "xxxx";
                lpColumn.setMinWidth(Math.max(lpFontMetrics.stringWidth(pMaxStr),
                                              lpFontMetrics.stringWidth("999999")));

                lpColumn = lpColumnModel.getColumn(3);
                pMaxStr = ADDR + "xxxx";
                lpColumn.setMaxWidth(Math.max(lpFontMetrics.stringWidth(pMaxStr),
                                              lpFontMetrics.stringWidth("999999")));

                lpColumn = lpColumnModel.getColumn(4);
                pMaxStr = MODE + "xxxx";
                lpColumn.setMaxWidth(Math.max(lpFontMetrics.stringWidth(pMaxStr),
                                              lpFontMetrics.stringWidth("999999")));
            }

            /**
             * Returns alignment for cell specified by row & column numbers.
             * @param row Row number
             * @param column Column number
             */
            public int getCellAlignment(int row, int column)
            {
                int alignment;

                switch(column)
                {
                    case 2:     // Note
                    {
                        alignment = super.getCellAlignment(row, column);
                        break;
                    }

                    default:
                    {
                        alignment = 0;
                        break;
                    }
                }

                return alignment;
            }

            public TableCellEditor getCellEditor(int row, int column)
            {
                TableCellEditor lpCellEditor;

                // Column 4 always gets the shared ModeEditor; isCellEditable allows that only in
                // Semi mode.
                switch (column)
                {
                    case 4:
                    {
                        // Mode column uses the mode editor.
                        lpCellEditor = mModeEditor;
                        break;
                    }

                    default:
                    {
                        lpCellEditor = super.getCellEditor(row, column);
                        break;
                    }
                }

            return lpCellEditor;
            }

            /**
             * Returns value for cell specified by row & column numbers.
             * @param row Row number
             * @param column Column number
             * @return String containing value of cell.
             */
            public String getStringValue(int row, int column)
            {
            // Returns the row's note for any column, or empty text when there is no work list.
            FireworkCueList.Item lpTableItem =
                (mWorkList != null) ?
                    (FireworkCueList.Item)mWorkList.get(row) :
                    null;

                return (lpTableItem != null) ? lpTableItem.getNote() : "";
            }

            /**
             * Sets value for cell specified by row & column numbers.
             * @param row Row number
             * @param column Column number
             * @param text String holding value of cell.
             */
            public void setStringValue(int row, int column, String text)
            {
            FireworkCueList.Item lpTableItem =
                (mWorkList != null) ?
                    (FireworkCueList.Item)mWorkList.get(row) :
                    null;

            // Cleaned the same way as in downloadFirework: "fin: red!" becomes "FIN: RED!" and
            // then "FIN: RED", exactly 8 characters.
            String note = text.trim().toUpperCase().
                              replaceAll(TXTFILTER, "");

                if (note.length() > MAXNOTELEN)
                {
                    note = note.substring(0, MAXNOTELEN);
                }

                if(lpTableItem != null)
                {
                    lpTableItem.setNote(note);
                }

                // The note is also written to mCueList, so it is kept when a mode change rebuilds
                // mWorkList from that list.
                lpTableItem = (FireworkCueList.Item)mCueList.get(row);
                lpTableItem.setNote(note);
            }

            /**
             * Returns whether the specified cell can be edited.
             * @param row Row number
             * @param column Column number
             * @return true if the cell can be edited, false if not.
             */
            public boolean isCellEditable(int row, int column)
            {
                // Notes are always editable, and the mode column only while Semi is selected.
                return (column == 2) ||
                       (column == 4 && (mModeCombo.getSelectedIndex() == 1));
            }
        }

        class CueTableModel extends AbstractTableModel
        {
            private String mColumns[];

            private CueTableModel()
            {
                mColumns = new String[5];
                mColumns[0] = CUE;
                mColumns[1] = TIME;
                mColumns[2] = StringConstants.NOTE;
                mColumns[3] = ADDR;
                mColumns[4] = MODE;
            }

            public int getColumnCount()
            {
                return mColumns.length;
            }

            public String getColumnName(int index)
            {
                return mColumns[index];
            }

            public int getRowCount()
            {
                return (mWorkList != null) ? mWorkList.size() : 0;
            }

            public Object getValueAt(int row, int column)
            {
            FireworkCueList.Item lpTableItem = (mWorkList != null) ?
                (FireworkCueList.Item)mWorkList.get(row) : null;

                if (lpTableItem != null)
                {
                    switch(column)
                    {
                        // The cue column is the zero-based row index, so the first cue shows 000.
                        case 0:
                        {
                            // Cue/step
                            return NUMFMT.format(row);
                        }

                        // Time is shown for every cue in Auto mode and otherwise only for A cues,
                        // whose times ModeEditor sets relative to the cue before their run.
                        // Formatting uses the selected frame rate.
                        case 1:
                        {
                            // Time

                            //Mode may have changed since this was created...
                            if (    mModeCombo.getSelectedIndex() == 0 ||
                                    lpTableItem.getMode().compareTo("A") == 0)
                            {
                                return FrameTextField.toString(
                                            lpTableItem.getInTime(),
                                            mFPS25.isSelected() ? 25 : 30);
                            }
                            return "";
                        }

                        case 2:
                        {
                            // String
                            return lpTableItem.getNote();
                        }

                        // The address column joins channel and outlet, so channel 12 and outlet A
                        // show as 12A.
                        case 3:
                        {
                        // Trace/Index#/Outlet#
                            return (lpTableItem.getChannel() +
                                    lpTableItem.getOutlet());
                        }

                        case 4:
                        {
                            // Mode, can be A, S, P
                            return lpTableItem.getMode();
                        }

                        default:
                        {
                            return "";
                        }
                    }
                }

                // Reached only when there is no work list or the list returns a null item.
                return "null!";
            }
        }

        /**
         * Edits a cue's mode with a combo of A, S and P. The change is applied when the combo's
         * popup closes without being cancelled, and it also recalculates the times of the A cues
         * that follow.
         */
        public class ModeEditor
            extends AbstractCellEditor
            implements PopupMenuListener, TableCellEditor
        {
            private String                  mModes[];
            private JComboBox              mModeCombo;

            private int                     mCurrentRow;
            private boolean                 mCanceled;

            public ModeEditor(int alignment)
            {
                super();

                mModeCombo = new JComboBox();

                // -1 until getTableCellEditorComponent records the row being edited.
                mCurrentRow = -1;

                mModes = new String[3];
                mModes[0] = "A";
                mModes[1] = "S";
                mModes[2] = "P";

                mModeCombo.addPopupMenuListener(this);
            }

            /**
             * Walks back from an A cue while the cues are A and returns the first cue before the
             * run, or 0. With modes P, S, A, A and start 3 it returns 1; with S, A, A and start 2
             * it returns 0. It throws when start is negative or its cue is not A.
             */
            public int
            getAutoStart(int start)
            {
                if( start < 0 )
                {
                    throw new IllegalArgumentException(
                        "Invalid start in ModeEditor.getAutoStart()!");
                }

                // The start cue must be auto fired
                if( ( (FireworkCueList.Item)
                        mWorkList.get(start) ).
                            getMode().compareTo("A") != 0 )
                {
                    throw new IllegalArgumentException(
                        "mode is not \"A\"!");
                }

                // Walk back while the cues are auto fired
                while ( ( start>0) &&
                        ( ((FireworkCueList.Item)
                            mWorkList.get(start)).
                                getMode().compareTo("A")==0 ) )
                {
                    start--;
                }

                return start;
            }

            public Object
            getCellEditorValue()
            {
                return mModeCombo.getSelectedItem();
            }

            public Component
            getTableCellEditorComponent(
                JTable table,
                Object value,
                boolean isSelected,
                int row,
                int column)
            {
            int lSelected;

                mCurrentRow = row;
                mCanceled = false;

                // The combo is refilled each time and the cue's current mode is selected. A mode
                // other than A, S and P keeps whatever the combo selected while it was being
                // filled.
                mModeCombo.removeAllItems();

                FireworkCueList.Item lpCueListItem = (FireworkCueList.Item)mWorkList.get(row);
                // No selection unless the cue's mode is found
                lSelected = -1;

                for( int i=0; i<mModes.length; i++ )
                {
                    mModeCombo.addItem(mModes[i]);
                    
                    if( lpCueListItem.getMode().compareTo(mModes[i]) == 0)
                    {
                        lSelected = i;
                    }
                }

                if (lSelected != -1)
                {
                    mModeCombo.setSelectedIndex(lSelected);
                }

                return mModeCombo;
            }

            /**
             * Marks the edit as cancelled so the close handler applies nothing; the flag is reset
             * when the next edit starts.
             */
            public void
            popupMenuCanceled(PopupMenuEvent evt)
            {
                mCanceled = true;
            }

            public void
            popupMenuWillBecomeInvisible(PopupMenuEvent evt)
            {
                if(!mCanceled)
                {
                int i;
                String mode = (String)mModeCombo.getSelectedItem();

                FireworkCueList.Item lpCueListItem1 =
                    (FireworkCueList.Item)mWorkList.get( mCurrentRow );
                FireworkCueList.Item lpCueListItem2 = null;
                // First of all if we didn't change anything we got no editing.
                if( (lpCueListItem1 == null) ||
                    lpCueListItem1.getMode().compareTo(mode) == 0 )
                {
                    fireEditingStopped();
                    return;
                }

                lpCueListItem1.setMode(mode);

                // Setting A turns a following S cue into P and gives this cue its time relative to
                // the cue before its run.
                if(mode.compareTo("A") == 0)
                {
                    // IS auto fire (depending on next cue to be set to
                    // correct mode)

                    // IF NOT END OF LIST
                    if(mWorkList.size() > mCurrentRow+1)
                    {
                        // TEST IF NEXT CUE IS SINGLE
                        lpCueListItem2 = (FireworkCueList.Item)
                                            mWorkList.get(mCurrentRow+1);
                        // IF IS SINGLE UPDATE TO PARALLEL
                        if(lpCueListItem2.getMode().compareTo("S") == 0)
                        {
                            lpCueListItem2.setMode("P");
                        }
                    }

                    // Auto fired cues get their delay from the start
                    // of the auto run
                    int autoStart = this.getAutoStart(mCurrentRow);
                    // getAutoStart returns the same row only for row 0, whose time becomes 0. For
                    // later rows the time is the original gap. Example: original times 1000 and
                    // 1500 on rows 1 and 2, with row 1 S and row 2 set to A, give row 2 a time of
                    // 500.
                    if(autoStart != mCurrentRow)
                    {
                        lpCueListItem1.setInTime(
                            ((FireworkCueList.Item)mCueList.get(mCurrentRow)).getInTime() -
                                ((FireworkCueList.Item)mCueList.get(autoStart)).getInTime());
                    }
                    else
                    {
                        lpCueListItem1.setInTime(0);
                    }
                }

                // TEST IF IS NOT LAST CUE
                if(mCurrentRow < (mWorkList.size() -1) )
                {
                    // Start with the NEXT cue
                    i = mCurrentRow + 1;

                    // Continuing the example: if row 3 is A with original time 2300, it gets 500 +
                    // (2300 - 1500) = 1300. After a change to S or P, the next A cue gets only its
                    // own gap.
                    lpCueListItem2 = (FireworkCueList.Item)mWorkList.get(i);

                    // Each following "A" cue takes the previous cue's work time (zero when that cue is
                    // not "A") plus the original gap between the two cues, so a chain of "A" cues keeps
                    // its spacing.
                    while(lpCueListItem2.getMode().compareTo("A") == 0)
                    {
                        // Will calculate timecode for each cue to reflect
                        // the actual run-time
                        int reference =
                            ((FireworkCueList.Item)mCueList.get(i)).getInTime() -
                                ((FireworkCueList.Item)mCueList.get(i-1)).getInTime();

                        lpCueListItem2.setInTime((lpCueListItem1.getMode().compareTo("A") == 0 ? lpCueListItem1.getInTime() : 0) + reference);

                        // will repeat the process one for each auto until the
                        // next item is not auto fire.
                        i++;

                        //TEST IF IS LAST ENTRY
                        if(i==mWorkList.size())
                        {
                            break;
                        }
                        // Move on to the next pair.
                        lpCueListItem1 = lpCueListItem2;
                        lpCueListItem2 = (FireworkCueList.Item)mWorkList.get(i);
                    }
                }

                // Redraws so the new modes and recalculated times appear.
                mCueTable.refresh();
            }

            // Editing also stops after a cancelled popup, leaving the cue unchanged.
            fireEditingStopped();
            }

            public void
            popupMenuWillBecomeVisible(PopupMenuEvent evt)
            {
            }
        }

       class BankTable extends PMAbstractTable
        {
            private BankTable()
            {
                super();

                setModel(new BankTableModel());

                TableColumnModel lpColumnModel = getColumnModel();

                FontMetrics lpFontMetrics = getFontMetrics( getFont() );
                String pMaxStr;
                TableColumn lpColumn = lpColumnModel.getColumn(0);
                // The checkbox column is capped at 20 pixels and the bank column at the width of
                // its header plus five x's.
                lpColumn.setMaxWidth(20);

                lpColumn = lpColumnModel.getColumn(1);
                pMaxStr = BANK + "xxxxx";
                lpColumn.setMaxWidth(lpFontMetrics.stringWidth(pMaxStr));
            }

            /**
             * Returns whether or not the cell specified by row/column numbers
             * is checked.
             * @param row Row number
             * @param column Column number
             */
            public boolean
            getBooleanValue(int row, int column)
            {
            // Only column 0 holds a check state. The list lock is taken because serialEvent may
            // rebuild the list, and taking it twice is allowed since Java locks are reentrant.
            boolean isChecked = false;

                if(column == 0)
                {
                    synchronized(mBankList)
                    {
                    MemoryBank lpBankInfo;

                        synchronized(mBankList)
                        {
                            lpBankInfo = (MemoryBank)mBankList.get(row);
                        }

                        isChecked = lpBankInfo.isSelected();
                    }
                }
                else
                {
                    throw new IllegalArgumentException("BankTable." +
                                                       "getBooleanValue(" +
                                                       row + ", " + column +
                                                       "!)");
                }

                return isChecked;
            }

            /**
             * Sets state for cell specified by row & column numbers.
             * @param row Row number
             * @param column Column number
             * @param state The desired boolean state of cell.
             */
            public void
            setBooleanValue(int row, int column, boolean state)
            {
                // Checking a row clears every other row, so at most one bank is selected;
                // unchecking leaves none, and Continue then does nothing. The loop expects all
                // eight entries, which every rebuilt list has.
                if(column == 0)
                {
                    synchronized(mBankList)
                    {
                    MemoryBank lpBankInfo;

                        // Set Checkbox if we got an true and clear all others.
                        if(state)
                        {
                            for(int i=0; i<=MAXBANKID; i++)
                            {
                                synchronized(mBankList)
                                {
                                    lpBankInfo = (MemoryBank)mBankList.get(i);
                                }

                                lpBankInfo.selected = (i==row);
                            }
                        }
                        else
                        {
                        synchronized(mBankList)
                            {
                                lpBankInfo = (MemoryBank)mBankList.get(row);
                            }

                            lpBankInfo.selected = state;
                        }
                    }
                }
                else
                {
                    throw new IllegalArgumentException(
                        "BankTable.setBooleanValue(" +
                            row + ", " + column + "!, " +
                            state + ")");
                }

                // Refreshes so the cleared checkboxes in other rows are redrawn.
                mBankTable.refresh();
            }

            /**
             * Returns alignment for cell specified by row & column numbers.
             * @param row Row number
             * @param column Column number
             */
            public int
            getCellAlignment(int row, int column)
            {
            int alignment;

                switch(column)
                {
                    case 2:
                    {
                        // program (name)
                        alignment = super.getCellAlignment(row, column);
                        break;
                    }

                    case 0:
                    default:
                    {
                        alignment = 0;
                        break;
                    }
                }

                return alignment;
            }


            /**
             * Returns class type for cell specified by row & column numbers.
             * @param row Row number
             * @param column Column number
             */
            public int
            getCellType(int row, int column)
            {
            int type;

                switch(column)
                {
                    // Column 0 reports the fixed cell type 5; other columns keep the type from
                    // PMAbstractTable.
                    case 0:     type = 5; break;
                    default:    type = super.getCellType(row, column); break;
                }

                return type;
            }

            /**
             * returns whether the cell specified by row/column numbers is
             * editable.
             * @param row Row number
             * @param column Column number
             */
            public boolean
            isCellEditable(int row, int column)
            {
                // Only the checkbox can be edited.
                return (column == 0);
            }
        }

        /**
         * Data model for Bank listing. Contains visible data for available
         * banks in the DPS.
         */
        class BankTableModel extends AbstractTableModel
        {
            private String mColumns[];

            private BankTableModel()
            {
                mColumns = new String[4];
                mColumns[0] = " ";
                mColumns[1] = BANK;
                mColumns[2] = PROGRAM;
                mColumns[3] = IGNITIONS;
            }

            public int getColumnCount()
            {
                return mColumns.length;
            }

            public String getColumnName(int index)
            {
                return mColumns[index];
            }

            public int getRowCount()
            {
            int count = 0;

                // No rows until downloadFirework has created the list, and it stays empty until
                // the device sends a bank list.
                if(mBankList != null)
                {
                    synchronized(mBankList)
                    {
                        count = mBankList.size();
                    }
                }

                return count;
            }

            public Object getValueAt(int row, int column)
            {
                Object returnObj = null;

                synchronized(mBankList)
                {
                    MemoryBank lpBankListItem;

                    synchronized(mBankList)
                    {
                        lpBankListItem = (MemoryBank)mBankList.get(row);
                    }

                    switch(column)
                    {
                        // The checkbox column returns empty text; its state comes from
                        // getBooleanValue.
                        case 0:
                        {
                            // Checkbox column
                            returnObj = "";
                            break;
                        }

                        case 1:      // No
                        {
                            returnObj = Integer.toString(lpBankListItem.id);
                            break;
                        }

                        case 2:      // Name
                        {
                            // Banks the device did not report show blank name and ignition cells.
                            returnObj = lpBankListItem.isEmpty() ?
                                        "" :
                                        lpBankListItem.name;
                            break;
                        }

                        case 3:      // ignitions
                        {
                            returnObj = lpBankListItem.isEmpty() ?
                                        "" :
                                        Integer.toString(lpBankListItem.ignitions);
                            break;
                        }

                        default:
                        {
                            returnObj = "";
                        }
                    }
                }

                return returnObj;
            }
        }

        /**
         * One slot of the bank list: ignitions -1 marks a bank the device did not report. selected
         * is the checkbox state, set for bank 0 when the list is rebuilt and otherwise changed
         * through setBooleanValue.
         */
        class MemoryBank
        {
            public int id;
            public String name;
            public int ignitions;

            public boolean selected;

            private MemoryBank(int id, String name, int ignitions)
            {
                this.id = id;
                this.name = name;
                this.ignitions = ignitions;

                selected = false;
            }

            public boolean isEmpty()
            {
                return ignitions == -1;
            }

            public boolean isSelected()
            {
                return selected;
            }
        }

        /**
         * A port combo entry. testSerialPort stores the opened port and its timeout timer here,
         * and the timer callback and serialEvent lock this object before they change them.
         * toString gives the name shown in the combo.
         */
        class PortItem
        {
            public String name;
            public String error;

            public int status2k4;
            public int status10k4;
            public int lastBaudChk;

            public boolean selected;

            public SerialPort port;
            public Timer timer;

            private PortItem(String nameTmp)
            {
                // A null name becomes empty text.
                name = (nameTmp!=null) ? nameTmp : "";
                error = null;

                port = null;

                status2k4 = -1;
                status10k4 = -1;
                lastBaudChk = -1;

                selected = false;
            }

            public String toString()
            {
                return name;
            }
        }
    }
}
