/*
 * Downloads a firework cue list to a firing panel over an RS-232 serial port, driven from a modal
 * dialog. downloadFirework builds the cue list and shows DLDialog, then closes any port still open
 * once the dialog is hidden. The Download button opens and configures the chosen port, registers
 * the dialog as the port's event listener, starts a watchdog timer and writes the start byte.
 * serialEvent then runs a byte-by-byte handshake per cue: it answers each panel request with a
 * field value and acknowledges the echo, until the list ends or a cancel is seen. The outer fields
 * mDLStatus, mLastDLByte, mCurrentDLIgnition and mSerialPort carry state between the button
 * handler and the serial handler.
 */
package se.quamedex.pyromgr.client.equipment;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SpringLayout;
import javax.swing.SpringLayout.Constraints;
import javax.swing.Timer;

import se.quamedex.pyromgr.client.firework.FireworkCueList;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;

import static javax.swing.Spring.constant;
import static javax.swing.Spring.sum;
import static se.quamedex.util.SpringLayoutHelper.HORZBORDERSPRING;
import static se.quamedex.util.SpringLayoutHelper.HORZBORDERSPRINGNEG;
import static se.quamedex.util.SpringLayoutHelper.HORZSPACESPRINGNEG;
import static se.quamedex.util.SpringLayoutHelper.VERTBORDERSPRING;
import static se.quamedex.util.SpringLayoutHelper.VERTBORDERSPRINGNEG;
import static se.quamedex.util.SpringLayoutHelper.VERTSPACESPRING;
import static se.quamedex.util.SpringLayoutHelper.mulSpring;

public class PanelControllerDPS1 extends AbstractPanelController {

    /**
     * Protocol bytes. The SEND* values serve both as handshake states and as the request bytes the
     * panel sends to ask for a field; HWOK acknowledges a correctly echoed value, HWFINISHED is
     * the panel's end-of-cue byte, and HWSTOP or HWNEXTCUE ends the transfer or moves to the next
     * cue.
     */
    private static final int HWSTART = 0xE0;
    private static final int HWFINISHED = 0xD8;
    private static final int SENDLOWADDR = 0xD0;
    private static final int SENDHIADDR = 0xD1;
    private static final int SENDHOURS = 0xD2;
    private static final int SENDMINUTES = 0xD3;
    private static final int SENDSECONDS = 0xD4;
    private static final int SENDFRAMES = 0xD5;
    private static final int SENDBOX = 0xD6;
    private static final int SENDOUTLET = 0xD7;
    private static final int HWOK = 0xFA;
    private static final int HWSTOP = 0xFB;
    private static final int HWNEXTCUE = 0xFC;

    private static final String TITLE;
    private static final String DOWNLOAD;
    private static final String BANK;
    private static final String PORT;
    private static final String FPS;
    private static final String COMMFAIL;
    private static final String COMMFAILTITLE;

    static {
        final ResourceBundle b = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
        TITLE = b.getString("downloadFirework");
        DOWNLOAD = b.getString("Download");
        BANK = b.getString("Bank");
        PORT = b.getString("Port");
        FPS = b.getString("fps");
        COMMFAIL = b.getString("DPS1CommFail");
        COMMFAILTITLE = b.getString("DPS1CommFailTitle");
    }
    
    /**
     * Current handshake state, holding HWSTART or one of the SEND* constants; it picks the branch
     * serialEvent takes for the next byte received.
     */
    private int mDLStatus;
    /**
     * Last field value written; an incoming byte equal to it counts as the panel's echo.
     */
    private int mLastDLByte;
    /**
     * Index into mCueList of the cue being sent; it also forms the cue's address and drives the
     * end-of-list test.
     */
    private int mCurrentDLIgnition;
    private DLDialog mDLDialog;
    private FireworkCueList mCueList;
    /**
     * Port opened by the current transfer, or null when none is open; closePort and the end of a
     * transfer both clear it.
     */
    private SerialPort mSerialPort;

    public PanelControllerDPS1(FiringPanelType firingPanelType) {
        super(firingPanelType);
    }

    @Override
    public boolean supportsFireworkDownloading() {
        return true;
    }

    @Override
    public void downloadFirework(FireworkInterface fi) {
        // The cue list must exist before DLDialog is built, because init sizes the bank list and
        // the progress bar from it.
        mCueList = new FireworkCueList(fi);
        mDLDialog = new DLDialog();
        // The dialog is modal, so this call blocks until the dialog is hidden. A port left open by
        // a stalled or cancelled transfer is closed here.
        mDLDialog.setVisible(true);
        closePort();
    }

