package org.valletia.dbtools;

/**
*** Builds the text of an SQL SELECT statement:
***   SELECT {fields|*} FROM table [where] [ORDER BY f1,f2 [DESC]] [LIMIT n]
**/

public class DBSelect<RT>
{

    // ------------------------------------------------------------------------

    private DBFactory<RT>   factory        = null;
    private String          selectedFields[] = null;
    private String          where          = "";
    private String          orderByFields[] = null;
    private boolean         ascending      = true;
    private long            limit          = -1L;

    /**
    *** Constructor
    *** @param factory  The table to select from
    **/
    public DBSelect(DBFactory<RT> factory)
    {
        this.factory = factory;
    }

    public DBFactory<RT> getFactory()
    {
        return this.factory;
    }

    // ------------------------------------------------------------------------

    /**
    *** Returns a new DBWhere on the same table
    **/
    public DBWhere createDBWhere()
    {
        return new DBWhere(this.factory);
    }

    /**
    *** Sets the WHERE clause, as returned by DBWhere.WHERE or WHERE_ (blank selects all rows)
    **/
    public void setWhere(String where)
    {
        this.where = (where != null)? where.trim() : "";
    }

    /**
    *** Sets the fields to select (null or none selects all)
    **/
    public void setSelectedFields(String... fields)
    {
        this.selectedFields = fields;
    }

    /**
    *** Sets the fields to order by
    **/
    public void setOrderByFields(String... fields)
    {
        this.orderByFields = fields;
    }

    /**
    *** Sets ascending (true, the default) or descending order
    **/
    public void setOrderAscending(boolean ascending)
    {
        this.ascending = ascending;
    }

    /**
    *** Sets the maximum number of rows (0 or less: no limit)
    **/
    public void setLimit(long limit)
    {
        this.limit = limit;
    }

    // ------------------------------------------------------------------------

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT ");
        if ((this.selectedFields != null) && (this.selectedFields.length > 0)) {
            sb.append(String.join(",", this.selectedFields));
        } else {
            sb.append("*");
        }
        sb.append(" FROM ").append(this.factory.getTableName());
        if (!this.where.equals("")) {
            sb.append(" ").append(this.where);
        }
        if ((this.orderByFields != null) && (this.orderByFields.length > 0)) {
            sb.append(" ORDER BY ");
            for (int i = 0; i < this.orderByFields.length; i++) {
                if (i > 0) { sb.append(","); }
                sb.append(this.orderByFields[i]);
                if (!this.ascending) { sb.append(" DESC"); }
            }
        }
        if (this.limit > 0L) {
            sb.append(" LIMIT ").append(this.limit);
        }
        return sb.toString();
    }

}
