/*
 * Drives the firework view's clock from a loaded music file when one is selected, and otherwise
 * falls back to the schedule tab's own simulation clock. Once setMusicFile builds a movie
 * controller, pause, simulate, reset and seek requests go to that controller. A Swing timer polls
 * the controller's current time and feeds it back through setTime. The controller field is the
 * shared switch: while it is null, each of these operations defers to the superclass or to
 * mSchedTab. Deselecting a track clears the controller and time record and puts the slider back as
 * the time control.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.Timer;

import quicktime.QTException;
import quicktime.app.view.QTFactory;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.util.audio.WaveFormExtractor;
import se.quamedex.util.file.WinLNKFile;

public class FireworkViewQT extends FireworkView {

    /**
     * Non-null only while a music track is loaded; its play rate decides isPaused and
     * isSimulating.
     */
    private MovieController mMusicController;
    /**
     * Reused for every seek in setTime; its scale is the movie time scale, so milliseconds convert
     * as time * scale / 1000.
     */
    private TimeRecord mTimeRecord;
    /**
     * Polls the controller for its time; setMusicFile stops any previous instance before starting
     * a new one, so at most one runs.
     */
    private Timer mQTTimer;

    /**
     * When true, setMusicFile also extracts the audio wave form into the schedule tab's wave
     * table.
     */
    private boolean mDrawWaveTable = true;

    public FireworkViewQT(ServerConnectionInterface sci) {
        super(sci);
    }

    public FireworkViewQT(ServerConnectionInterface sci, FireworkInterface fi) {
        super(sci, fi);
        mTimeRecord = null;
    }

    public boolean isPaused() {
        try {
            // Paused means a track is loaded, playback has moved past time zero and the rate is
            // near zero; a rate of 0 at time 0 falls through to the superclass.
            if(mMusicController != null && mMusicController.getCurrentTime() > 0 && Math.abs(mMusicController.getPlayRate()) < 0.01)
                return true;
        }
        catch(StdQTException ex) {
            System.err.println("QuickTime exception : " + ex.getMessage());
            ex.printStackTrace();
        }
        return super.isPaused();
    }

    protected void setPaused(boolean pause) {
        if(mMusicController != null) {
            try {
                // With music loaded, pausing is a play rate of 0 and resuming plays at normal
                // speed, 1.0.
                mMusicController.play(pause ? 0.0f : 1.0f);
            }
            catch(StdQTException ex) {
                System.err.println("QuickTime exception : " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        else
            mSchedTab.setPaused(pause);
    }

    protected void setSimulating(boolean started) {
        if(mMusicController != null) {
            // Playback first goes to rate 1 through setPaused(false); the next call replaces that
            // with the schedule tab's simulation rate, or with 0 to stop.
            setPaused(false);
            try {
                if(started)
                    mMusicController.play(mSchedTab.getSimRate());
                else
                    mMusicController.play(0.0f);
            }
            catch(StdQTException ex) {
                System.err.println("QuickTime exception : " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        else
            mSchedTab.setSimulating(started);
    }

    public void setTime(long time) {
        super.setTime(time);
        // The movie is sought only while it is not playing, so the poll timer's own setTime calls
        // during playback leave the movie alone.
        if(mMusicController != null && !isSimulating()) {
            try {
                if(mTimeRecord != null) {
                    int scale = mTimeRecord.getScale();
                    // Example: time 2500 ms with scale 600 gives 2500 * 600 / 1000 = 1500 movie
                    // units.
                    mTimeRecord.setValue((time * scale) / 1000L);
                    mMusicController.goToTime(mTimeRecord);
                }
            }
            catch(Exception ex) {
                System.err.println("MusicController.goToTime failed!");
                System.err.println("\t" + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    public boolean isSimulating() {
        try {
            // A play rate above 0.01 in either direction counts as simulating; otherwise the
            // superclass decides.
            if(mMusicController != null && Math.abs(mMusicController.getPlayRate()) > 0.01)
                return true;
        }
        catch(StdQTException ex) {
            System.err.println("QuickTime exception : " + ex.getMessage());
            ex.printStackTrace();
        }
        return super.isSimulating();
    }

    public void doResetTimer() {
        if(mMusicController != null) {
            try {
                // Rewinds the movie to time 0 in its own time scale before the base reset runs.
                mMusicController.goToTime(new TimeRecord(mMusicController.getTimeScale(), 0));
            }
            catch(QTException ex) {
                System.err.println("QuickTime exception : " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        super.doResetTimer();
    }

    public boolean isDeselTrackEnabled() {
        return mMusicController != null;
    }

    public void doDeselectMusicTrack() {
        if(mMusicController != null) {
            try {
                // Playback stops before the controller is dropped; the slider then becomes the
                // time control again and the wave table is handed null wave form data.
                mMusicController.play(0.0f);
                mMusicController = null;
                final FireworkViewScheduleTab sched = mSchedTab;
                sched.getTimeCtrlPane().setControllerComponent(sched.getTimerSlider());
                sched.getWaveTable().waveFormComplete(null, null);
                mTimeRecord = null;
                repaint();
            }
            catch(QTException ex) {
                System.err.println("QuickTime exception : " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    public boolean isSelTrackEnabled() {
        return true;
    }

    public void doSelectMusicTrack() {
        File file = null;
        File lastFile = null;
        String fileName = "";
        // On OS X a native AWT dialog is used; a cancelled dialog returns a null file name, so
        // nothing is loaded.
        if(Pyro_Manager.isRunningOnOSX) {
            final FileDialog dialog = new FileDialog(this, "Select Music File", FileDialog.LOAD);
            dialog.setVisible(true);
            if(dialog.getFile() != null)
                file = new File(dialog.getDirectory(), dialog.getFile());
        }
        else {
            final JFileChooser jfc = new JFileChooser();
            // Loops while the approved file is a valid .lnk link: the chooser reopens with the
            // link's resolved file selected, and a cancel or an ordinary file ends the loop.
            do {
                if(lastFile != null) {
                    jfc.setSelectedFile(lastFile);
                    jfc.setCurrentDirectory(lastFile);
                }
                if(jfc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ) {
                    file = jfc.getSelectedFile();
                    if(!Pyro_Manager.isRunningOnOSX &&
                        file.getAbsolutePath().endsWith(".lnk") &&
                        WinLNKFile.isValidLink(file)) {
                        lastFile = WinLNKFile.getRealFile(file);
                    }
                    else
                        lastFile = null;
                }
                else
                    lastFile = null;
            }
            while(lastFile != null);
            fileName = file != null ? file.getName() : "";
        }
        if(file != null)
            setMusicFile(file);
    }

    /**
     * Opening or parsing the file is tried first; either failure is logged and returns with the
     * current track untouched.
     */
    public void setMusicFile(final File file) {
        final QTFile qtFile = new QTFile(file);
        OpenMovieFile openFile = null;
        try {
            openFile = OpenMovieFile.asRead(qtFile);
        }
        catch(Exception ex) {
            System.err.println("OpenMovieFile call failed for " + file.getAbsolutePath() + ":");
            System.err.println("\t" + ex.getMessage());
            ex.printStackTrace();
            return;
        }
        final Movie movie;
        try {
            movie = Movie.fromFile(openFile);
        }
        catch(Exception ex) {
            System.err.println("Movie.fromFile() failed for " + file.getAbsolutePath() + ":");
            System.err.println("\t" + ex.getMessage());
            ex.printStackTrace();
            return;
        }
        try {
            // The old track is dropped only after the new movie has loaded, so a file that fails
            // to load keeps the current music.
            doDeselectMusicTrack();
            if(mDrawWaveTable)
                new WaveFormExtractor().extract(file, mSchedTab.getWaveTable());
            mMusicController = new MovieController(movie);
            // Keyboard control of the movie is turned off, and the controller's component replaces
            // the slider in the time control pane.
            mMusicController.setControllerKeysEnabled(false);
            mTimeRecord = new TimeRecord(mMusicController.getTimeScale(), 0);
            final Component controller = QTFactory.makeQTComponent(mMusicController).asComponent();
            mSchedTab.getTimeCtrlPane().setControllerComponent(controller);
            repaint();

            final int FPS = 10;
            ActionListener listener = new ActionListener() {
                int now, lastTime = 0;
                // The listener captures the controller that exists now, so each new track needs a
                // new timer, which is created below.
                MovieController ctrl = mMusicController;

                public void actionPerformed(ActionEvent evt) {
                    try {
                        now = ctrl.getCurrentTime();
                        // Only a changed movie time triggers setTime, so a paused movie causes no
                        // repeated updates; e.g. now 1200 at scale 600 gives 1200 * 1000 / 600 =
                        // 2000 ms.
                        if(now != lastTime) {
                            lastTime = now;
                            // movie time units (track time scale) to milliseconds
                            setTime(((long) now * 1000L) / ctrl.getTimeScale());
                        }
                    }
                    catch(Exception ex) {
                        System.err.println("MovieController.getCurrentTime() exception: " + ex.getMessage());
                    }
                }
            };

            if(mQTTimer != null) {
                mQTTimer.stop();
                mQTTimer = null;
            }
            // FPS is passed as the Timer delay, which Swing takes in milliseconds, so polling runs
            // every 10 ms.
            mQTTimer = new Timer(FPS, listener);
            mQTTimer.start();
        }
        catch(Exception ex) {
            System.out.println("Failed to use music from " + file.getAbsolutePath() + ":");
            System.out.println("\t" + ex.getMessage());
            ex.printStackTrace();
            // Any failure after the movie loaded is logged and rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    public void doClose() {
        // If the close is refused, timers and the track are left running.
        if(! shouldCloseWindow()) return;

        // Stopping the poll timer first means no further ticks reach setTime once the window
        // closes.
        if(mQTTimer != null) {
            mQTTimer.stop();
            mQTTimer = null;
        }
        if(isDeselTrackEnabled())
            doDeselectMusicTrack();
        super.doClose();
    }

}
