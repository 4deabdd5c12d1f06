// SHELL: generated placeholder, to be replaced
package org.valletia.db;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.tables.*;
import org.valletia.dbtools.*;
import org.valletia.dbtypes.*;
import org.valletia.rule.*;
import org.valletia.rule.event.*;
import org.valletia.rule.selector.*;
import org.valletia.rule.tables.*;
import org.valletia.util.*;
import org.valletia.rule.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.util.*;

public class StatusCodes {
    public static String GetHex(int code) { return null; }
    public static String GetName(int code, BasicPrivateLabel bpl) { return null; }
    public static String GetDescription(int code, BasicPrivateLabel bpl) { return null; }
    public static boolean IsValid(int code, BasicPrivateLabel bpl) { return false; }
    public static boolean IsDigitalInput(int code, boolean inclIgn) { return false; }
    public static int GetDigitalInputIndex(int code) { return 0; }
    public static boolean IsDigitalInputOn(int code, boolean inclIgn) { return false; }
    public static boolean IsDigitalInputOff(int code, boolean inclIgn) { return false; }
}
