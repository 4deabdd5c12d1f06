package org.valletia.dbtools;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.valletia.util.StringTools;

/**
*** A table column: its name, the Java type its values have in a record, its SQL type, a title
*** and attributes.<br>
*** Attributes are space separated 'key=value' pairs:
***   'key=true' (part of the primary key), 'altkey=true' (part of the alternate index
***   "altIndex"; 'altkey=NAME' names another index), 'edit=2' (editable in DBEdit),
***   'dftval=VALUE' (default value), and others kept for display ('format=', 'editor=',
***   'utf8=', 'units=', 'mask=').
**/

public class DBField
{

    // ------------------------------------------------------------------------

    /* SQL types (the schema uses the MariaDB forms: 'UINT32' is 'INT UNSIGNED') */
    public static final String TYPE_UINT32          = "UINT32";
    public static final String TYPE_DOUBLE          = "DOUBLE";
    public static final String TYPE_BOOLEAN         = "BOOLEAN";
    public static final String TYPE_TEXT            = "TEXT";

    public static String TYPE_STRING(int size)      { return "VARCHAR(" + size + ")"; }
    public static String TYPE_RULE_ID()             { return TYPE_STRING(32); }
    public static String TYPE_CORR_ID()             { return TYPE_STRING(32); }
    public static String TYPE_EMAIL_LIST()          { return TYPE_STRING(128); }
    public static String TYPE_ADDRESS()             { return TYPE_STRING(90); }

    /* name of the alternate index of fields declared 'altkey=true' */
    public static final String DEFAULT_ALT_INDEX    = "altIndex";

    // ------------------------------------------------------------------------

    private String              name        = null;
    private Class<?>            javaClass   = null;
    private String              dbType      = null;
    private String              title       = null;
    private Map<String,String>  attributes  = new HashMap<String,String>();
    private Object              dftValue    = null;
    private DBFactory<?>        factory     = null;

    /**
    *** Constructor
    *** @param name       The column name
    *** @param javaClass  The Java type of the values (a primitive type stands for its wrapper)
    *** @param dbType     The SQL type
    *** @param title      The title shown to users
    *** @param attributes Space separated 'key=value' attributes
    **/
    public DBField(String name, Class<?> javaClass, String dbType, String title, String attributes)
    {
        this.name      = name;
        this.javaClass = DBField.wrapperClass(javaClass);
        this.dbType    = dbType;
        this.title     = (title != null)? title : name;
        for (String a : StringTools.trim(attributes).split("\\s+")) {
            if (a.equals("")) { continue; }
            int eq = a.indexOf('=');
            if (eq >= 0) {
                this.attributes.put(a.substring(0,eq), a.substring(eq+1));
            } else {
                this.attributes.put(a, "true");
            }
        }
        String dft = this.attributes.get("dftval");
        this.dftValue = (dft != null)? this.parseStringValue(dft) : null;
        if (this.dftValue == null) {
            this.dftValue = DBField.typeDefault(this.javaClass);
        }
    }

    /* primitive type to its wrapper */
    private static Class<?> wrapperClass(Class<?> c)
    {
        if (c == Integer.TYPE) { return Integer.class; }
        if (c == Long.TYPE   ) { return Long.class;    }
        if (c == Double.TYPE ) { return Double.class;  }
        if (c == Boolean.TYPE) { return Boolean.class; }
        return c;
    }

    /* the value a field of this type holds when nothing was set */
    private static Object typeDefault(Class<?> c)
    {
        if (c == String.class ) { return "";                 }
        if (c == Integer.class) { return Integer.valueOf(0); }
        if (c == Long.class   ) { return Long.valueOf(0L);   }
        if (c == Double.class ) { return Double.valueOf(0.0);}
        if (c == Boolean.class) { return Boolean.FALSE;      }
        return null;
    }

    // ------------------------------------------------------------------------

    public String getName()
    {
        return this.name;
    }

    public Class<?> getJavaClass()
    {
        return this.javaClass;
    }

    public String getTitle()
    {
        return this.title;
    }

    /* factory that owns this field (set when the factory is created) */
    protected void setFactory(DBFactory<?> factory)
    {
        this.factory = factory;
    }

