package se.quamedex.pyromgr.client;

import static org.junit.Assert.assertTrue;
import static se.quamedex.pyromgr.client.StandIn.*;

import java.nio.file.Files;

import org.junit.Test;

import se.quamedex.pyromgr.client.ui.StringConstants;
import standin.update.UpdateSite;

/**
 * Automatic update check: the program's start in a child JVM with the update-site stand-in as its
 * HTTP proxy (the check is on in new preferences). A release later than the build brings up the update
 * dialog, whose No goes on to the login dialog; an earlier release goes straight to the login dialog.
 */
public class UpdateCheckTest {
    @Test
    public void laterReleaseShowsUpdateDialogAndNoGoesOnToLoginEarlierDoesNot() throws Exception {
        // Each run gets a new temp home folder, so the program starts with new preferences, where
        // the update check is on.
        String output = runChild(Later.class, Files.createTempDirectory("home").toFile());
        // The child's whole output is the failure message, so a failed check shows what the child
        // printed.
        assertTrue(output, output.contains("-> TIME 2030-01-01 12:00:00"));
        assertTrue(output, output.contains("UPDATE No, then login dialog; update dialog showing=false"));
        output = runChild(Earlier.class, Files.createTempDirectory("home").toFile());
        assertTrue(output, output.contains("-> TIME 2004-01-01 00:00:00"));
        assertTrue(output, output.contains("UPDATE login dialog; update dialog showing=false"));
    }

    public static class Later {
        public static void main(String[] args) throws Exception { start("2030-01-01 12:00:00", true); }
    }

    public static class Earlier {
        public static void main(String[] args) throws Exception { start("2004-01-01 00:00:00", false); }
    }

    /** Runs in the child JVM: the stand-in as the program's proxy, then the program, whose dialogs it answers. */
    static void start(String release, boolean later) throws Exception {
        UpdateSite site = new UpdateSite(0, release);
        site.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(site.port()));
        startProgram(main -> {
            // Only a later release brings up the update dialog; answering No lets the start go on
            // to the login dialog.
            if (later) click(waitedIn(main, UpdateDialog.class), StringConstants.NO);
            loginDialog(main);
            // This line is what the parent test looks for. A null window means no update dialog is
            // left showing.
            System.out.println("UPDATE " + (later ? "No, then " : "") + "login dialog; update dialog showing=" + (edt(() -> window(UpdateDialog.class)) != null));
        });
    }
}
