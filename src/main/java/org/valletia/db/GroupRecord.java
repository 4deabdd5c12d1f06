package org.valletia.db;

import org.valletia.dbtools.DBField;
import org.valletia.dbtools.DBRecordKey;

/**
*** Base of the records that belong to a device group (key fields 'accountID', 'groupID').
**/

public abstract class GroupRecord<RT>
    extends AccountRecord<RT>
{

    // ------------------------------------------------------------------------

    public static final String FLD_groupID = "groupID";

    /**
    *** Returns the 'groupID' field
    *** @param key  True if it is part of the primary key
    **/
    public static DBField newField_groupID(boolean key)
    {
        return new DBField(FLD_groupID, String.class, DBField.TYPE_STRING(32), "Device Group ID", (key? "key=true" : ""));
    }

    // ------------------------------------------------------------------------

    /**
    *** Bean constructor
    **/
    public GroupRecord()
    {
        super();
    }

    /**
    *** Constructor: a new record holding the key's values
    **/
    public GroupRecord(DBRecordKey<RT> key)
    {
        super(key);
    }

}
