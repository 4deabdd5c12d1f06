package org.valletia.rule.selector;

/**
*** <code>ParserException</code> is thrown when a selector cannot be parsed or evaluated: an
*** unknown function or identifier, an unexpected token, or a function that rejects its
*** arguments. The message says which.
**/

public class ParserException
    extends Exception
{

    // ------------------------------------------------------------------------

    public ParserException(String msg)
    {
        super(msg);
    }

    // ------------------------------------------------------------------------

}
