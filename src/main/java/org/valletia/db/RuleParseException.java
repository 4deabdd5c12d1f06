package org.valletia.db;

/**
*** A rule selector could not be parsed
**/
public class RuleParseException
    extends Exception
{

    public RuleParseException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

}
