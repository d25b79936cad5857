package se.quamedex.pyromgr.client.firework;

public interface FireworkDownloadListener
{
	public void fireworkDownloaded(Object sender, FireworkInterface firework, int toDown);
}