    /** Closes the port a transfer opened, if it is still open, and forgets it, so it is closed once. */
    private void closePort() {
        if (mSerialPort != null) mSerialPort.close();
        mSerialPort = null;
    }

    /**
     * Acts as the listener for its own buttons and for the serial port, so the same instance
     * drives both the UI and the protocol.
     */
    protected class DLDialog extends JDialog implements ActionListener, SerialPortEventListener {
        
        private JButton mBtnCancel;
        private JButton mBtnDownload;
        private JLabel mBankLabel;
        private JLabel mPortLabel;
        private JComboBox mBankCombo;
        private JComboBox mPortCombo;
        private JLabel mFPSLabel;
        private JRadioButton mFPS25;
        private JRadioButton mFPS30;
        private JProgressBar mProgressBar;
        
        /**
         * Bank index times 100, added to the cue index to form the address sent to the panel; bank
         * 2, cue 5 gives 205.
         */
        private int mBaseCueNumber;
        // Factor converting milliseconds to frames
        private double mM2F;
        /**
         * Set by Cancel during a transfer and read only after a cue completes.
         */
        private boolean mCancelTransfer;
        /**
         * Decides whether Cancel stops a transfer or closes the dialog.
         */
        private boolean mIsTransfering;
        /**
         * One-shot watchdog; each received byte restarts it, so it fires only after five seconds
         * with no input.
         */
        private Timer mNoConnTimer;
        
        protected DLDialog() {
            this.init();           
            // Packing first gives the dialog its real size, which the positioning below depends
            // on.
            this.pack();
            
            this.setTitle(TITLE);
            this.setResizable(false);
            this.setModal(true);
                    
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            int x = (int) d.getWidth();
            int y = (int) d.getHeight();
            Rectangle r = this.getBounds();
            // Centres the dialog horizontally and places it a third of the way down; on a
            // 1920x1080 screen a 400x200 dialog lands at 760, 293. The clamps only take effect
            // when the dialog is larger than the screen.
            int px = (int) ((x - r.getWidth()) / 2.0);
            int py = (int) ((y - r.getHeight()) / 3.0);
            if (px > (x - r.getWidth()))
                px = (int) (x - r.getWidth());
            if (py > (y - r.getHeight()))
                py = (int) (y - r.getHeight());
            this.setBounds(px, py, (int) r.getWidth(), (int) r.getHeight());
        }
        
        public void actionPerformed(ActionEvent e) {
        	if (e.getSource() == mBtnCancel) {
                    // During a transfer Cancel only raises the flag; the panel finishes the
                    // current cue before serialEvent stops.
                    if (mIsTransfering) {
                        mIsTransfering = false;
                        mCancelTransfer = true;
                        mBtnDownload.setEnabled(true);
                    } else {
                    	// Hiding the modal dialog returns control to downloadFirework, which then
                    	// closes the port.
                    	this.setVisible(false);
                        mDLDialog = null;
                    }
        	} else if (e.getSource() == mBtnDownload) {
                    try {
                    	// Releases any port a previous attempt left open before the selected one
                    	// is opened again.
                    	closePort();
                    	CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier((String) mPortCombo.getSelectedItem());
                    	// The port is stored as soon as it opens, so if configuration then fails,
                    	// the next Download or the dialog's close still closes it.
                    	SerialPort serialPort = mSerialPort = (SerialPort) portId.open("PyroManager", 2000);
                    	if (serialPort != null) {
                            // 9600 baud, 8 data bits, 1 stop bit, no parity.
                            serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                            mBaseCueNumber = (mBankCombo.getSelectedIndex() * 100);
                            // Frames per millisecond: at 25 fps, 1000 ms times 0.025 gives 25
                            // frames; at 30 fps it gives 30.
                            mM2F = (mFPS25.isSelected() ? 0.025 : 0.030);
                            OutputStream out = serialPort.getOutputStream();
                            // The listener and data notification are set up before the start byte
                            // goes out, so the panel's first reply raises a DATA_AVAILABLE event.
                            serialPort.addEventListener(this);
                            serialPort.notifyOnDataAvailable(true);
                            mBtnDownload.setEnabled(false);
                            mCancelTransfer = false;
                            mIsTransfering = true;
                            // Restarts the transfer at the first cue with an empty progress bar.
                            mCurrentDLIgnition = 0;
                            mProgressBar.setValue(0);
                            // Warn the user if the panel does not answer in time
                            int wdTimeout = 5000;
                            ActionListener actionListener = new ActionListener() {
                                public void actionPerformed(ActionEvent actionEvent) {
                                    Toolkit.getDefaultToolkit().beep();
                                    JOptionPane.showMessageDialog(DLDialog.this, COMMFAIL, COMMFAILTITLE, JOptionPane.ERROR_MESSAGE);
                                }
                            };
                            
                            // Fires once after five seconds of silence, beeping and showing the
                            // communication error; it stays running if a cancel arrives mid-cue.
                            mNoConnTimer = new Timer(wdTimeout, actionListener);
                            mNoConnTimer.setRepeats(false);
                            mNoConnTimer.start();
                            // The state is set before the write, so the panel's reply is handled
                            // as the answer to HWSTART.
                            mDLStatus = HWSTART;
                            out.write(HWSTART);
                    	}
                    } catch (NoSuchPortException nspe) {
                    	System.err.println("Unable to open RS-232 port \"" + mPortCombo.getSelectedItem() + "\"");
                    } catch (PortInUseException piue) {
                    	System.err.println("Unable to open RS-232 port \"" + mPortCombo.getSelectedItem() + "\"" + "(Port in use exception)");
                    } catch (UnsupportedCommOperationException ucoe) {
                        System.err.println("Unable to configure RS-232. Unsupported Comm Operation ...");
                    } catch (IOException ioe) {
                    } catch (TooManyListenersException e1) {
					}
        	}            
        }
        
