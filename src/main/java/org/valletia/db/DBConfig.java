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

public class DBConfig {
    public static void cmdLineInit(String[] argv, boolean interactive) { }
    public static File get_GTS_HOME() { return null; }
    public static String AUTHKEY_DCS_CONF(String ruleArg) { return null; }
}
