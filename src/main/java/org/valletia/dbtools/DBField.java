// SHELL: generated placeholder, to be replaced
package org.valletia.dbtools;

import java.util.*;
import java.io.*;
import java.sql.*;
import java.lang.reflect.*;
import org.valletia.*;
import org.valletia.db.*;
import org.valletia.db.tables.*;
import org.valletia.dbtypes.*;
import org.valletia.rule.*;
import org.valletia.rule.event.*;
import org.valletia.rule.selector.*;
import org.valletia.rule.tables.*;
import org.valletia.util.*;
import org.valletia.rule.*;
import org.valletia.rule.tables.*;
import org.valletia.rule.util.*;

public class DBField {
    public static final String TYPE_UINT32 = null;
    public static final String TYPE_DOUBLE = null;
    public static final String TYPE_BOOLEAN = null;
    public static final String TYPE_TEXT = null;
    public static String TYPE_STRING(int size) { return null; }
    public static String TYPE_RULE_ID() { return null; }
    public static String TYPE_EMAIL_LIST() { return null; }
    public static String TYPE_ADDRESS() { return null; }
    public static String TYPE_CORR_ID() { return null; }
    public DBField(String name, Class<?> javaClass, String dbType, String title, String attributes) { }
    public DBFactory<?> getFactory() { return null; }
    public boolean isPrimaryKey() { return false; }
    public Object parseStringValue(String val) { return null; }
    public Object getDefaultValue() { return null; }
}
