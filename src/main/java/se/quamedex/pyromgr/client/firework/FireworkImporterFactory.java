package se.quamedex.pyromgr.client.firework;

import java.io.File;

/**
 * Picks the firework importer for a file by its extension.
 */
public class FireworkImporterFactory
{
	/**
	 * @return an importer for a .dps file, or null if no importer reads this kind of file
	 */
	public static FireworkImporter getImporterForFile(File f)
	{
		// The extension check ignores case, so FILE.DPS matches as well as file.dps.
		if (f.getName().toLowerCase().endsWith(".dps"))
			return new FireworkImporterDPS(f);
		return null;
	}
}
