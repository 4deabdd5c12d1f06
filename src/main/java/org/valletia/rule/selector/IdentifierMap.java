package org.valletia.rule.selector;

/**
*** <code>IdentifierMap</code> is the context in which a selector's identifiers are read; it
*** resolves identifier names through its factory.
**/

public class IdentifierMap
{

    // ------------------------------------------------------------------------

    private IdentifierMapFactory factory = null;

    public IdentifierMap(IdentifierMapFactory imf)
    {
        this.factory = imf;
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets an identifier by any of its names, without regard to case
    *** @return The identifier, or null if there is no identifier with that name
    **/
    public IdentifierHandler getIdentifier(String name)
    {
        return (this.factory != null)? this.factory.getIdentifier(name) : null;
    }

    // ------------------------------------------------------------------------

}
