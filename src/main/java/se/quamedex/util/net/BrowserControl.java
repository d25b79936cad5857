package se.quamedex.util.net;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens web and mail addresses in the desktop's browser or mail program.
 */
public class BrowserControl
{
    /**
     * Opens a mailto: address in the mail program and any other address in the browser. Where
     * Java's desktop support lacks the action, the address is handed to xdg-open.
     */
    public static void displayURL(String url)
    {
        try
        {
            // A malformed address throws URISyntaxException here, which the catch below prints, so
            // nothing opens.
            URI uri = new URI(url);
            boolean mail = url.startsWith("mailto:");
            Desktop.Action action = mail ? Desktop.Action.MAIL : Desktop.Action.BROWSE;
            
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action))
            {
                if (mail)
                    Desktop.getDesktop().mail(uri);
                else
                    Desktop.getDesktop().browse(uri);
            }
            else
            {
                // This needs an xdg-open command on the PATH; without it start() throws and the
                // trace is printed.
                new ProcessBuilder("xdg-open", url).start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
