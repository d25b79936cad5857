/*
 * Accepts a file dropped on the wave table, checks through QuickTime that it holds sound, and
 * passes it to the firework view as the music file. The drop handler looks for a Java file-list
 * flavor and takes only the first file. The file counts as music when its movie has exactly one
 * track whose media carries a sound sample description. On success the file goes to the view's
 * setMusicFile; otherwise an error dialog names the file.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundDescription;

import se.quamedex.pyromgr.client.firework.FireworkViewInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;

public class FireworkWaveTableQT extends FireworkWaveTable implements DropTargetListener
{
	@Override
	public void drop(DropTargetDropEvent dtde) {
		Transferable t = dtde.getTransferable();
		DataFlavor[] dfs = t.getTransferDataFlavors();
		if (dfs == null)
		{
			dtde.rejectDrop();
			return;
		}
		
		for (int i = 0; i < dfs.length; ++i)
		{
			if (dfs[i].isFlavorJavaFileListType())
			{
                File f = null;
                boolean isValid = false;
				try
				{
					// The drop is accepted before the data is fetched. From here on, every path
					// ends in dropComplete.
					dtde.acceptDrop(dtde.getDropAction());

                    List<File> files = (List<File>) t.getTransferData(dfs[i]);
                    if (files == null || files.isEmpty())
                    {
                        dtde.dropComplete(false);
                        return;
                    }

				    // Only the first of several dropped files is considered.
				    f = files.get(0);

                    //	Open the file for reading with default playback mode, and convert resulting OpenMovieFile to a Movie
                    Movie m = Movie.fromFile(OpenMovieFile.asRead(new QTFile(f)));
                    // A movie with zero tracks, or with more than one, is rejected. QuickTime
                    // indices start at 1, hence getTrack(1) and the 1-based sample loop.
                    Track track1 = m.getTrackCount() == 1 ? m.getTrack(1) : null;
                    Media media = track1 == null ? null : track1.getMedia();
                    if (media != null)
                    {
                        for (int cnt = 1; cnt <= media.getSampleDescriptionCount(); cnt++)
                        {
                            Object obj = media.getSampleDescription(cnt);
                            if (obj instanceof SoundDescription)
                            {
                                isValid = true;
                                break;
                            }
                        }
                    }
				}
                catch (StdQTException qe)
                {
                    // Errors with code -2048 are not printed, and any other is. Either way isValid
                    // stays false, so the error dialog follows.
                    if (qe.errorCode() != -2048)
                        qe.printStackTrace();
                }
				catch (Exception e)
				{
					e.printStackTrace(System.out);
				}
                if (!isValid)
                {
                    ResourceBundle rb = ResourceBundle.getBundle("ErrorStrings", Preferences.getUserLocale());
                    JOptionPane.showMessageDialog(this, se.quamedex.util.ui.StringBuilder.build(rb.getString("errorFileIsNotMusic"), f.getName()), rb.getString("errorInvalidFileTitle"), JOptionPane.ERROR_MESSAGE);
                }
                else if (f != null)
                    mFireworkView.setMusicFile(f);
                // Success is reported only when the file reached the view.
                dtde.dropComplete(isValid);
                return;
			}
		}
	}

    public FireworkWaveTableQT(FireworkViewInterface fi)
    {
        super(fi);
        // mDropTarget is already set here, because field initializers run after super(fi) returns
        // and before this body continues.
        setDropTarget(mDropTarget);
    }

    private DropTarget mDropTarget = new DropTarget(this, this);

    public void dragEnter(DropTargetDragEvent dtde)
    {
    }

    public void dragExit(DropTargetEvent dte)
    {
    }

    public void dragOver(DropTargetDragEvent dtde)
    {
    }

    public void dropActionChanged(DropTargetDragEvent dtde)
    {
    }
}
