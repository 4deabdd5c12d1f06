package org.valletia.db;

/**
*** One canned rule action offered to the user ("command:arg" with a description)
**/
public class PredefinedRuleAction
{

    private String command     = null;
    private String arg         = null;
    private String description = null;

    public PredefinedRuleAction(String command, String arg, String description)
    {
        this.command     = (command     != null)? command.trim()     : "";
        this.arg         = (arg         != null)? arg.trim()         : "";
        this.description = (description != null)? description.trim() : "";
    }

    public String getCommand()
    {
        return this.command;
    }

    public String getArg()
    {
        return this.arg;
    }

    public String getDescription()
    {
        return this.description;
    }

    /**
    *** Returns the action as it is written in Rule.cannedActions ("command" or "command:arg")
    **/
    public String toString()
    {
        return this.arg.equals("")? this.command : (this.command + ":" + this.arg);
    }

}
