// Stand-in for quicktime.app.view.QTFactory of QuickTime for Java (no registry serves QTJava):
// the controller bar of a movie controller as a Swing panel with a play/pause button and a position slider.
package quicktime.app.view;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.MovieController;

public final class QTFactory {
    private QTFactory() {}

    /**
     * The real factory returns a component drawn by QuickTime; this one shows only Swing controls,
     * which poll the controller every 100 ms while the panel is displayed.
     */
    public static QTComponent makeQTComponent(MovieController mc) throws QTException {
        return new ControllerBar(mc, mc.getTimeScale());
    }

    private static final class ControllerBar extends JPanel implements QTComponent {
        private final MovieController mController;
        private final JButton mPlay = new JButton("Play");
        private final JSlider mSlider;
        private final Timer mTimer = new Timer(100, e -> refresh());
        private boolean mRefreshing;

        ControllerBar(MovieController mc, int scale) {
            super(new BorderLayout());
            mController = mc;
            mSlider = new JSlider(0, Math.max(1, mc.getDuration()), 0);
            mPlay.addActionListener(e -> {
                try {
                    mController.play(Math.abs(mController.getPlayRate()) > 0.01f ? 0f : 1f);
                } catch (StdQTException ex) {
                    ex.printStackTrace();
                }
                refresh();
            });
            mSlider.addChangeListener(e -> {
                if (!mRefreshing && mSlider.getValueIsAdjusting()) {
                    try {
                        mController.goToTime(new TimeRecord(scale, mSlider.getValue()));
                    } catch (QTException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            add(mPlay, BorderLayout.WEST);
            add(mSlider, BorderLayout.CENTER);
        }

        private void refresh() {
            try {
                mPlay.setText(Math.abs(mController.getPlayRate()) > 0.01f ? "Pause" : "Play");
                if (!mSlider.getValueIsAdjusting()) {
                    mRefreshing = true;
                    mSlider.setValue(mController.getCurrentTime());
                    mRefreshing = false;
                }
            } catch (StdQTException ex) {
                ex.printStackTrace();
            }
        }

        public void addNotify() {
            super.addNotify();
            mTimer.start();
        }

        public void removeNotify() {
            mTimer.stop();
            super.removeNotify();
        }

        public Component asComponent() {
            return this;
        }
    }
}
