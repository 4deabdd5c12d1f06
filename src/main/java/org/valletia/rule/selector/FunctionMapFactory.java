package org.valletia.rule.selector;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.valletia.util.Print;

/**
*** <code>FunctionMapFactory</code> holds the functions a selector may call, under each of their
*** names (without regard to case). Subclasses register their functions in <code>initFunctions</code>,
*** which this class calls once, before the first registration or lookup.
**/

public abstract class FunctionMapFactory
{

    // ------------------------------------------------------------------------

    private Map<String,FunctionHandler> functionMap = new LinkedHashMap<String,FunctionHandler>();
    private boolean                     didInit     = false;

    public FunctionMapFactory()
    {
        super();
    }

    // ------------------------------------------------------------------------

    /* register the standard functions (overridden by subclasses) */
    protected void initFunctions()
    {
        // no functions by default
    }

    private synchronized void _init()
    {
        if (!this.didInit) {
            this.didInit = true; // set first: initFunctions calls addFunction
            this.initFunctions();
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Registers a function under each of its names. A later function with the same name replaces
    *** the earlier one.
    *** @param fh  The function to register
    *** @return The number of names registered
    **/
    public int addFunction(FunctionHandler fh)
    {
        this._init();
        String names[] = (fh != null)? fh.getNames() : null;
        if ((names == null) || (names.length == 0)) {
            Print.logError("Function has no name");
            return 0;
        }
        int count = 0;
        synchronized (this) {
            for (String n : names) {
                if ((n != null) && !n.trim().equals("")) {
                    this.functionMap.put(n.trim().toLowerCase(), fh);
                    count++;
                }
            }
        }
        return count;
    }

    /**
    *** Gets the registered functions, each once, in registration order
    **/
    public synchronized Collection<FunctionHandler> getFunctions()
    {
        this._init();
        return new LinkedHashSet<FunctionHandler>(this.functionMap.values());
    }

    /**
    *** Gets a function by any of its names (including the '$'), without regard to case
    *** @return The function, or null if there is no function with that name
    **/
    public synchronized FunctionHandler getFunction(String name)
    {
        this._init();
        return (name != null)? this.functionMap.get(name.trim().toLowerCase()) : null;
    }

    // ------------------------------------------------------------------------

}
