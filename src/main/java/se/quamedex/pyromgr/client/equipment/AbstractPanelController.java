package se.quamedex.pyromgr.client.equipment;

import gnu.io.CommPortIdentifier;

import java.util.Enumeration;
import java.util.List;

/**
 * Abstract Base Class for remote controlled firing panels.
 * 
 */
public abstract class AbstractPanelController implements PanelControllerInterface {
    private FiringPanelType mType;
    
    public AbstractPanelController(FiringPanelType type) {
        mType = type;
    }

    /**
     * Returns all available serial ports on the system.
     * @return all available serial ports on the system.
     */
    public static List getAvailableSerialPorts() {
        // RXTX may return null here; the loop guard handles that, giving an empty list. Only
        // serial ports not currently owned by another application are collected, so a port already
        // opened elsewhere will not be offered.
        Enumeration ports = CommPortIdentifier.getPortIdentifiers();
        java.util.List list = new java.util.LinkedList();
        while(ports != null && ports.hasMoreElements()) {
            CommPortIdentifier portId = (CommPortIdentifier)ports.nextElement();
            if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL && !portId.isCurrentlyOwned()) {
                list.add(portId);
            }
        }
        return list;
    }    
}
