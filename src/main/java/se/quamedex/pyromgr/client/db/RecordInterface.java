/*
 * Declares a record contract with an integer key, a deleted flag, and saving into a given
 * directory.
 */
package se.quamedex.pyromgr.client.db;

import java.io.File;

public interface RecordInterface {

    public int getKey();

    public void setKey(int key);

    public boolean isDeleted();

    public void setDeleted(boolean deleted);

    public void saveTo(File dir);
}
