/*
 * Writes a 16-bit stereo ramp as a WAVE file, as an AIFF file and as a WAVE with an extra chunk,
 * then runs WaveFormExtractor on each, and on a text file. The requestor keeps the arrays it
 * receives, and assertFollowsSamples checks them against the known ramps.
 */
package se.quamedex.util.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The wave form of the music track, one value per millisecond, as FireworkViewQT asks for it. */
public class WaveFormExtractorTest
{
	private static final int RATE = 8000, FRAMES = 4000;	// half a second, 8 frames per millisecond

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	@ClassRule
	public static TemporaryFolder sHome = new TemporaryFolder();

	@BeforeClass
	public static void home()
	{
		// user.home points into a class-wide temporary folder, so anything written under the home
		// directory during these tests is removed afterwards.
		System.setProperty("user.home", sHome.getRoot().getPath());
	}

	private short[][] mWave;

	private final WaveFormRequestor mRequestor = new WaveFormRequestor()
	{
		public void waveFormComplete(short[] left, short[] right)
		{
			// JUnit makes a new instance for each test, so mWave stays null unless this test's
			// extraction called back.
			mWave = new short[][] { left, right };
		}
	};

	/** 16-bit stereo: left rises by 5 a frame, right falls by 5 a frame. */
	private File write(AudioFileFormat.Type type, boolean bigEndian, String name) throws Exception
	{
		ByteBuffer b = ByteBuffer.allocate(FRAMES * 4).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		for (int n = 0; n < FRAMES; n++)
			b.putShort((short)(5 * n)).putShort((short)(-5 * n));
		AudioFormat f = new AudioFormat(RATE, 16, 2, true, bigEndian);
		File file = mTemp.newFile(name);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b.array()), f, FRAMES), type, file);
		return file;
	}

	private void assertFollowsSamples()
	{
		// 4000 frames at 8 per millisecond give 500 values; the array holds two more, and only the
		// first 500 are checked.
		assertEquals(FRAMES / 8 + 2, mWave[0].length);
		for (int k = 0; k < FRAMES / 8; k++)
		{
			// Value k equals the sample of frame 8k: for k = 3 that is 5 × 24 = 120 on the left
			// and -120 on the right.
			assertEquals(40 * k, mWave[0][k]);
			assertEquals(-40 * k, mWave[1][k]);
		}
	}

	@Test
	public void waveFileIsReadInPlace() throws Exception
	{
		assertTrue(new WaveFormExtractor().extract(write(AudioFileFormat.Type.WAVE, false, "music.wav"), mRequestor));
		assertFollowsSamples();
	}

	/** As ffmpeg writes them: a LIST chunk between the format and the samples. */
	@Test
	public void waveFileWithAnExtraChunkIsReadInPlace() throws Exception
	{
		byte[] plain = Files.readAllBytes(write(AudioFileFormat.Type.WAVE, false, "plain.wav").toPath());
		ByteBuffer b = ByteBuffer.allocate(plain.length + 128).order(ByteOrder.LITTLE_ENDIAN);
		// The first 36 bytes are the RIFF header and the format chunk; an 8-byte LIST header and
		// 120 zero bytes fill the 128 extra bytes before the data chunk.
		b.put(plain, 0, 36).put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(120).put(new byte[120]);	// after "fmt "
		// Offset 4 holds the RIFF size, which is the file length minus 8, so it grows by the 128
		// inserted bytes.
		b.put(plain, 36, plain.length - 36).putInt(4, b.capacity() - 8); // the RIFF size
		File file = mTemp.newFile("music.wav");
		Files.write(file.toPath(), b.array());
		assertTrue(new WaveFormExtractor().extract(file, mRequestor));
		assertFollowsSamples();
	}

	@Test
	public void aiffFileIsConvertedToWaveFirst() throws Exception
	{
		assertTrue(new WaveFormExtractor().extract(write(AudioFileFormat.Type.AIFF, true, "music.aif"), mRequestor));
		assertFollowsSamples();
	}

	@Test
	public void fileThatIsNoAudioGivesNoWaveForm() throws Exception
	{
		File text = mTemp.newFile("notes.txt");
		Files.writeString(text.toPath(), "not music");
		assertFalse(new WaveFormExtractor().extract(text, mRequestor));
		assertEquals(null, mWave);
	}
}
