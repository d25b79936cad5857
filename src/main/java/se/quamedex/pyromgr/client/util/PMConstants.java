package se.quamedex.pyromgr.client.util;

/**
 *
 * <p>This interface encapsulates constants used by different parts of
 * the client UI. </p>
 *
 */
public interface PMConstants {
  // Border space
  int VERTBORDERSPACE = 6;
  /**
   * Each gap is in pixels; all four are the same so borders and spacing line up.
   */
  int VERTSPACE = 6;
  int HORZBORDERSPACE = 6;
  int HORZSPACE = 6;
}
