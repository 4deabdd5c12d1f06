package org.valletia.db;

import org.valletia.util.Print;

/**
*** Loads the private label: one default label, built from the settings (see BasicPrivateLabel),
*** that every account uses.  It is loaded by loadPrivateLabelXML, or on first request.
**/
public class BasicPrivateLabelLoader
{

    // ------------------------------------------------------------------------

    public static final String DEFAULT_LABEL_NAME = "default";

    private static BasicPrivateLabel DefaultLabel = null;

    /**
    *** Loads the default private label from the settings
    **/
    public static void loadPrivateLabelXML()
    {
        BasicPrivateLabelLoader.DefaultLabel = new BasicPrivateLabel();
        Print.logDebug("Loaded PrivateLabel: " + DEFAULT_LABEL_NAME);
    }

    /**
    *** Returns the private label for the specified name: the default label serves every name
    *** @param name  The label name of the account (may be blank)
    *** @return The label
    **/
    public static BasicPrivateLabel getPrivateLabel(String name)
    {
        if (BasicPrivateLabelLoader.DefaultLabel == null) {
            BasicPrivateLabelLoader.loadPrivateLabelXML();
        }
        return BasicPrivateLabelLoader.DefaultLabel;
    }

}
