// Stand-in for quicktime.std.movies.media.Media of QuickTime for Java (no registry serves QTJava):
// the sound media of an audio file, one sample description.
package quicktime.std.movies.media;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import quicktime.std.StdQTException;

public class Media {
    private final File mFile;
    private final SoundDescription mDescription;
    private long mFrames;

    public Media(File file, AudioFileFormat fileFormat) {
        mFile = file;
        mDescription = new SoundDescription(fileFormat);
        mFrames = fileFormat.getFrameLength();
    }

    /**
     * Fixed at one here, while QuickTime returns how many sample descriptions the media holds.
     */
    public int getSampleDescriptionCount() {
        return 1;
    }

    public SampleDescription getSampleDescription(int index) throws StdQTException {
        if (index != 1)
            throw new StdQTException("No sample description " + index, -50 /* paramErr */);
        return mDescription;
    }

    /** The number of sample frames; counted by decoding when the file does not tell. */
    public synchronized int getSampleCount() throws StdQTException {
        if (mFrames == AudioSystem.NOT_SPECIFIED) {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(mFile)) {
                int frameSize = Math.max(1, in.getFormat().getFrameSize());
                byte[] buf = new byte[frameSize * 4096];
                long bytes = 0;
                for (int n; (n = in.read(buf)) > 0; )
                    bytes += n;
                mFrames = bytes / frameSize;
            } catch (IOException | UnsupportedAudioFileException e) {
                throw new StdQTException("Can not read " + mFile, e);
            }
        }
        return (int)mFrames;
    }
}
