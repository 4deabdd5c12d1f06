// SHELL: generated placeholder, to be replaced
package org.valletia.db.tables;

import java.util.*;
import java.io.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.*;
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

public class StatusCode {
    public static String getDescription(Device device, int code, BasicPrivateLabel bpl, String dftDesc) { return null; }
    public static String getIconSelector(Device device, int code, BasicPrivateLabel bpl) { return null; }
    public static String getIconName(Device device, int code, BasicPrivateLabel bpl) { return null; }
}
