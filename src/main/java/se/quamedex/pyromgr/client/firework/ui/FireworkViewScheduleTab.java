/*
 * Builds the schedule tab as a vertical split pane. The time panel on top holds a time display, a
 * slider time control and a wave table, and a scrollable ignition table sits below it. The tab
 * also keeps the clock used when no music drives time. setSimulating records a start instant, and
 * a 30 ms Swing timer turns elapsed wall time into a slider value. Each slider change reaches
 * setTime, which updates the display, scrolls the ignition table and repaints the wave table.
 * mSimStart and mSimPaused hold the clock's state, and pausing, resuming and slider moves shift
 * them so the clock continues from the shown time.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.firework.FireworkFiringField;
import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkListener;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkViewInterface;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;
import se.quamedex.util.ui.FrameTextField;

public class FireworkViewScheduleTab extends JPanel implements ChangeListener, FireworkListener {

    protected FireworkWaveTable mWaveTable;
    private FireworkIgnitionTable mIgnitionTable;
    private FrameTextField mTimerTextField;
    protected FireworkTimeControllerPane mTimeCtrlPane;
    protected FireworkTimerSlider mTimerSlider;

    private FireworkViewInterface mParent;

    /**
     * Index of the ignition last reached during playback, or -1 before the first lookup;
     * scrollToTime uses it to step forward without a full search each time.
     */
    private int mLastSimIgnIdx = -1;

    public FireworkViewScheduleTab(FireworkViewInterface fvi) {
        init(fvi);
    }

    private JPanel createSchedulePanel() {
        SpringLayout layout = new SpringLayout();
        JPanel panel = new JPanel(layout);

        // The ignition table sits in a lowered-bevel scroll pane attached to all four panel edges
        // through the helper's border springs.
        mIgnitionTable = new FireworkIgnitionTable(mParent);
        CustomScrollPane scrollPane = new CustomScrollPane(mIgnitionTable);
        scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
        mIgnitionTable.setScrollPane(scrollPane);
        panel.add(scrollPane);

        SpringLayout.Constraints cons = layout.getConstraints(scrollPane);
        cons.setConstraint(SpringLayout.EAST, Spring.constant(75, 300, Integer.MAX_VALUE));
        cons.setConstraint(SpringLayout.SOUTH, Spring.constant(75, 150, Integer.MAX_VALUE));

		layout.putConstraint(SpringLayout.NORTH, scrollPane, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.NORTH, panel);
		layout.putConstraint(SpringLayout.WEST, scrollPane, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, panel);
		layout.putConstraint(SpringLayout.EAST, scrollPane, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, panel);
		layout.putConstraint(SpringLayout.SOUTH, scrollPane, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, panel);

        return panel;
    }

    private JPanel createTimePanel() {
        JPanel panel = new JPanel(new BorderLayout(6, 6));
        JPanel ctrl = new JPanel(new BorderLayout(6, 6));

        //panel with time display and time controller
        mTimerTextField = new FrameTextField();
        Font font = mTimerTextField.getFont();
        mTimerTextField.setFont(font.deriveFont(20.0f));
        mTimerTextField.setEditable(false);
        if(Pyro_Manager.isRunningOnOSX) {
            mTimerTextField.setBackground(Color.black);
            mTimerTextField.setForeground(Color.green);
        }
        else
            mTimerTextField.setForeground(Color.BLUE);
        // The display counts time in frames at 25 per second.
        mTimerTextField.setFPS(25);
        mTimerTextField.setFocusable(false);
        mTimerTextField.setHorizontalAlignment(JTextField.CENTER);
        ctrl.add(mTimerTextField, BorderLayout.WEST);

        mTimerSlider = new FireworkTimerSlider();
        int numIgn = mParent.getFirework().getNumIgnitions();
        // The slider's range ends at the latest ignition out time; with no ignitions, or only out
        // times of 0 or less, the slider keeps its default maximum.
        if(numIgn > 0) {
            int max = 0, maxIdx = 0;
            for(int i = 0; i < numIgn; i++) {
                int outt = mParent.getFirework().getIgnitionAtIndex(i).getOutTime();
                if(outt > max) {
                    max = outt;
                }
            }
            mTimerSlider.setMaximum(max);
        }
        mTimerSlider.addChangeListener(this);

        mTimeCtrlPane = new FireworkTimeControllerPane(mTimerSlider);
        ctrl.add(mTimeCtrlPane, BorderLayout.CENTER);

        mWaveTable = FireworkWaveTable.create(mParent);
        mWaveTable.setBorder(new BevelBorder(BevelBorder.LOWERED));
        // The wave table gets firework change events directly, separately from this tab.
        mParent.getFirework().addFireworkListener(mWaveTable);

        panel.add(ctrl, BorderLayout.NORTH);
        panel.add(mWaveTable, BorderLayout.CENTER);
        panel.setBorder(new EmptyBorder(6, 6, 6, 6));
        return panel;
    }

    public void fieldAdded(FireworkFiringField ffi) { }

    public void fieldRemoved(FireworkFiringField ffi) { }

    private void init(FireworkViewInterface fvi) {
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        mParent = fvi;

        // Time panel above and ignition schedule below, with continuous layout while the divider
        // is dragged.
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, createTimePanel(), createSchedulePanel());
        add(splitPane);

        SpringLayout.Constraints cons = layout.getConstraints(splitPane);
        cons.setConstraint(SpringLayout.EAST, Spring.constant(75, 300, Integer.MAX_VALUE));
        cons.setConstraint(SpringLayout.SOUTH, Spring.constant(75, 150, Integer.MAX_VALUE));

		layout.putConstraint(SpringLayout.NORTH, splitPane, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.NORTH, this);
		layout.putConstraint(SpringLayout.WEST, splitPane, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.EAST, splitPane, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.SOUTH, splitPane, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, this);

        // Registers for ignition add and delete events, which all end in fireworkUpdated.
        fvi.getFirework().addFireworkListener(this);
    }

    public void fireworkUpdated() {
        mIgnitionTable.refresh(200);
    }

    public float getSimRate() {
        // The rate is fixed at 1; FireworkViewQT plays the music at this rate when simulation
        // starts.
        return 1.0f;
    }

    public FireworkIgnitionTable getTable() {
        return mIgnitionTable;
    }

    public FireworkTimeControllerPane getTimeCtrlPane() {
        return mTimeCtrlPane;
    }

    public FireworkTimerSlider getTimerSlider() {
        return mTimerSlider;
    }

    public FireworkWaveTable getWaveTable() {
        return mWaveTable;
    }

    public void ignitionAdded(int idx, FireworkIgnition fign) {
        fireworkUpdated();
    }

    public void ignitionDeleted(int idx, FireworkIgnition fign) {
        fireworkUpdated();
    }

    /**
     * After a firework has been opened, the slider and wave table range are widened to the latest
     * out time, but only when that is at least 5000; e.g. a last out time of 3000 leaves both
     * unchanged.
     */
    public void openFinished() {
        if(mWaveTable != null) {
            long max = 0;
            int nIgni = mParent.getFirework().getNumIgnitions();
            for(int i = 0; i < nIgni; i++) {
                FireworkIgnition fign = mParent.getFirework().getIgnitionAtIndex(i);
                if(fign.getOutTime() > max) {
                    max = fign.getOutTime();
                }
            }
            if(max >= 5000) {
                mTimerSlider.setMaximum((int) max);
                mWaveTable.setDisplayRange(0, max);
            }
        }
    }

    public void positionAdded(FireworkPosition pos) { }

    public void positionRemoved(FireworkPosition pos) { }

    /**
     * Each tick sets the slider to the elapsed time since mSimStart scaled by mSimRate; e.g. a
     * start 4000 ms ago at rate 1 gives 4000, and the slider's change event then drives setTime.
     */
    protected class SimulationTask implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            long time = System.currentTimeMillis();
            int setto = (int) ((time - mSimStart) * mSimRate);
            mTimerSlider.setValue(setto);
        }
    }

    /**
     * Pausing stops ticks and stamps the pause instant. Resuming adds the paused span times the
     * rate to mSimStart, so the clock continues where it stopped. E.g. start 2000, pause at 10000
     * and resume at 13000: start becomes 5000, and elapsed stays 8000. Resuming with no pause
     * stamped starts no timer.
     */
    protected void setPaused(boolean paused) {
        mIsPaused = paused;
        if(paused) {
            if(mSimTimer != null)
                mSimTimer.stop();
            mSimTimer = null;
            mSimPaused = System.currentTimeMillis();
        }
        else {
            if(mSimPaused != -1) {
                long passed = System.currentTimeMillis() - mSimPaused;
                passed *= mSimRate;
                mSimStart += passed;
                mSimPaused = -1;
                mSimTimer = new Timer(30, new SimulationTask());
                mSimTimer.start();
            }
        }
    }

    protected void setSimulating(boolean simulating) {
        mIsSimulating = simulating;
        if(simulating) {
            // The clock starts from the time now shown; with 7000 displayed, mSimStart becomes now
            // minus 7000.
            mSimStart = System.currentTimeMillis() - mTimerTextField.getValue();
            mSimPaused = -1;
            mSimTimer = new Timer(30, new SimulationTask());
            mSimTimer.start();
        }
        else {
            // A pause has already stopped the timer; the pause is dropped too, so that stopping
            // does not resume the clock.
            if(mSimTimer != null)
                mSimTimer.stop();
            mSimTimer = null;
            mSimStart = mSimPaused = -1;
        }
        // Clears the paused flag; mSimPaused is -1 in both branches, so this starts no second
        // timer.
        setPaused(false);
    }

    /**
     * Stops ticks without changing the simulating or paused flags.
     */
    public void killTimer() {
        if(mSimTimer != null) {
            mSimTimer.stop();
            mSimTimer = null;
        }
    }

    protected boolean mIsSimulating, mIsPaused;
    protected float mSimRate = 1.0f;
    /**
     * mSimPaused is -1 unless a pause is in effect; mSimStart becomes -1 when simulation stops.
     */
    protected long mSimStart, mSimPaused = -1;
    /**
     * Last time passed to setTime, returned by getTime.
     */
    protected long mSimTime = 0;
    protected javax.swing.Timer mSimTimer = null;

    public boolean isPaused() {
        return mIsPaused;
    }

    public boolean isSimulating() {
        return mIsSimulating;
    }

    public long getTime() {
        return mSimTime;
    }

    public void resetTimer() {
        if(mTimerSlider != null)
            mTimerSlider.setValue(0);
    }

    /**
     * Keeps the ignition table scrolled to the playback time. Within a second after the cached
     * ignition, it steps forward from that index; otherwise it does a fresh insert-position
     * lookup. The target row is offset by half the visible rows, so the current ignition sits
     * mid-view.
     */
    public void scrollToTime(int time) {
        if(mIgnitionTable.getModel().getRowCount() <= 0) return;

        final FireworkInterface firework = mParent.getFirework();
        FireworkIgnition fign = null;
        int ignLength = firework.getNumIgnitions();

        FireworkIgnition lastIgn = firework.getIgnitionAtIndex(ignLength - 1);
        // Times after the last ignition leave the table where it is.
        if(lastIgn == null || lastIgn.getTime() < time) return;

        if(mLastSimIgnIdx == -1)
            mLastSimIgnIdx = firework.getInsertPositionForTime(time, time);
        // A position that is not found, or one past the end, is clamped to the last ignition.
        if(mLastSimIgnIdx == -1 || mLastSimIgnIdx >= ignLength)
            mLastSimIgnIdx = ignLength-1;

        fign = firework.getIgnitionAtIndex(mLastSimIgnIdx);
        boolean newJump = true;
        // Within the 1000 ms after the cached ignition, the walk passes every later ignition timed
        // at or before time; e.g. cached at 5000 and time 5400 steps past every ignition up to
        // 5400.
        if(time > fign.getTime() && time < fign.getTime() + 1000) {
            newJump = false;
            int newIdx = mLastSimIgnIdx + 1;

            while(newIdx < ignLength && firework.getIgnitionAtIndex(newIdx).getTime() <= time)
                newIdx++;

            mLastSimIgnIdx = newIdx < ignLength ? newIdx : ignLength-1;
        }

        int idx;
        if(newJump) {
            int insertPos = firework.getInsertPositionForTime(time, time);
            // With no insert position, the target is the row count, the end of the table.
            if(insertPos == -1)
                idx = mIgnitionTable.getModel().getRowCount();
            else
                idx = insertPos + mIgnitionTable.getVisibleItemCount()/2;
            if(insertPos != -1) {
                mLastSimIgnIdx = insertPos;
                // Moving back before the cached ignition first brings the insert row into view,
                // then the offset row below it.
                if(time < fign.getTime())
                    mIgnitionTable.ensureVisible(insertPos);
            }
        }
        else
            idx = mLastSimIgnIdx + mIgnitionTable.getVisibleItemCount()/2;

        mIgnitionTable.ensureVisible(idx);
        mIgnitionTable.refreshIgnitions(200);
    }

    public void setTime(long time) {
        // The table scrolls only when setValue returns true and the tab is visible; mSimTime and
        // the wave table update on every call.
        if(mTimerTextField.setValue((int) time)) {
            if(isVisible())
                scrollToTime((int) time);
        }
        mSimTime = time;
        mWaveTable.repaint();
    }

    public void stateChanged(ChangeEvent ce) {
        if(ce.getSource() == mTimerSlider) {
            int value = mTimerSlider.getValue();
            // While paused, the pause is restamped now and the start is set value ms before it, so
            // resuming continues from the slider.
            if(mSimPaused != -1) {
                mSimPaused = System.currentTimeMillis();
                mSimStart = mSimPaused - value;
            }
            else if(mSimStart != -1) {
                int cVal = mTimerTextField.getValue();
                // Unless mSimStart is -1, a move backwards or more than 500 ms ahead resets the
                // start, while smaller forward moves such as the clock's own ticks leave it; e.g.
                // with 3000 shown, 3200 keeps mSimStart and 4000 sets it to now minus 4000.
                if(value < cVal || value > cVal + 500) {
                    mSimStart = System.currentTimeMillis() - value;
                }
            }
            setTime(value);
        }
    }

}
