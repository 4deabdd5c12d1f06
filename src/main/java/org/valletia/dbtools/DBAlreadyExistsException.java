package org.valletia.dbtools;

/**
*** Thrown when a record to be created already exists.
**/

public class DBAlreadyExistsException
    extends DBException
{

    /**
    *** Constructor
    *** @param msg  The error message
    **/
    public DBAlreadyExistsException(String msg)
    {
        super(msg);
    }

}
