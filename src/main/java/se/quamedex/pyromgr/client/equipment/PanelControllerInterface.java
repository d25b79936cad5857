/*
 * Panel controller contract: a flag for firework download support, plus the download call.
 */
package se.quamedex.pyromgr.client.equipment;

import se.quamedex.pyromgr.client.firework.FireworkInterface;

public interface PanelControllerInterface
{

    public abstract boolean supportsFireworkDownloading();
    public abstract void downloadFirework(FireworkInterface fireworkinterface);
}
