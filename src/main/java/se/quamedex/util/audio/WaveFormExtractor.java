package se.quamedex.util.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SampleDescription;
import quicktime.std.movies.media.SoundDescription;

/**
 * Extracts a downsampled wave form from a QuickTime-readable audio file and hands the left and
 * right sample arrays to a WaveFormRequestor. It can run as a thread through run(), or
 * synchronously through extract().
 */
public class WaveFormExtractor extends Thread {
    
    /**
     * Gates the diagnostic console output about tracks, formats and sample counts.
     */
    private static final boolean VERBOSE = true;
    
    private File mSource;
    private WaveFormRequestor mRequestor;
    
    // Set when the extraction runs on this thread.
    private boolean mThreaded = false;
    
    
    /** Empty constructor to allow for error-free construction.
     * 
     */
    public WaveFormExtractor() {
    }
    
    /** Create a thread-based extractor of a wave form from an audio file.
     * The thread will not be started until the run() method has been called. 
     * The File must be a File object that points to a quicktime-
     * readable audio file.
     * @param source The File that holds the audio.  Must be a file in a format
     *          that QuickTime can decompress.  Null will cause an 
     *          NullPointerException, an unreadable file a RuntimeException.
     * @param requestor The WaveFormRequestor that will be updated when the 
     *          wave form data is entirely extracted.
     *          Null will cause an NullPointerException.
     */
    public WaveFormExtractor(File source, WaveFormRequestor requestor) {
        // Delegates with copy set to false, so the source file is opened where it is.
        this(source, requestor, false);
    }

    /** Create a thread-based extractor of a wave form from an audio file.
     * The thread will not be started until the run() method has been called. 
     * The File must be a File object that points to a quicktime-
     * readable audio file.
     * @param source The File that holds the audio.  Must be a file in a format
     *          that QuickTime can decompress.  Null will cause a 
     *          NullPointerException, an unreadable file a RuntimeException.
     * @param requestor The WaveFormRequestor that will be updated when the
     *          wave form data is entirely extracted.
     *          Null will cause a NullPointerException.
     * @param copy Set to true if you want the source file to be copied
     *          to the local temp directory prior to the opening of the
     *          QTJ parsing code.  Touches the disk.
     */
    public WaveFormExtractor(File source, WaveFormRequestor requestor, 
                                boolean copy) {
        // Both arguments are checked before any copying or QuickTime work, so a bad argument
        // leaves no temp file behind.
        if (source == null) {
            throw new NullPointerException("null File not allowed in " +
                        "WaveFormExtractor constructor!");
        }
        if (requestor == null) {
            throw new NullPointerException("null is not a valid requestor " +
                        "in WaveFormExtractor constructor!");
        }
        mRequestor = requestor;
        mSource = source;
        // Copy failures are swallowed: mSource then still points at the original file, and the
        // open below decides whether construction succeeds.
        if (copy) {
            try {
                long start = System.currentTimeMillis();
                FileInputStream input = new FileInputStream(
                                                source.getAbsoluteFile());
                // The temp copy always gets an .mp3 suffix, whatever the source format.
                File tempFile = File.createTempFile("qtj", ".mp3");
                System.out.println("Created temp file: " + 
                                    tempFile.getAbsolutePath());
                FileChannel inChannel = input.getChannel();
                FileChannel outChannel = 
                    new FileOutputStream(tempFile).getChannel();
                // transferTo is called once and may move fewer bytes than requested, so the copy's
                // completeness rests on this single call.
                inChannel.transferTo(0, inChannel.size(), outChannel);
                outChannel.close();
                long stop = System.currentTimeMillis() - start;
                System.out.println("File copied in " + stop + " millis.");
                mSource = tempFile;
            } catch (FileNotFoundException fnfe) {
            } catch (IOException ioe) {
            }
        }
        
        // The movie is opened here only to prove QuickTime can read the file, so an unreadable
        // source fails at construction rather than inside run(). The Movie object itself is
        // discarded.
        try {
            QTFile qt = new QTFile(mSource);
            Movie.fromFile(OpenMovieFile.asRead(qt));
        } catch (QTException qte) {
            System.err.println("Failed to open \"" + 
                    mSource.getAbsoluteFile() + "\":");
            System.err.println("\t" + qte.getMessage());
            System.err.println("\t" + qte.errorCodeToString());
            // mSource is cleared before the exception is thrown, so no half-built extractor keeps
            // pointing at the bad file.
            mSource = null;
            throw new RuntimeException(qte);
        }
    }

    /** Runs the extraction method.
     * 
     */
    public void run() {
        // run() reports success or failure only through the requestor. The boolean from _extract
        // is discarded here.
        mThreaded = true;
        _extract();
    }
    
    /** Used only to perform the actual extraction from initial
     * source and passing the final wave form to the WaveFormRequestor.
     * 
     */    
    public boolean extract(File source, WaveFormRequestor requestor) {
        if (requestor == null) {
            throw new NullPointerException("null requestor in " +
                "WaveFormExtractor.extract()!");
        }
        if (source == null) {
            throw new NullPointerException("null File in " +
                "WaveFormExtractor.extract()!");
        }
        boolean ok = false;
        mThreaded = false;
        mSource = source;
        mRequestor = requestor;
        ok = _extract();
        return ok;
    }

