package se.quamedex.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/** Class that compares the binary contents of given file arguments.
 * Returns an int indicating how the two files relate to each other.
 *
 */
public class FileComparator {

    /**
     * Files up to this size are compared in one buffer. Larger files are compared in chunks of
     * this size.
     */
    private static final int COMPARECHUNK = 4096;
    
    /**
     * Holds only static helpers, so the constructor is protected.
     */
    protected FileComparator() {
    }
    /** Compares the supplied sources and returns an int indicating the difference between
     * the two.  Will return 0 for the same file or equal contents, the difference in
     * length (limited to the int range) when the sizes differ, and otherwise the result
     * of comparing the first differing chunk of contents.
     * @param a the first file to compare
     * @param b the file to compare the first file to
     * @throws NullPointerException exception when one of the files is null
     * @throws FileNotFoundException exception when one of two equally sized files
     *         could not be opened.
     * @throws IOException exception when one of the files could not be read from.
     */
    public static int compare(File a, File b) 
        throws FileNotFoundException, IOException {
        // Equal or identical path names count as equal contents without opening either file.
        if (a.equals(b) || (a.compareTo(b) == 0)) {
            return 0;
        } else {
            long sizeA = a.length();
            long sizeB = b.length();
            long diff = 0;
            if (sizeA == sizeB) {
                ByteBuffer contentsA = null;
                ByteBuffer contentsB = null;
                ByteBuffer chunkA = null;
                ByteBuffer chunkB = null;
                FileInputStream fileInA = null;
                FileInputStream fileInB = null;
                fileInA = new FileInputStream(a);
                fileInB = new FileInputStream(b);
                FileChannel chanInA = fileInA.getChannel();
                FileChannel chanInB = fileInB.getChannel();
                int res = 0;
                // Both buffers are sized from sizeA, since the sizes match here. The read loops
                // repeat until the buffers are full, because one read may return fewer bytes.
                if (sizeA <= COMPARECHUNK) {
                    contentsA = ByteBuffer.allocate((int)sizeA);
                    contentsB = ByteBuffer.allocate((int)sizeB);
                    while (contentsA.position() < contentsA.limit()) {
                        chanInA.read(contentsA);
                    }
                    while (contentsB.position() < contentsB.limit()) {
                        chanInB.read(contentsB);
                    }
                    contentsA.flip();
                    contentsB.flip();
                    res = contentsA.compareTo(contentsB);
                } else {
                    // Check the differences on a 4k basis.
                    chunkA = ByteBuffer.allocate(COMPARECHUNK);
                    chunkB = ByteBuffer.allocate(COMPARECHUNK);
                    // Compare the partial chunk first.
                    int partial = (int)(sizeA % COMPARECHUNK);
                    if (partial > 0) {
                        chunkA.limit(partial);
                        chunkB.limit(partial);
                        do {
                            chanInA.read(chunkA);
                        } while (chunkA.position() < chunkA.limit());
                        do {
                            chanInB.read(chunkB);
                        } while (chunkB.position() < chunkB.limit());
                        chunkA.flip();
                        chunkB.flip();
                        res = chunkA.compareTo(chunkB);
                    }
                    long counter = partial;
                    // The loop stops at the first differing chunk. res then carries
                    // ByteBuffer.compareTo of that chunk, whose sign follows the first unequal
                    // byte.
                    while ((counter < sizeA) && (res == 0)) {
                        chunkA.clear();
                        chunkB.clear();
                        do {
                            chanInA.read(chunkA);
                        } while (chunkA.position() < chunkA.limit());
                        do {
                            chanInB.read(chunkB);
                        } while (chunkB.position() < chunkB.limit());
                        chunkA.flip();
                        chunkB.flip();
                        res = chunkA.compareTo(chunkB);
                        counter += COMPARECHUNK;
                    }
                }
                // Streams are closed only on the normal path. An IOException while reading leaves
                // them open.
                fileInA.close();
                fileInB.close();
                return res;
            } else if (sizeA > sizeB) {
                diff = sizeA - sizeB;
                // Large length differences are clamped so the long-to-int cast cannot wrap round
                // to a wrong sign.
                if (diff > Integer.MAX_VALUE) {
                    diff = Integer.MAX_VALUE;
                }
                return (int)diff;
            } else {
                // sizeB > sizeA
                diff = sizeA - sizeB;
                if (diff < Integer.MIN_VALUE) {
                    diff = Integer.MIN_VALUE;
                }
                return (int)diff;
            }
        }
    }
    
}