    /**
    *** Returns the table factory this field belongs to (null before the factory is created)
    **/
    public DBFactory<?> getFactory()
    {
        return this.factory;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns true if this field is part of the primary key ('key=true')
    **/
    public boolean isPrimaryKey()
    {
        return StringTools.parseBoolean(this.attributes.get("key"), false);
    }

    /**
    *** Returns true if this field is part of the named alternate index ('altkey=true' is part of
    *** "altIndex", 'altkey=NAME' of NAME)
    **/
    public boolean isAltKey(String indexName)
    {
        String ak = this.attributes.get("altkey");
        if (StringTools.isBlank(ak) || ak.equalsIgnoreCase("false")) {
            return false;
        } else
        if (ak.equalsIgnoreCase("true")) {
            return DEFAULT_ALT_INDEX.equals(indexName);
        } else {
            return ak.equals(indexName);
        }
    }

    /**
    *** Returns true if DBEdit lets the user change this field ('edit=2')
    **/
    public boolean isEditable()
    {
        return StringTools.parseInt(this.attributes.get("edit"), 0) >= 2;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns the value of this field in a new record ('dftval=', or the factory default, or
    *** 0/""/false by type)
    **/
    public Object getDefaultValue()
    {
        return this.dftValue;
    }

    /* set by DBFactory.setFieldDefaultValue */
    protected void setDefaultValue(Object val)
    {
        Object v = this.convertValue(val);
        this.dftValue = (v != null)? v : DBField.typeDefault(this.javaClass);
    }

    /**
    *** Parses a text value into this field's Java type
    *** @param val  The text
    *** @return The value, or null if the text is not valid for this field's type
    **/
    public Object parseStringValue(String val)
    {
        if (val == null) {
            return null;
        } else
        if (this.javaClass == String.class) {
            return val;
        }
        String v = val.trim();
        try {
            if (this.javaClass == Integer.class) {
                return Integer.valueOf((int)DBField.parseLongValue(v));
            } else
            if (this.javaClass == Long.class) {
                return Long.valueOf(DBField.parseLongValue(v));
            } else
            if (this.javaClass == Double.class) {
                return Double.valueOf(v);
            } else
            if (this.javaClass == Boolean.class) {
                if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1")) {
                    return Boolean.TRUE;
                } else
                if (v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equals("0")) {
                    return Boolean.FALSE;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /* decimal, or hex with a "0x" prefix */
    private static long parseLongValue(String v)
        throws NumberFormatException
    {
        if (v.startsWith("0x") || v.startsWith("0X")) {
            return Long.parseLong(v.substring(2), 16);
        } else {
            return Long.parseLong(v);
        }
    }

    /**
    *** Converts a value (from a setter or from JDBC) into this field's Java type.<br>
    *** JDBC gives Long for 'INT UNSIGNED', BigInteger for 'BIGINT UNSIGNED', Boolean for
    *** 'BOOLEAN' (TINYINT(1)), BigDecimal for 'DECIMAL'; each becomes the declared type.
    *** @return The converted value (null stays null)
    **/
    public Object convertValue(Object val)
    {
        Class<?> c = this.javaClass;
        if ((val == null) || (c == null) || c.isInstance(val)) {
            return val;
        } else
        if (val instanceof String) {
            return this.parseStringValue((String)val);
        } else
        if (c == String.class) {
            return val.toString();
        } else
        if (val instanceof Boolean) {
            long n = ((Boolean)val).booleanValue()? 1L : 0L;
            return (c == Boolean.class)? val : this.convertValue(Long.valueOf(n));
        } else
        if (val instanceof Number) {
            Number n = (Number)val;
            if (c == Integer.class) { return Integer.valueOf(n.intValue()); }
            if (c == Long.class   ) { return Long.valueOf(n.longValue());   }
            if (c == Double.class ) { return Double.valueOf(n.doubleValue()); }
            if (c == Boolean.class) {
                boolean nz = (n instanceof BigDecimal)? (((BigDecimal)n).signum() != 0) :
                             (n instanceof BigInteger)? (((BigInteger)n).signum() != 0) :
                             (n.doubleValue() != 0.0);
                return Boolean.valueOf(nz);
            }
        }
        return val;
    }

    // ------------------------------------------------------------------------

    public String toString()
    {
        return this.name + " " + this.dbType;
    }

}
