package org.valletia.db;

import org.valletia.db.tables.EventData;

/**
*** Fuel-level change detection, installed by the host with <code>Device.setFuelManager</code>;
*** <code>Device.insertEventData</code> hands each new event to it.
**/

public interface FuelManager
{

    /* kind of fuel-level change an event shows */
    public static enum LevelChangeType {
        UNKNOWN,    // not determinable (no event/device, ignored level, DB error)
        NONE,       // no significant change
        INCREASE,   // refill
        DECREASE;   // drop (theft)
    }

    /**
    *** Checks the event's fuel level against the device's last fuel level, and registers a
    *** significant change.
    *** @param ev  The new event
    *** @return The kind of change detected
    **/
    public FuelManager.LevelChangeType insertFuelLevelChange(EventData ev);

}
