package org.valletia.db;

/**
*** Base class of RuleFactory implementations
**/
public abstract class RuleFactoryAdapter
    implements RuleFactory
{

    // ------------------------------------------------------------------------

    /* every NotifyAction bit */
    private static final int ACTION_MASK_ALL;
    static {
        int m = 0;
        for (RuleFactory.NotifyAction na : RuleFactory.NotifyAction.values()) {
            m |= (int)na.getLongValue();
        }
        ACTION_MASK_ALL = m;
    }

    /**
    *** Returns the action mask with only the known NotifyAction bits (0 for a mask <= 0)
    *** @param actionMask  The action mask
    *** @return The validated action mask
    **/
    public static int ValidateActionMask(int actionMask)
    {
        return (actionMask > 0)? (actionMask & ACTION_MASK_ALL) : 0;
    }

    // ------------------------------------------------------------------------

    public RuleFactoryAdapter()
    {
        super();
    }

}
