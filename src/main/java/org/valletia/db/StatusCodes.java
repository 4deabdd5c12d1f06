package org.valletia.db;

import java.util.HashMap;
import java.util.Map;

/**
*** The event status codes known to the rules engine: hex form, name, description, validity,
*** and the digital-input codes.<br>
*** Digital input #n (n = 0..15) reports 0xF420+n when it turns on and 0xF440+n when it turns off;
*** the ignition reports 0xF401 (on) and 0xF403 (off).  Codes 0xFF00..0xFF0F are the events a rule
*** adds itself (canned action "addEvent:n").
**/
public class StatusCodes
{

    // ------------------------------------------------------------------------

    public static final int STATUS_NONE             = 0x0000;
    public static final int STATUS_LOCATION         = 0xF020;
    public static final int STATUS_MOTION_START     = 0xF111;
    public static final int STATUS_MOTION_IN_MOTION = 0xF112;
    public static final int STATUS_MOTION_STOP      = 0xF113;
    public static final int STATUS_GEOFENCE_ARRIVE  = 0xF210;
    public static final int STATUS_GEOFENCE_DEPART  = 0xF230;
    public static final int STATUS_IGNITION_ON      = 0xF401;
    public static final int STATUS_IGNITION_OFF     = 0xF403;
    public static final int STATUS_INPUT_ON_00      = 0xF420;   // ... 0xF42F
    public static final int STATUS_INPUT_OFF_00     = 0xF440;   // ... 0xF44F
    public static final int STATUS_OBD_FAULT        = 0xF911;
    public static final int STATUS_FUEL_REFILL      = 0xF951;
    public static final int STATUS_FUEL_THEFT       = 0xF952;
    public static final int STATUS_RULE_EVENT_00    = 0xFF00;   // ... 0xFF0F

    private static final int INPUT_COUNT            = 16;

    /* code ==> { name, description } */
    private static Map<Integer,String[]> CodeMap = new HashMap<Integer,String[]>();
    private static void _add(int code, String name, String desc)
    {
        CodeMap.put(Integer.valueOf(code), new String[] { name, desc });
    }
    static {
        _add(STATUS_LOCATION        , "Location"    , "Location report");
        _add(STATUS_MOTION_START    , "Start"       , "Motion started");
        _add(STATUS_MOTION_IN_MOTION, "Moving"      , "In motion");
        _add(STATUS_MOTION_STOP     , "Stop"        , "Motion stopped");
        _add(STATUS_GEOFENCE_ARRIVE , "Arrive"      , "Arrived at geozone");
        _add(STATUS_GEOFENCE_DEPART , "Depart"      , "Departed from geozone");
        _add(STATUS_IGNITION_ON     , "IgnOn"       , "Ignition on");
        _add(STATUS_IGNITION_OFF    , "IgnOff"      , "Ignition off");
        for (int n = 0; n < INPUT_COUNT; n++) {
            _add(STATUS_INPUT_ON_00  + n, "InputOn_"  + n, "Digital input #" + n + " on");
            _add(STATUS_INPUT_OFF_00 + n, "InputOff_" + n, "Digital input #" + n + " off");
            _add(STATUS_RULE_EVENT_00 + n, "Rule_" + n , "Rule event #" + n);
        }
        _add(STATUS_OBD_FAULT       , "OBDFault"    , "OBD fault reported");
        _add(STATUS_FUEL_REFILL     , "FuelRefill"  , "Fuel refill");
        _add(STATUS_FUEL_THEFT      , "FuelTheft"   , "Fuel theft");
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the code as "0x" and 4 upper-case hex digits (e.g. "0xF020")
    **/
    public static String GetHex(int code)
    {
        return "0x" + String.format("%04X", code);
    }

    /**
    *** Returns the short name of the code, or its hex form when the code is unknown
    *** @param code  The status code
    *** @param bpl   The private label (unused: the names do not depend on the label)
    **/
    public static String GetName(int code, BasicPrivateLabel bpl)
    {
        String nd[] = CodeMap.get(Integer.valueOf(code));
        return (nd != null)? nd[0] : GetHex(code);
    }

    /**
    *** Returns the description of the code, or its hex form when the code is unknown
    *** @param code  The status code
    *** @param bpl   The private label (unused: the descriptions do not depend on the label)
    **/
    public static String GetDescription(int code, BasicPrivateLabel bpl)
    {
        String nd[] = CodeMap.get(Integer.valueOf(code));
        return (nd != null)? nd[1] : GetHex(code);
    }

    /**
    *** Returns true if the code is one of the known status codes
    **/
    public static boolean IsValid(int code, BasicPrivateLabel bpl)
    {
        return CodeMap.containsKey(Integer.valueOf(code));
    }

    // ------------------------------------------------------------------------

    private static boolean _isInputOn(int code)
    {
        return (code >= STATUS_INPUT_ON_00) && (code < STATUS_INPUT_ON_00 + INPUT_COUNT);
    }

    private static boolean _isInputOff(int code)
    {
        return (code >= STATUS_INPUT_OFF_00) && (code < STATUS_INPUT_OFF_00 + INPUT_COUNT);
    }

    /**
    *** Returns true if the code reports a digital input change (and, if inclIgn, an ignition change)
    **/
    public static boolean IsDigitalInput(int code, boolean inclIgn)
    {
        return IsDigitalInputOn(code, inclIgn) || IsDigitalInputOff(code, inclIgn);
    }

    /**
    *** Returns the index (0..15) of the digital input the code reports, or -1
    **/
    public static int GetDigitalInputIndex(int code)
    {
        if (_isInputOn(code)) {
            return code - STATUS_INPUT_ON_00;
        } else
        if (_isInputOff(code)) {
            return code - STATUS_INPUT_OFF_00;
        } else {
            return -1;
        }
    }

    /**
    *** Returns true if the code reports a digital input turning on (and, if inclIgn, ignition on)
    **/
    public static boolean IsDigitalInputOn(int code, boolean inclIgn)
    {
        return _isInputOn(code) || (inclIgn && (code == STATUS_IGNITION_ON));
    }

    /**
    *** Returns true if the code reports a digital input turning off (and, if inclIgn, ignition off)
    **/
    public static boolean IsDigitalInputOff(int code, boolean inclIgn)
    {
        return _isInputOff(code) || (inclIgn && (code == STATUS_IGNITION_OFF));
    }

}
