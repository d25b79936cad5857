package se.quamedex.util.audio;

/**
 * Receives the extracted waveform from WaveFormExtractor.
 */
public interface WaveFormRequestor {

    /**
     * @param leftData Array with sound data from left channel
     * @param rightData Array with sound data from right channel, can be null!
     */
    public void waveFormComplete(short[] leftData, short[] rightData);
    
}
