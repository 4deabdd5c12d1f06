package org.valletia.rule.selector;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.valletia.util.Print;

/**
*** <code>IdentifierMapFactory</code> holds the identifiers a selector may refer to, under each of
*** their names (without regard to case). Subclasses register their identifiers in
*** <code>initIdentifiers</code>, which this class calls once, before the first registration or
*** lookup.
**/

public abstract class IdentifierMapFactory
{

    // ------------------------------------------------------------------------

    private Map<String,IdentifierHandler> identifierMap = new LinkedHashMap<String,IdentifierHandler>();
    private boolean                       didInit       = false;

    public IdentifierMapFactory()
    {
        super();
    }

    // ------------------------------------------------------------------------

    /* register the standard identifiers (overridden by subclasses) */
    protected void initIdentifiers()
    {
        // no identifiers by default
    }

    private synchronized void _init()
    {
        if (!this.didInit) {
            this.didInit = true; // set first: initIdentifiers calls addIdentifier
            this.initIdentifiers();
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Registers an identifier under each of its names. A later identifier with the same name
    *** replaces the earlier one.
    *** @param ih  The identifier to register
    *** @return The number of names registered
    **/
    public int addIdentifier(IdentifierHandler ih)
    {
        this._init();
        String names[] = (ih != null)? ih.getNames() : null;
        if ((names == null) || (names.length == 0)) {
            Print.logError("Identifier has no name");
            return 0;
        }
        int count = 0;
        synchronized (this) {
            for (String n : names) {
                if ((n != null) && !n.trim().equals("")) {
                    this.identifierMap.put(n.trim().toLowerCase(), ih);
                    count++;
                }
            }
        }
        return count;
    }

    /**
    *** Gets the registered identifiers, each once, in registration order
    **/
    public synchronized Collection<IdentifierHandler> getIdentifiers()
    {
        this._init();
        return new LinkedHashSet<IdentifierHandler>(this.identifierMap.values());
    }

    /**
    *** Gets an identifier by any of its names, without regard to case
    *** @return The identifier, or null if there is no identifier with that name
    **/
    public synchronized IdentifierHandler getIdentifier(String name)
    {
        this._init();
        return (name != null)? this.identifierMap.get(name.trim().toLowerCase()) : null;
    }

    // ------------------------------------------------------------------------

}
