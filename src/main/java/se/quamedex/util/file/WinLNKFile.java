/*
 * Reads a file as a Windows shell link (.lnk) and turns the path strings stored inside it into a
 * File, or returns null when the bytes do not fit the expected layout. getRealFile loads the whole
 * file into a little-endian buffer and checks a header size and a 16-byte identifier. It then
 * reads a flags word to step over an optional ID list and find the link block. From that block it
 * decodes up to four ISO-8859-1 strings, at offsets counted from the block start, and joins them
 * into a File. isValidLink only tests whether getRealFile produced a result.
 */
package se.quamedex.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

/** Returns a File associated with the value in the *.lnk file.
 *
 */
public class WinLNKFile extends File {

    /**
     * Bits tested against the flags word read at offset 0x14 of the header.
     */
    private static final int HASSIDLIST = 0x00000001;
    private static final int ISFILE     = 0x00000002;
    private static final int HASDESC    = 0x00000004;
    private static final int HASRPATH   = 0x00000008;
    /**
     * Bits tested against the second flags word at offset 0x08 inside the link block; they reuse
     * the values of the first set but apply to a different word.
     */
    private static final int ISLOCAL    = 0x00000001;
    private static final int ISREMOTE   = 0x00000002;
    
    /**
     * Compared byte for byte with file offsets 0x04 to 0x13; the first mismatch rejects the file.
     */
    private static final byte[] guid =  {0x01, 0x14, 0x02, 0x00,
                                         0x00, 0x00, 0x00, 0x00,
                                         (byte)0xC0, 0x00, 0x00, 0x00,
                                         0x00, 0x00, 0x00, 0x46};
    
    /**
     * Hex digit lookup, used only to print the identifier bytes when they do not match.
     */
    private static final String[] HEX = 
        { "0", "1", "2", "3",
          "4", "5", "6", "7",
          "8", "9", "A", "B",
          "C", "D", "E", "F" };
    
    protected WinLNKFile(URI inURI) {
        super(inURI);
    }

