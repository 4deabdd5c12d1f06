package org.valletia.dbtools;

import org.valletia.util.Print;

/**
*** Database error.<br>
*** Thrown by the record and table classes when a database operation fails; an SQL error is
*** carried as the cause.
**/

public class DBException
    extends Exception
{

    // ------------------------------------------------------------------------

    /**
    *** Constructor
    *** @param msg  The error message
    **/
    public DBException(String msg)
    {
        super(msg);
    }

    /**
    *** Constructor
    *** @param msg    The error message
    *** @param cause  The underlying error (usually an SQLException)
    **/
    public DBException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    // ------------------------------------------------------------------------

    /**
    *** Logs this exception: the message, the cause and the stack trace
    **/
    public void printException()
    {
        Throwable cause = this.getCause();
        if (cause != null) {
            Print.logException(this.getMessage() + " [" + cause + "]", this);
        } else {
            Print.logException(this.getMessage(), this);
        }
    }

}
