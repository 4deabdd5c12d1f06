package org.valletia.dbtools;

/**
*** Thrown when a requested record does not exist.
**/

public class DBNotFoundException
    extends DBException
{

    /**
    *** Constructor
    *** @param msg  The error message
    **/
    public DBNotFoundException(String msg)
    {
        super(msg);
    }

}
