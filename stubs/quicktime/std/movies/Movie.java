// Stand-in for quicktime.std.movies.Movie of QuickTime for Java (no registry serves QTJava):
// an audio file that javax.sound.sampled can read, as a movie with one sound track (time scale 600).
package quicktime.std.movies;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.Media;

public class Movie {
    /** Movie time units per second. */
    static final int TIME_SCALE = 600;
    private static final int WAVE = 0x57415645, NO_MOVIE_FOUND = -2048;

    private final File mFile;
    private final AudioFileFormat mFileFormat;
    private final Track mTrack;

    private Movie(File file, AudioFileFormat fileFormat) {
        mFile = file;
        mFileFormat = fileFormat;
        mTrack = new Track(new Media(file, fileFormat));
    }

    /** Opens the file as audio; a file javax.sound.sampled can not read gives error -2048. */
    public static Movie fromFile(OpenMovieFile file) throws QTException {
        try {
            return new Movie(file.getFile(), AudioSystem.getAudioFileFormat(file.getFile()));
        } catch (UnsupportedAudioFileException e) {
            throw new StdQTException("Not a movie: " + file.getFile(), NO_MOVIE_FOUND);
        } catch (IOException e) {
            throw new QTException("Can not read " + file.getFile(), e);
        }
    }

    /**
     * Fixed at one, since this stub holds a single sound track; QuickTime returns the number of
     * tracks the movie actually has.
     */
    public int getTrackCount() {
        return 1;
    }

    public Track getTrack(int index) throws StdQTException {
        if (index != 1)
            throw new StdQTException("No track " + index, -2009 /* badTrackIndex */);
        return mTrack;
    }

    /** The length in 1/600 s. */
    public int getDuration() throws StdQTException {
        return (int)(mTrack.getMedia().getSampleCount() * (long)TIME_SCALE / mFileFormat.getFormat().getFrameRate());
    }

    /** The bytes of sample data from startTime for duration (both in 1/600 s). */
    public int getDataSize(int startTime, int duration) throws StdQTException {
        AudioFormat f = mFileFormat.getFormat();
        int end = Math.min(getDuration(), startTime + duration);
        return (int)((long)Math.max(0, end - startTime) * (long)f.getFrameRate() / TIME_SCALE * f.getFrameSize());
    }

    /** Writes the sound as a WAVE file of 16-bit little-endian samples with at most two channels. */
    public void convertToFile(QTFile outputFile, int fileType, int creator, int flags) throws QTException {
        // The creator and flags arguments are ignored in this stub, while QuickTime's
        // convertToFile uses them for the file creator and the conversion options.
        if (fileType != WAVE)
            throw new StdQTException("Only 'WAVE' files can be written", -50 /* paramErr */);
        try (AudioInputStream in = AudioSystem.getAudioInputStream(mFile)) {
            AudioFormat src = in.getFormat();
            AudioInputStream pcm = in;
            if (!AudioFormat.Encoding.PCM_SIGNED.equals(src.getEncoding()) || src.getSampleSizeInBits() != 16
                    || src.isBigEndian()) {
                AudioFormat target = new AudioFormat(src.getSampleRate(), 16, src.getChannels(), true, false);
                pcm = AudioSystem.getAudioInputStream(target, in);
            }
            if (pcm.getFormat().getChannels() > 2)
                pcm = firstTwoChannels(pcm);
            // The temp file exists already: replace it, so no old bytes stay behind the new data.
            outputFile.delete();
            AudioSystem.write(pcm, AudioFileFormat.Type.WAVE, outputFile);
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            throw new StdQTException("Can not convert " + mFile + ": " + e.getMessage(), NO_MOVIE_FOUND);
        } catch (IOException e) {
            throw new QTException("Can not write " + outputFile, e);
        }
    }

    /** Keeps the first two channels of 16-bit frames. */
    private static AudioInputStream firstTwoChannels(AudioInputStream in) throws IOException {
        AudioFormat f = in.getFormat();
        byte[] all = in.readAllBytes();
        int frameSize = f.getFrameSize(), frames = all.length / frameSize;
        byte[] two = new byte[frames * 4];
        for (int i = 0; i < frames; i++)
            System.arraycopy(all, i * frameSize, two, i * 4, 4);
        AudioFormat stereo = new AudioFormat(f.getSampleRate(), 16, 2, true, false);
        return new AudioInputStream(new ByteArrayInputStream(two), stereo, frames);
    }
}
