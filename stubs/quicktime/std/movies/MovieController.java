// Stand-in for quicktime.std.movies.MovieController of QuickTime for Java (no registry serves QTJava):
// a silent clock in movie time (1/600 s) that plays at a rate, pauses, seeks and stops at the end.
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;

public class MovieController {
    private final int mDuration;
    private double mPosition;      // in 1/600 s at mSince
    private long mSince;           // System.nanoTime() of mPosition
    private float mRate;

    public MovieController(Movie movie) throws QTException {
        mDuration = movie.getDuration();
        mSince = System.nanoTime();
    }

    /** Brings the position up to now; at the end the clock stops. */
    private void advance() {
        long now = System.nanoTime();
        mPosition += (now - mSince) * (double)mRate * Movie.TIME_SCALE / 1e9;
        mSince = now;
        if (mPosition >= mDuration && mRate > 0 || mPosition <= 0 && mRate < 0) {
            mPosition = Math.max(0, Math.min(mDuration, mPosition));
            mRate = 0;
        }
    }

    public int getTimeScale() throws StdQTException {
        return Movie.TIME_SCALE;
    }

    public synchronized int getCurrentTime() throws StdQTException {
        advance();
        return (int)mPosition;
    }

    public synchronized float getPlayRate() throws StdQTException {
        advance();
        return mRate;
    }

    /** Plays at rate (1 = normal speed, 0 = stop). */
    public synchronized void play(float rate) throws StdQTException {
        advance();
        mRate = rate;
    }

    public synchronized void goToTime(TimeRecord time) throws StdQTException {
        advance();
        mPosition = Math.max(0, Math.min(mDuration, (double)time.getValue() * Movie.TIME_SCALE / time.getScale()));
    }

    public int getDuration() {
        return mDuration;
    }

    /** The controller bar takes no keys here. */
    public void setControllerKeysEnabled(boolean enabled) throws StdQTException {
    }
}