    /** Extracts the wave form from the movie set and passes it to the 
     * waveFormComplete() method of the WaveFormRequestor.
     * Returns true on success, false on failure.
     * The WaveFormRequestor will not receive any data on failure.
     */
    private boolean _extract() {
        Movie audioMovie = null;
        short[] left = null;
        short[] right = null;
        QTFile workerQTFile   = null;
        Movie workerMovie   = null;
        Track workerTrack   = null;
        Media workerMedia   = null;
        boolean tempFile = false;
        SampleDescription sound = null;
        try {
            workerQTFile = new QTFile(mSource);
            audioMovie = Movie.fromFile(OpenMovieFile.asRead(workerQTFile));
        } catch (Exception qte) {
            System.err.println("Failed to open \"" + 
                    mSource.getAbsoluteFile() + "\":");
            System.err.println("\t" + qte.getMessage());
            qte.printStackTrace();
            return false;
        }
        try {
            workerMovie   = null;
            workerTrack   = null;
            workerMedia   = null;
            SoundDescription workerSound = null;
            
            if (VERBOSE) {
                System.out.println("Num tracks : " + 
                    audioMovie.getTrackCount());
                System.out.println("Data size  : " + 
                   audioMovie.getDataSize(0, audioMovie.getDuration()));
                System.out.println("Duration   : " + audioMovie.getDuration());
            }
            // Try to analyze the original source data.  Check for 
            // format.  This will determine if a conversion
            // is needed and will allow us to check for basic
            // parameters without incurring additional overhead.
            workerSound = null;
            // QuickTime track indices start at 1, and only the first track is examined.
            workerTrack = audioMovie.getTrack(1);
            if (workerTrack != null) {
                workerMedia = workerTrack.getMedia();
            } else {
                workerMedia = null;
            }
            if (workerMedia != null) {
                // Sample description indices are also 1-based. After this loop, sound holds the
                // last description, and that one decides whether a conversion is needed.
                for (int i=1; i <= workerMedia.getSampleDescriptionCount(); i++) {
                    sound = workerMedia.getSampleDescription(i);
                    if (VERBOSE) {
                    System.out.println("Source format " + i + ": " + sound + 
                            "(" + Integer.toHexString(sound.getDataFormat()) + ")");
                    }
                }
            }
            
            String fileStem = null;
            workerSound = null;
            // Only these two uncompressed formats are read in place. Anything else, including a
            // movie with no track or media, is converted to WAVE first.
            if ((sound != null) && ((sound.getDataFormat() == 0x736F7774) || 
                                    (sound.getDataFormat() == 0x72617720))) {
            // 'sowt' and 'raw ' data is read directly from the source file.
            } else {
                // Must convert to a temporary WAVE file.
                fileStem = "qtj";
                // The temporary WAVE becomes workerQTFile, so all later reads come from it instead
                // of the source.
                File tempWav = File.createTempFile(fileStem, ".wav");
                workerQTFile = new QTFile(tempWav);
                audioMovie.convertToFile(workerQTFile, 
                        0x57415645 /* 'WAVE' */, 0, 0);
                workerMovie = Movie.fromFile(OpenMovieFile.asRead(workerQTFile));
                workerTrack = workerMovie.getTrack(1);
                // Marks the WAVE file for deletion at the end. It is deleted only on the
                // successful path.
                tempFile = true;
                // Is this really the case?  What about a movie with
                // multiple tracks?
                if (workerTrack == null) {
                    return false;
                }
                workerMedia = workerTrack.getMedia();
                if (workerMedia == null) {
                    System.err.println("WaveFormExtractor: Received null " +
                        "media from track.getMedia()!");
                    return false;
                }
            }
            // If the first description is not a SoundDescription, workerSound stays null and the
            // next uses throw, which surfaces as a RuntimeException.
            if (workerMedia.getSampleDescription(1) instanceof SoundDescription) {
                workerSound = (SoundDescription)workerMedia.getSampleDescription(1);
            }
            if (VERBOSE) {
                System.out.println("Channels    : " + workerSound.getNumChannels());
                System.out.println("Sample Rate : " + workerSound.getSampleRate());
                System.out.println("Sample Size : " + workerSound.getSampleSize());
            }
            // 1000 ticks per second of audio, so one wave form value per millisecond.
            int RESOLUTION = 1000;
            // At 44100 Hz this is 44.1 samples per tick.
            float samplesPerTick = (workerSound.getSampleRate() / RESOLUTION);
            
            // Example: 441000 samples / 44.1 = 10000 wave form values, rounded up so a trailing
            // partial tick still gets a slot.
            long spectrumCountLong = 
                (long)Math.ceil((double)workerMedia.getSampleCount() / 
                                        samplesPerTick);
            if (VERBOSE) {
                System.out.println("\nWe are supposed to get info " + 
                        "about " + workerMedia.getSampleCount() + " / (" + 
                        workerSound.getSampleRate() +
                        "/" + RESOLUTION +
                        ") = " + spectrumCountLong + " samples.");
            }

            // Read 8- and 16-bit data into left and right (when available)
            int sampleSize = workerSound.getSampleSize();
            boolean sampleMono = (workerSound.getNumChannels() == 1);
            int sampleRate = (int)workerSound.getSampleRate();
            // Bytes per frame across all channels. For example, 16-bit stereo gives 2 * 16 / 8 =
            // 4.
            int frameSize = (sampleMono ? 1 : 2) * sampleSize / 8;
            int bytesPerSecond = frameSize * sampleRate;
            int sampleFrames = RESOLUTION; // Samples taken from a full buffer
            // Byte distance between successive wave form points. For 16-bit stereo at 44100 Hz,
            // 176400 / 1000 = 176, which is a multiple of frameSize, so every read starts on a
            // frame boundary.
            int sampleStep = bytesPerSecond / RESOLUTION;
            
            int count = 0;
            // Two spare slots beyond the computed count absorb rounding between the tick estimate
            // and the samples actually read.
            left = new short[(int)(spectrumCountLong + 2)];
            if (sampleMono) {
                right = null;
            } else {
                right = new short[(int)(spectrumCountLong + 2)];
            }
            if (left != null) {
                if (VERBOSE) {
                    System.out.println("Starting to collect samples ...");
                }
                // Only grab a second at a time.
                ByteBuffer buffer = ByteBuffer.allocateDirect(bytesPerSecond);
                FileChannel fileChannel = null;
                FileInputStream fileInput = null;
                int bytesRead = 0, bufferBytes = sampleFrames;
                long dataStart = 0;
                try {
                    fileInput = new FileInputStream(workerQTFile);
                    fileChannel = fileInput.getChannel();
                    // Warn when the sample data doesn't follow the header directly.
                    dataStart = fileChannel.size() - (workerMedia.getSampleCount() * frameSize);
                    if(dataStart != 44) { // This is fixed for uncompressed files.
                        System.err.println("Datastart = " + dataStart + " for " + workerQTFile.getAbsolutePath() + "!");
                    }
                    // Reading starts where the sample data begins, counted back from the end of
                    // the file, so a header of any size is skipped.
                    fileChannel.position(dataStart); 
                } catch (FileNotFoundException fnfe) {
                    throw new RuntimeException(fnfe);
                }
                // WAVE sample data is little-endian, so getShort needs this byte order.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                long start = System.currentTimeMillis();
                while ((bytesRead = fileChannel.read(buffer)) > 0) {
                    // We might not have a full second left in the buffer.
                    if (bytesRead != bytesPerSecond) {
                        // A short final read yields proportionally fewer points. For example,
                        // 17600 bytes / 176 = 100 points.
                        bufferBytes = (int)Math.floor((double)bytesRead/(double)sampleStep);
                    }
                    // flip() makes the absolute gets below index from the start of the bytes just
                    // read.
                    buffer.flip();
                    if (sampleSize == 16) {
                        if (!sampleMono) {
                            for (int i=0, j=bufferBytes; (i < bytesRead) && (j > 0); i+=sampleStep, j--) {
                                left[count] = buffer.getShort(i);
                                // Stereo.  The second sample of the frame is the right side.
                                right[count] = buffer.getShort(i + 2);
                                count++;
                            }
                        } else {
                            for (int i=0, j=bufferBytes; (i < bytesRead) && (j > 0); i+=sampleStep, j--) {
                                left[count++] = buffer.getShort(i);
                            }
                        }
                    } else {
                        // In this case, the samples are as 8-bits, interleaved onto each channel.
                        if (!sampleMono) {
                            for (int i=0, j=bufferBytes; (i < bytesRead) && (j > 0); i+=sampleStep, j--) {
                                // Do the "<< 8" to promote the sample size to 16 bits.
                                left[count] = (short)((127 - buffer.get(i)) << 8);
                                right[count] = (short)((127 - buffer.get(i+1)) << 8);
                                count++;
                            }
                        } else {
                            for (int i=0, j=bufferBytes; (i < bytesRead) && (j > 0); i+=sampleStep, j--) {
                                left[count++] = (short)((127 - buffer.get(i)) << 8);
                            }
                        }
                    }
                    // clear() readies the whole buffer for the next one-second read.
                    buffer.clear();
                }
                fileChannel.close();
                buffer = null;
                long stop = System.currentTimeMillis() - start;
                System.out.println("Got " + spectrumCountLong +
                            " from file in " + stop + " milliseconds " +
                            "using a FileChannel.");
                // The requestor is called only after the whole file has been read. right is null
                // for mono input.
                mRequestor.waveFormComplete(left, right);
            } else {
                System.out.println("Not enough memory to allocate " + 
                        spectrumCountLong + " bytes of data.");
            }
        } catch (Exception qte) {
            System.out.println("Got exception when processing movie file:");
            System.out.println("\t" + qte.getMessage());
            qte.printStackTrace();
            // Processing errors are logged and then rethrown unchecked. In that case the temporary
            // WAVE file is not deleted.
            throw new RuntimeException(qte);
        }
        if (tempFile) {
            workerQTFile.delete();
        }
        return true;
    }
}
