package org.valletia.rule.selector;

/**
*** <code>FunctionHandler</code> is a function that a selector may call as <code>$NAME(args)</code>.
*** Arguments and results are Long (booleans as 1/0), Double or String. A null result means the
*** arguments were not accepted. Handlers sort by their first (canonical) name.
**/

public interface FunctionHandler
    extends Comparable<FunctionHandler>
{

    public static final Long   LONG_TRUE    = new Long(1L);
    public static final Long   LONG_FALSE   = new Long(0L);
    public static final Long   LONG_ZERO    = new Long(0L);
    public static final Double DOUBLE_ZERO  = new Double(0.0);

    /* names of this function, each starting with '$' (the first is the canonical name) */
    public String[] getNames();

    public String getUsage();

    public String getDescription();

    public Class getReturnType();

    /* value used where this function may not be evaluated */
    public Object getDefaultValue();

    /* returns the function value, or null if the arguments are invalid */
    public Object invokeFunction(FunctionMap fmap, Object args[]);

}
