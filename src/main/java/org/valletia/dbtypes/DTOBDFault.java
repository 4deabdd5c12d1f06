// SHELL: generated placeholder, to be replaced
package org.valletia.dbtypes;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.*;
import org.valletia.db.tables.*;
import org.valletia.dbtools.*;
import org.valletia.rule.*;
import org.valletia.rule.event.*;
import org.valletia.rule.selector.*;
import org.valletia.rule.tables.*;
import org.valletia.util.*;
import org.valletia.rule.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.util.*;

public class DTOBDFault {
    public static long EncodeFault_J1708(int mid, boolean isSid, int pidSid, int fmi, int count, boolean active) { return 0; }
    public static boolean IsJ1708_PID(long fault) { return false; }
    public static boolean IsJ1708_SID(long fault) { return false; }
    public static int DecodeSystem(long fault) { return 0; }
    public static int DecodePidSid(long fault) { return 0; }
    public static int DecodeFMI(long fault) { return 0; }
}
