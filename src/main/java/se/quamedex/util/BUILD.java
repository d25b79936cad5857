package se.quamedex.util;

/**
 * Class representing one build of the application.
 *
 */
public class BUILD {


    /**
     * Date and time of build.
     */
    public static final String DATETIME="Tue Jan 31 20:58:33 CET 2006";
    /**
     * Date of build.
     */
    public static final String DATE="31 Jan 2006";
    /**
     * Time of build.
     */
    public static final String TIME="20:58:33";
    /**
     * Major version number ([MAJOR].MINOR.REVISION)
     */
    public static final int MAJOR=1;
    /**
     * Minor version number (MAJOR.[MINOR].REVISION)
     */
    public static final int MINOR=1;
    /**
     * Revision number (MAJOR.MINOR.[REVISION]).
     */
    public static final int REVISION=1;
    /**
     * Build number.
     */
    public static final int BUILDNUM=2;

}
