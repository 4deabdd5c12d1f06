package org.valletia.dbtools;

import java.util.Collection;

/**
*** Builds the text of an SQL WHERE clause.<br>
*** The term methods (EQ, NE, GE, LE, INLIST, AND, OR, ...) return text and change nothing;
*** 'append' adds text to the clause held here, which 'toString' returns ("" when nothing was
*** appended).  String values are quoted and escaped.  Example:
***   w.append(w.AND(w.EQ("accountID","demo"), w.NE("isActive",0)));
***   w.WHERE(w.toString())  ==>  "WHERE (accountID='demo' AND isActive!=0)"
**/

public class DBWhere
{

    // ------------------------------------------------------------------------

    /* key match mode: only the key fields that are set take part in the match */
    public static final int KEY_PARTIAL_ALL = 1;

    // ------------------------------------------------------------------------

    /**
    *** Returns the SQL literal of a value: a quoted and escaped string, a number, 1/0 for a
    *** boolean, NULL for null
    **/
    public static String sqlValue(Object val)
    {
        if (val == null) {
            return "NULL";
        } else
        if (val instanceof Number) {
            return val.toString();
        } else
        if (val instanceof Boolean) {
            return ((Boolean)val).booleanValue()? "1" : "0";
        } else {
            StringBuffer sb = new StringBuffer("'");
            String s = val.toString();
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                switch (ch) {
                    case '\'': sb.append("''");   break;
                    case '\\': sb.append("\\\\"); break;
                    case '\0': sb.append("\\0");  break;
                    default  : sb.append(ch);     break;
                }
            }
            sb.append("'");
            return sb.toString();
        }
    }

    // ------------------------------------------------------------------------

    private StringBuffer  where   = new StringBuffer();

    /**
    *** Constructor
    *** @param factory  The table this clause selects from (the text does not depend on it)
    **/
    public DBWhere(DBFactory<?> factory)
    {
        super();
    }

    // ------------------------------------------------------------------------

    /**
    *** Appends text to the clause held here (null is ignored)
    **/
    public DBWhere append(String clause)
    {
        if (clause != null) {
            this.where.append(clause);
        }
        return this;
    }

    /**
    *** Returns the clause appended so far ("" if none)
    **/
    public String toString()
    {
        return this.where.toString();
    }

    // ------------------------------------------------------------------------

    /* joins the non-null/non-blank terms in parentheses, null if there are none */
    private static String _join(String op, String terms[])
    {
        StringBuffer sb = new StringBuffer();
        if (terms != null) {
            for (String t : terms) {
                if ((t == null) || t.trim().equals("")) { continue; }
                if (sb.length() > 0) { sb.append(" ").append(op).append(" "); }
                sb.append(t);
            }
        }
        return (sb.length() > 0)? ("(" + sb + ")") : null;
    }

    /**
    *** Returns "(t1 AND t2 ...)" of the terms that are not null (null if all are null)
    **/
    public String AND(String... clauses)
    {
        return _join("AND", clauses);
    }

    /**
    *** Returns "(t1 OR t2 ...)" of the terms that are not null (null if all are null)
    **/
    public String OR(String... clauses)
    {
        return _join("OR", clauses);
    }

    /**
    *** Returns " AND clause", a fragment to append after a previous term ("" for null)
    **/
    public String AND_(String clause)
    {
        return (clause != null)? (" AND " + clause) : "";
    }

    /**
    *** Returns " OR clause", a fragment to append after a previous term ("" for null)
    **/
    public String OR_(String clause)
    {
        return (clause != null)? (" OR " + clause) : "";
    }

    // ------------------------------------------------------------------------

    public String EQ(String fld, String val)
    {
        return fld + "=" + sqlValue(val);
    }

    public String EQ(String fld, long val)
    {
        return fld + "=" + val;
    }

    public String NE(String fld, long val)
    {
        return fld + "!=" + val;
    }

    public String GE(String fld, long val)
    {
        return fld + ">=" + val;
    }

    public String LE(String fld, long val)
    {
        return fld + "<=" + val;
    }

    /**
    *** Returns "fld IN ('v1','v2',...)"
    **/
    public String INLIST(String fld, Collection<String> vals)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(fld).append(" IN (");
        int n = 0;
        if (vals != null) {
            for (String v : vals) {
                if (n++ > 0) { sb.append(","); }
                sb.append(sqlValue(v));
            }
        }
        sb.append(")");
        return sb.toString();
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns "WHERE clause" ("" if the clause is blank, which selects all rows)
    **/
    public String WHERE(String clause)
    {
        return ((clause != null) && !clause.trim().equals(""))? ("WHERE " + clause) : "";
    }

    /**
    *** Returns " WHERE clause", a fragment that follows the table name ("" if blank)
    **/
    public String WHERE_(String clause)
    {
        return ((clause != null) && !clause.trim().equals(""))? (" WHERE " + clause) : "";
    }

}
