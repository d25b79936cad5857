package se.quamedex.pyromgr.client.filemgr.ui;

/**
 * A file browser window, as handed out by the file manager.
 */
public interface FileBrowserInterface
{
}
