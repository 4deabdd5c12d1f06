package org.valletia.dbtypes;

/**
*** An OBD fault packed into a long.<br>
*** J1708 layout: bits 56..59 fault type (1 = J1708), bit 48 active, bits 40..47 occurrence count,
*** bits 32..39 MID (the reporting system), bit 31 set for a SID (clear for a PID),
*** bits 16..30 PID/SID, bits 0..7 FMI.
**/
public class DTOBDFault
{

    // ------------------------------------------------------------------------

    private static final long TYPE_J1708        = 1L;

    private static final int  SHIFT_TYPE        = 56;
    private static final int  SHIFT_ACTIVE      = 48;
    private static final int  SHIFT_COUNT       = 40;
    private static final int  SHIFT_SYSTEM      = 32;
    private static final int  SHIFT_SID         = 31;
    private static final int  SHIFT_PIDSID      = 16;

    private static final long MASK_TYPE         = 0xFL;
    private static final long MASK_COUNT        = 0xFFL;
    private static final long MASK_SYSTEM       = 0xFFL;
    private static final long MASK_PIDSID       = 0x7FFFL;
    private static final long MASK_FMI          = 0xFFL;

    // ------------------------------------------------------------------------

    /**
    *** Encodes a J1708 fault
    *** @param mid     The MID (reporting system, 0..255)
    *** @param isSid   True for a SID, false for a PID
    *** @param pidSid  The PID or SID
    *** @param fmi     The failure mode identifier
    *** @param count   The occurrence count
    *** @param active  True if the fault is active
    *** @return The encoded fault
    **/
    public static long EncodeFault_J1708(int mid, boolean isSid, int pidSid, int fmi, int count, boolean active)
    {
        long f = (TYPE_J1708 << SHIFT_TYPE);
        if (active) { f |= (1L << SHIFT_ACTIVE); }
        f |= ((long)count  & MASK_COUNT ) << SHIFT_COUNT;
        f |= ((long)mid    & MASK_SYSTEM) << SHIFT_SYSTEM;
        if (isSid)  { f |= (1L << SHIFT_SID); }
        f |= ((long)pidSid & MASK_PIDSID) << SHIFT_PIDSID;
        f |= ((long)fmi    & MASK_FMI   );
        return f;
    }

    private static boolean _isJ1708(long fault)
    {
        return (((fault >> SHIFT_TYPE) & MASK_TYPE) == TYPE_J1708);
    }

    /**
    *** Returns true if the fault is a J1708 PID fault
    **/
    public static boolean IsJ1708_PID(long fault)
    {
        return _isJ1708(fault) && ((fault & (1L << SHIFT_SID)) == 0L);
    }

    /**
    *** Returns true if the fault is a J1708 SID fault
    **/
    public static boolean IsJ1708_SID(long fault)
    {
        return _isJ1708(fault) && ((fault & (1L << SHIFT_SID)) != 0L);
    }

    /**
    *** Returns the reporting system (J1708 MID)
    **/
    public static int DecodeSystem(long fault)
    {
        return (int)((fault >> SHIFT_SYSTEM) & MASK_SYSTEM);
    }

    /**
    *** Returns the PID or SID
    **/
    public static int DecodePidSid(long fault)
    {
        return (int)((fault >> SHIFT_PIDSID) & MASK_PIDSID);
    }

    /**
    *** Returns the failure mode identifier
    **/
    public static int DecodeFMI(long fault)
    {
        return (int)(fault & MASK_FMI);
    }

}
