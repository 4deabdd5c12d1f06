package org.valletia.rule.selector;

import java.util.HashMap;
import java.util.Map;

/**
*** <code>FunctionMap</code> is the context of one selector evaluation: it resolves function names
*** through its factory, carries the rule-in-rule nesting depth (negative while checking syntax),
*** and invokes the functions. A sparse map looks up only the functions the selector names; a
*** full map copies every function of the factory.
**/

public class FunctionMap
{

    // ------------------------------------------------------------------------

    private FunctionMapFactory           factory        = null;
    private Map<String,FunctionHandler>  functions      = null;
    private boolean                      sparse         = true;
    private int                          recursionLevel = 0;

    public FunctionMap(FunctionMapFactory fmf, int sparseSize, boolean sparse)
    {
        this.factory   = fmf;
        this.sparse    = sparse || (fmf == null);
        this.functions = new HashMap<String,FunctionHandler>(this.sparse? Math.max(sparseSize,1) * 2 : 256);
        if (!this.sparse) {
            for (FunctionHandler fh : fmf.getFunctions()) {
                for (String n : fh.getNames()) {
                    this.functions.put(n.trim().toLowerCase(), fmf.getFunction(n));
                }
            }
        }
    }

    // ------------------------------------------------------------------------

    /**
    *** Gets a function by any of its names, without regard to case
    *** @return The function, or null if there is no function with that name
    **/
    public FunctionHandler getFunction(String name)
    {
        if (name == null) {
            return null;
        }
        String key = name.trim().toLowerCase();
        if (this.sparse && !this.functions.containsKey(key)) {
            FunctionHandler fh = (this.factory != null)? this.factory.getFunction(key) : null;
            this.functions.put(key, fh);
        }
        return this.functions.get(key);
    }

    // ------------------------------------------------------------------------

    /* the rule-in-rule nesting depth (negative while checking syntax) */
    public int getRecursionLevel()
    {
        return this.recursionLevel;
    }

    public void setRecursionLevel(int level)
    {
        this.recursionLevel = level;
    }

    // ------------------------------------------------------------------------

    /**
    *** Invokes a function with its evaluated arguments in this context. Subclasses may decline
    *** to run a function here and return its default value instead.
    *** @return The function value, or null if the arguments are invalid
    **/
    public Object invokeFunction(FunctionHandler fh, Object args[])
    {
        return fh.invokeFunction(this, args);
    }

    // ------------------------------------------------------------------------

}