        // Handshake state machine: each field is requested by the panel and echoed back before it is acknowledged
        public void serialEvent(SerialPortEvent ev) {
            SerialPort sp = (SerialPort) ev.getSource();
            if (ev.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                try
                {
                    // Reads up to 20 bytes but keeps only the last one, converted from a signed
                    // byte to 0..255; a read byte of -6 becomes 250, which is HWOK. If nothing is
                    // read, data stays 0.
                    byte[] rb = new byte[20];
                    int bytesRead = sp.getInputStream().read(rb);
                    int data = 0x00;
                    for (int i = 0; i < bytesRead; i++) {
                        data = (int) rb[i];
                        if (data < 0) {
                            data += 256;
                        }
                    }
                    // Any incoming byte counts as a sign of life and resets the watchdog.
                    if (mNoConnTimer != null) {
                    	mNoConnTimer.restart();
                    }
                    
                    FireworkCueList.Item item;
                    OutputStream out = sp.getOutputStream();
                    // The cue is looked up on every event; the index never reaches the list size
                    // here, because the transfer ends as soon as it does.
                    item = (FireworkCueList.Item) mCueList.get(mCurrentDLIgnition);
                    // In every state except HWSTART, a request byte equal to the state gets the
                    // field value in reply, and an echo of that value gets HWOK and moves to the
                    // next state; any other byte is ignored and the state holds.
                    switch (mDLStatus) {
                    case HWSTART:
                        // Any reply to HWSTART triggers the low address byte. For bank 3, cue 10,
                        // the address is 310: low byte 54, high byte 1.
                        mLastDLByte = (mBaseCueNumber + mCurrentDLIgnition) & 0xFF;
                        mDLStatus = SENDLOWADDR;
                        out.write(mLastDLByte);
                        break;
                    case SENDLOWADDR:
                        if (data == mLastDLByte) {
                            mDLStatus = SENDHIADDR;
                            out.write(HWOK);
                        }
                        break;
                    case SENDHIADDR:
                        if (data == SENDHIADDR) {
                            mLastDLByte = ((mBaseCueNumber + mCurrentDLIgnition) >> 8) & 0xFF;
                            out.write(mLastDLByte);
                        } else if (data == mLastDLByte) {
                            mDLStatus = SENDHOURS;
                            out.write(HWOK);
                        }
                        break;
                    case SENDHOURS:
                        if (data == SENDHOURS) {
                            // The in-time is split into hours, minutes, seconds and frames.
                            // 3,723,480 ms gives 1 h, 2 min, 3 s and 480 ms, which is 12 frames at
                            // 25 fps or 14 at 30 fps.
                            mLastDLByte = item.getInTime() / 3600000;
                            out.write(mLastDLByte);
                        } else if (data == mLastDLByte) {
                            mDLStatus = SENDMINUTES;
                            out.write(HWOK);
                        }
                        break;
                    case SENDMINUTES:
                        if (data == SENDMINUTES) {
                            mLastDLByte = (item.getInTime() % 3600000) / 60000;
                            out.write(mLastDLByte);
                        } else if (data == mLastDLByte) {
                            mDLStatus = SENDSECONDS;
                            out.write(HWOK);
                        }
                        break;
                    case SENDSECONDS:
                        if (data == SENDSECONDS) {
                            mLastDLByte = (item.getInTime() % 60000) / 1000;
                            out.write(mLastDLByte);
                        } else if (data == mLastDLByte) {
                            mDLStatus = SENDFRAMES;
                            out.write(HWOK);
                        }
                        break;
                    case SENDFRAMES:
                        if (data == SENDFRAMES) {
                            // The cast truncates, so 480 ms at 30 fps (14.4) sends 14.
                            mLastDLByte = (int) ((item.getInTime() % 1000) * mM2F);
                            out.write(mLastDLByte);
                        } else if (data == mLastDLByte)
                        {
                            mDLStatus = SENDBOX;
                            out.write(HWOK);
                        }
                        break;
                    case SENDBOX:
                        if (data == SENDBOX)
                        {
                            // The box is sent as the character code of the channel's first
                            // character.
                            mLastDLByte = item.getChannel().charAt(0);
                            out.write(mLastDLByte);
                        } else if (data == mLastDLByte)
                        {
                            mDLStatus = SENDOUTLET;
                            out.write(HWOK);
                        }
                        break;
                    case SENDOUTLET:
                        if (data == SENDOUTLET)
                        {
                            // The outlet string is parsed as a decimal integer.
                            mLastDLByte = Integer.parseInt(item.getOutlet());
                            out.write(mLastDLByte);
                        } else if (data == HWFINISHED)
                        {
                        	// Counts the cue as done in the progress bar; mDLDialog is this same
                        	// dialog.
                        	mDLDialog.progress();
                            mCurrentDLIgnition++;
                            // The cancel flag is only checked between cues, so a cancelled
                            // transfer still finishes the cue in progress. A finished transfer
                            // closes the port here.
                            if ((mCancelTransfer) || (mCueList.size() <= mCurrentDLIgnition)) {
                                mIsTransfering = false;
                                if (mNoConnTimer != null) {
                                	mNoConnTimer.stop();
                                }
                                mBtnDownload.setEnabled(true);
                                // HWSTOP is written before the port closes. Clearing mSerialPort
                                // keeps closePort from closing the port a second time.
                                out.write(HWSTOP);
                                sp.close();
                                mSerialPort = null;
                            } else {
                                // The next cue starts again from HWSTART, and the panel's reply to
                                // HWNEXTCUE brings the low address of the new index.
                                mDLStatus = HWSTART;
                                out.write(HWNEXTCUE);
                            }
                        } else if (data == mLastDLByte)
                        {
                            out.write(HWOK);
                        }
                        break;
			default:
				break;
                    }
                }
                catch (Exception e)
                {
                    // Any failure is printed and the state is left unchanged, so the handshake
                    // waits for the next byte or the watchdog.
                    System.out.println("Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        /**
         * Builds the controls and places them with SpringLayout. It reads mCueList, so it runs
         * only after downloadFirework has set the list.
         */
        private void init() {
            JPanel cp = (JPanel) this.getContentPane();
            SpringLayout contentLayout = new SpringLayout();
            cp.setLayout(contentLayout);
            
            mBtnCancel = new JButton(StringConstants.CANCEL);
            mBtnCancel.addActionListener(this);
            cp.add(mBtnCancel);
            
            mBtnDownload = new JButton(DOWNLOAD);
            mBtnDownload.addActionListener(this);
            cp.add(mBtnDownload);
            
            mBankLabel = new JLabel(BANK + " :");
            cp.add(mBankLabel);
            
            mBankCombo = new JComboBox();
            cp.add(mBankCombo);
            // Each bank holds 100 cues; leave out banks the cue list would overflow
            int numBanks = 10;
            int numUsedBanks = mCueList.size();
            if (numUsedBanks > 100) {
            	// 250 cues gives 10 - 2 = 8 banks, 0 to 7; bank 7 starts at 700 and its last cue
            	// is 949. Up to 100 cues keeps all ten banks, and 101 leaves nine.
            	numBanks -= (numUsedBanks / 100);
            }
			for (int i = 0; i < numBanks; i++) {
                mBankCombo.addItem(Integer.toString(i));
			}
            
            mPortLabel = new JLabel(PORT + " :");
            cp.add(mPortLabel);
            
            List<CommPortIdentifier> portIds = getAvailableSerialPorts();
            mPortCombo = new JComboBox();
            cp.add(mPortCombo);
            
            // With no serial ports found, the port combo stays empty.
            if ((portIds != null) && (portIds.size() > 0)) {
                for (CommPortIdentifier current : portIds) {
                	mPortCombo.addItem(current.getName());
	            }
             }   
             
            // One step per cue; progress() advances it as each cue completes.
            mProgressBar = new JProgressBar(0, mCueList.size());
            cp.add(mProgressBar);
            
            mFPSLabel = new JLabel(FPS + " :");
            cp.add(mFPSLabel);
            
            mFPS25 = new JRadioButton("25", true);
            cp.add(mFPS25);
            
            mFPS30 = new JRadioButton("30", false);
            cp.add(mFPS30);
            
            ButtonGroup fpsButtons = new ButtonGroup();
            fpsButtons.add(mFPS25);
            fpsButtons.add(mFPS30);

            // The array is reused: first it gives the two combos the same width, then it holds the
            // seven controls of the top row.
            Component[] cs = new Component[7];
            cs[0] = mPortCombo;
            cs[1] = mBankCombo;
            SpringLayoutHelper.makeSameWidth(contentLayout, cs, 2);
            cs[0] = mPortLabel;
            cs[1] = mPortCombo;
            cs[2] = mBankLabel;
            cs[3] = mBankCombo;
            cs[4] = mFPSLabel;
            cs[5] = mFPS25;
            cs[6] = mFPS30;
            
            // Only the first control is anchored to the top-left border; layoutHorizontally chains
            // the others after it.
            Constraints cons = contentLayout.getConstraints(cs[0]);
            cons.setX(HORZBORDERSPRING);
            cons.setY(VERTBORDERSPRING);
            
            // The returned bounds of the row set the progress bar's width and place it one
            // vertical space below the row.
            Rectangle rect = SpringLayoutHelper.layoutHorizontally(contentLayout, cs, 7, true);
            mProgressBar.setPreferredSize(new Dimension((int) rect.getWidth(), mProgressBar.getPreferredSize().height));
            cons = contentLayout.getConstraints(mProgressBar);
            cons.setX(HORZBORDERSPRING);
            cons.setY(sum(VERTSPACESPRING,constant((int) rect.getMaxY())));
            
            // The content pane's right edge follows the 30 fps button, and its bottom lies below
            // the progress bar by the button height plus two borders, so pack fits the dialog
            // around the controls.
            cons = contentLayout.getConstraints(cp);
            cons.setConstraint(SpringLayout.EAST, sum(HORZBORDERSPRING, contentLayout.getConstraints(mFPS30).getConstraint(SpringLayout.EAST)));
            cons.setConstraint(SpringLayout.SOUTH, sum(mulSpring(VERTBORDERSPRING, 2), sum(contentLayout.getConstraints(mBtnDownload).getHeight(), contentLayout.getConstraints(mProgressBar).getConstraint(SpringLayout.SOUTH))));
            cs[0] = mBtnCancel;
            cs[1] = mBtnDownload;
            SpringLayoutHelper.makeSameWidth(contentLayout, cs, 2);
            // Both buttons share one width and sit bottom-right, with Cancel at the border and
            // Download just to its left.
            contentLayout.putConstraint(SpringLayout.EAST, mBtnCancel, HORZBORDERSPRINGNEG, SpringLayout.EAST, cp);
            contentLayout.putConstraint(SpringLayout.SOUTH, mBtnCancel, VERTBORDERSPRINGNEG, SpringLayout.SOUTH, cp);
            contentLayout.putConstraint(SpringLayout.EAST, mBtnDownload, HORZSPACESPRINGNEG, SpringLayout.WEST, mBtnCancel);
            contentLayout.putConstraint(SpringLayout.SOUTH, mBtnDownload, 0, SpringLayout.SOUTH, mBtnCancel);
        }

        /**
         * Adds one to the bar; it is called once for each cue the panel confirms.
         */
        protected void progress() {
        	mProgressBar.setValue(mProgressBar.getValue() +1);
        }
    }        
}