    /**
     * Returns null for a file outside 0x44 bytes to 10 KiB, for a wrong header size or identifier,
     * when the link block flag is clear, and after a caught IO error, which is printed. The
     * finally block closes the channel on every path, early returns included.
     */
    public static File getRealFile(File source) {
        ByteBuffer sourceBuffer;
        FileChannel inChannel = null;
        try {
            inChannel = new FileInputStream(source).getChannel();
            long sourceSize = inChannel.size();
            // This is just a rule of thumb, really.  Set this to 10k to be on the
            // safe side.
            if ((sourceSize > (10 * 1024)) || (sourceSize < 0x44)) {
                // Too large or too small to be a shell link.
                inChannel.close();
                return null;
            }
            // The size check above keeps the length within int range, so the cast is exact. A
            // single read call fills the buffer.
            sourceBuffer = ByteBuffer.allocateDirect((int)sourceSize);
            inChannel.read(sourceBuffer);
            sourceBuffer.flip();
            
            // Byte order is set after flip; every getInt and getShort below uses an absolute
            // index, so the buffer position does not affect them.
            sourceBuffer.order(ByteOrder.LITTLE_ENDIAN);
            
            int headerSize = sourceBuffer.getInt(0x00);
            
            // 0x4c is also where the optional ID list starts, as set in offset below.
            if (headerSize != 0x4c) {
                inChannel.close();
                return null;
            }
            
            // Check the guid to see if things match up.
            for (int i=0x04; i < (0x04 + 0x10); i++) {
                if (sourceBuffer.get(i) != guid[i-0x04]) {
                    // Not a link.  Bail.
                    System.err.print("Unknown shell link GUID found: ");
                    for (int j=0x04; j < (0x04 + 0x10); j++) {
                        // Bytes are signed, so -1 becomes 255, which prints as HEX[15] + HEX[15],
                        // "FF".
                        short hex = sourceBuffer.get(j);
                        if (hex < 0) {
                            hex += 256;
                        }
                        System.err.print(HEX[hex/16] + HEX[hex%16]);
                        if (j > 0x04) {
                            if ((j % 4) == 0) {
                                System.err.print(" ");
                            }
                        }
                        System.err.println();
                    }
                    inChannel.close();
                    return null;
                }
            }
            // Probably ok.  
            int linkFlags       = sourceBuffer.getInt(0x14);
            boolean hasIDList   = (linkFlags & HASSIDLIST) != 0;
            boolean isFile      = (linkFlags & ISFILE)     != 0;
            boolean hasDesc     = (linkFlags & HASDESC)    != 0;
            boolean hasRPath    = (linkFlags & HASRPATH)   != 0;
            //
            // Offset counting
            //
            int offset          = 0x4c;
            
            // Stepping over the optional IDList.
            if (hasIDList) {
                // A two-byte length is followed by the list itself. For example, a length of 20 at
                // 0x4c moves offset to 0x4c + 2 + 20 = 0x62.
                int idListLength = sourceBuffer.getShort(offset);
                offset += (Short.SIZE / 8) + idListLength;
            }

            // Without a link block there is no path to resolve.
            if (!isFile) {
                return null;
            }

            // Find the beginning of the link block
            int linkSize = sourceBuffer.getInt(offset);
            // These flags tell whether a local or a network path is present.
            int linkFlags2 = sourceBuffer.getInt(offset + 0x08);
            boolean isLocal = (linkFlags2 & ISLOCAL) != 0;
            boolean isRemote = (linkFlags2 & ISREMOTE) != 0;
            // These offsets are relative to the start of the link block, not to the file, so each
            // is added to offset before use.
            int locBasePathOfs = sourceBuffer.getInt(offset + 0x0c);
            int commonNetReltvLinkOfs = sourceBuffer.getInt(offset + 0x10);
            int netNameOfs = sourceBuffer.getInt(offset + 0x14);
            int deviceNameOfs = sourceBuffer.getInt(offset + 0x18);
            String driveType = "";
            String turl = "";
            String path = "";
            String network = "";
            Charset localCharset = null;
            try {
                // Each string is decoded as ISO-8859-1, so every byte maps to exactly one char.
                localCharset = Charset.forName("ISO-8859-1");
            } catch (Exception wtf) {
                throw new RuntimeException(wtf);
            }
            if (isLocal) {
                int toffset = 0;
                // tmp32 is the absolute start of a sub-structure. Its first int is that
                // structure's size, and the int at +0x0c is where the text starts within it.
                int tmp32 = offset + locBasePathOfs;
                int size = sourceBuffer.getInt(tmp32);
                int ofs = sourceBuffer.getInt(tmp32 + 0x0c);
                toffset = tmp32 + ofs;
                // This works out to the sub-size minus the text offset minus one trailing byte.
                // For example, size 40 and ofs 16 give 23 chars.
                size = size - toffset + tmp32 - 1;
                if (size > 0) {
                    int limit = sourceBuffer.limit();
                    // Narrowing position and limit makes decode read just this slice. Restoring
                    // them afterwards lets later slices set a limit past this one.
                    sourceBuffer.position(toffset);
                    sourceBuffer.limit(sourceBuffer.position() + size);
                    CharBuffer tst = localCharset.decode(sourceBuffer);
                    turl = tst.toString();
                    // Set back for the chars
                    sourceBuffer.position(0);
                    sourceBuffer.limit(limit);
                }
                toffset = offset + commonNetReltvLinkOfs;
                // The length is the gap between the two block offsets, minus one trailing byte.
                size = deviceNameOfs - commonNetReltvLinkOfs - 1;
                if (size > 0) {
                    int limit = sourceBuffer.limit();
                    sourceBuffer.position(toffset);
                    sourceBuffer.limit(sourceBuffer.position() + size);
                    CharBuffer tst = localCharset.decode(sourceBuffer);
                    driveType = tst.toString();
                    // Set back for the chars
                    sourceBuffer.position(0);
                    sourceBuffer.limit(limit);
                }
            }
            
            if (isRemote) {
                int toffset = 0;
                int tmp32 = offset + netNameOfs;
                int size = sourceBuffer.getInt(tmp32);
                // Same layout as the local case, except the text offset is read at +0x08.
                toffset = tmp32 + sourceBuffer.getInt(tmp32 + 0x08);
                size = size - toffset + tmp32 - 1;
                if (size > 0) {
                    int limit = sourceBuffer.limit();
                    sourceBuffer.position(toffset);
                    sourceBuffer.limit(sourceBuffer.position() + size);
                    CharBuffer tst = localCharset.decode(sourceBuffer);
                    network = tst.toString();
                    // Set back for the chars
                    sourceBuffer.position(0);
                    sourceBuffer.limit(limit);
                }
            }
            
            // The path runs from deviceNameOfs to the end of the link block, minus one trailing
            // byte.
            int size = linkSize - deviceNameOfs-1;
            if (size > 0) {
                int limit = sourceBuffer.limit();
                sourceBuffer.position(offset + deviceNameOfs);
                sourceBuffer.limit(sourceBuffer.position() + size);
                CharBuffer tst = localCharset.decode(sourceBuffer);
                path = tst.toString();
                // Set back for the chars
                sourceBuffer.position(0);
                sourceBuffer.limit(limit);
            }
            
            // Step past the link block.
            offset += linkSize;
            
            // Figure out what to do.
            if (isLocal) {
                // driveType becomes the parent and path the child. An empty path yields driveType
                // alone.
                if (path.length() > 0) {
                    return new File(driveType, path);
                } else {
                    return new File(driveType);
                }
            } else if (isRemote) {
                // The network string and driveType are joined with the platform separator before
                // path is added.
                network += File.separator + driveType;
                if (path.length() > 0) {
                    return new File(network, path);
                } else {
                    return new File(network);
                }
            }
        } catch (FileNotFoundException fnfe) {
            System.err.println("WinLNKFile FNF Exception : " +
                fnfe.getMessage());
            fnfe.printStackTrace(System.err);
        } catch (IOException ioe) {
            System.err.println("WinLNKFile IO Exception : " + 
                ioe.getMessage());
            ioe.printStackTrace(System.err);
        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached when neither the local nor the remote flag is set, or after a caught IO error.
        return null;
    }
    
    /**
     * Locks on the class. The result only says the bytes parsed into a File, not that the target
     * exists.
     */
    public synchronized static boolean isValidLink(File file) {
        File shortcut = getRealFile(file);
        return shortcut != null;
    }
}
