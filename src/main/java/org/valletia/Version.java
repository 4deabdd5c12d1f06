package org.valletia;

/**
*** The product version
**/

public class Version
{

    private static final String VERSION = "1.0.0";

    /**
    *** Returns the product version
    **/
    public static String getVersion()
    {
        return VERSION;
    }

}
