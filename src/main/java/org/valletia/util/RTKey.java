package org.valletia.util;

/**
*** The name of a runtime setting (or the common prefix of a group of settings, e.g.
*** "Rule.ThreadPool.EventRuleAction.")
**/

public class RTKey
{

    /**
    *** Returns the RTKey of the specified name
    **/
    public static RTKey valueOf(String name)
    {
        return new RTKey(name);
    }

    // ------------------------------------------------------------------------

    private String name = "";

    private RTKey(String name)
    {
        this.name = StringTools.trim(name);
    }

    /**
    *** Returns the setting name
    **/
    public String toString()
    {
        return this.name;
    }

}
