package org.valletia.dbtools;

/**
*** Builds the text of an SQL DELETE statement:  DELETE FROM table [where]
**/

public class DBDelete
{

    // ------------------------------------------------------------------------

    private DBFactory<?>    factory = null;
    private String          where   = "";

    /**
    *** Constructor
    *** @param factory  The table to delete from
    **/
    public DBDelete(DBFactory<?> factory)
    {
        this.factory = factory;
    }

    /**
    *** Returns a new DBWhere on the same table
    **/
    public DBWhere createDBWhere()
    {
        return new DBWhere(this.factory);
    }

    /**
    *** Sets the WHERE clause, as returned by DBWhere.WHERE/WHERE_ or DBRecordKey.getWhereClause
    *** (blank deletes all rows)
    **/
    public void setWhere(String where)
    {
        this.where = (where != null)? where.trim() : "";
    }

    // ------------------------------------------------------------------------

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("DELETE FROM ").append(this.factory.getTableName());
        if (!this.where.equals("")) {
            sb.append(" ").append(this.where);
        }
        return sb.toString();
    }

}
