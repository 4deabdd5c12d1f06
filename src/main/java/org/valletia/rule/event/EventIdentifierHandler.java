package org.valletia.rule.event;

import org.valletia.rule.selector.IdentifierHandler;

/**
*** <code>EventIdentifierHandler</code> is the base of the identifiers available to selectors
*** evaluated against EventData, Device and Account records.
**/

public abstract class EventIdentifierHandler
    implements IdentifierHandler
{

    // ------------------------------------------------------------------------

    private String names[] = null;

    /**
    *** Constructor
    *** @param names  The identifier name followed by its aliases
    **/
    public EventIdentifierHandler(String... names)
    {
        this.names = names;
    }

    /* the identifier name, followed by its aliases */
    public String[] getNames()
    {
        return this.names;
    }

    /* sorts by the identifier name */
    public int compareTo(IdentifierHandler other)
    {
        return this.getNames()[0].compareToIgnoreCase(other.getNames()[0]);
    }

    // ------------------------------------------------------------------------

}
