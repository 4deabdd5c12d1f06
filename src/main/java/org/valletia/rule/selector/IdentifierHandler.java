package org.valletia.rule.selector;

/**
*** <code>IdentifierHandler</code> is a named value that a selector may refer to by a bare word.
*** Handlers sort by their first (canonical) name.
**/

public interface IdentifierHandler
    extends Comparable<IdentifierHandler>
{

    public static final Long LONG_TRUE  = new Long(1L);
    public static final Long LONG_FALSE = new Long(0L);
    public static final Long LONG_ZERO  = new Long(0L);

    /* names of this identifier (the first is the canonical name) */
    public String[] getNames();

    public String getDescription();

    public Object getValue(IdentifierMap idm);

}
