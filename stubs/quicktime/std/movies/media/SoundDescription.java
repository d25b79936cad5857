// Stand-in for quicktime.std.movies.media.SoundDescription of QuickTime for Java (no registry serves
// QTJava): the sound format of an audio file as javax.sound.sampled reports it.
package quicktime.std.movies.media;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;

public class SoundDescription extends SampleDescription {
    static final int SOWT = 0x736F7774, RAW = 0x72617720, TWOS = 0x74776F73,
                     ULAW = 0x756C6177, ALAW = 0x616C6177, NONE = 0x4E4F4E45;

    private final AudioFormat mFormat;

    SoundDescription(AudioFileFormat fileFormat) {
        super(dataFormat(fileFormat));
        mFormat = fileFormat.getFormat();
    }

    /** 'sowt' and 'raw ' only for the uncompressed WAVE data a WAVE reader can take as it is. */
    private static int dataFormat(AudioFileFormat fileFormat) {
        AudioFormat f = fileFormat.getFormat();
        AudioFormat.Encoding enc = f.getEncoding();
        boolean wave = fileFormat.getType() == AudioFileFormat.Type.WAVE && f.getChannels() <= 2;
        if (AudioFormat.Encoding.PCM_SIGNED.equals(enc) && f.getSampleSizeInBits() == 16)
            return (wave && !f.isBigEndian()) ? SOWT : TWOS;
        if (AudioFormat.Encoding.PCM_UNSIGNED.equals(enc) && f.getSampleSizeInBits() == 8)
            return wave ? RAW : NONE;
        if (AudioFormat.Encoding.PCM_SIGNED.equals(enc) && f.getSampleSizeInBits() == 8)
            return TWOS;
        if (AudioFormat.Encoding.ULAW.equals(enc))
            return ULAW;
        if (AudioFormat.Encoding.ALAW.equals(enc))
            return ALAW;
        return NONE;
    }

    public int getNumChannels() {
        return mFormat.getChannels();
    }

    public float getSampleRate() {
        return mFormat.getSampleRate();
    }

    public int getSampleSize() {
        return mFormat.getSampleSizeInBits();
    }
}
