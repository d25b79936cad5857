/*
 * Lazily creates one shared factory that turns a firing panel type into a controller by its UID,
 * so callers must handle a null result.
 */
package se.quamedex.pyromgr.client.equipment;

public class PanelControllerFactory
{
    private static PanelControllerFactory sInstance = null;

    private PanelControllerFactory()
    {

    }

    public static PanelControllerFactory getInstance()
    {
        if(sInstance == null)
        {
            sInstance = new PanelControllerFactory();
        }
        return sInstance;
    }

    public PanelControllerInterface getController(FiringPanelType firingpaneltype)
    {
        if(firingpaneltype.getUID() == 1)
        {
            return new PanelControllerDPS1(firingpaneltype);
        }
        if(firingpaneltype.getUID() == 2)
        {
            return new PanelControllerDPS2(firingpaneltype);
        } else
        {
            // Any UID other than 1 or 2, such as 3, ends here with no controller.
            return null;
        }
    }
}
