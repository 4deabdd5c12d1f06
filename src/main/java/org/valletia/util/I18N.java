package org.valletia.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
*** Localized strings of a package: the ResourceBundle "&lt;package&gt;.LocalStrings" (e.g. the file
*** org/valletia/rule/tables/LocalStrings_de.properties on the classpath).  A key missing from
*** the bundle, or a package with no bundle, gives the default text.
**/

public class I18N
{

    private static final String BUNDLE_NAME = "LocalStrings";

    /**
    *** Returns the I18N of the package of the class, for the locale (null: the default locale)
    **/
    public static I18N getI18N(Class<?> clazz, Locale loc)
    {
        return new I18N(clazz, loc);
    }

    /**
    *** Returns the localized string of the key in the package of the class (default locale)
    **/
    public static String getString(Class<?> clazz, String key, String dft)
    {
        return I18N.getI18N(clazz, null).getString(key, dft);
    }

    // ------------------------------------------------------------------------

    private ResourceBundle bundle = null;

    private I18N(Class<?> clazz, Locale loc)
    {
        if (clazz != null) {
            String name = clazz.getPackageName() + "." + BUNDLE_NAME;
            try {
                this.bundle = ResourceBundle.getBundle(name, ((loc != null)? loc : Locale.getDefault()),
                    clazz.getClassLoader());
            } catch (MissingResourceException mre) {
                this.bundle = null; // no bundle: default texts
            }
        }
    }

    /**
    *** Returns the localized string of the key, or 'dft' if there is none
    **/
    public String getString(String key, String dft)
    {
        if ((this.bundle != null) && (key != null) && this.bundle.containsKey(key)) {
            return this.bundle.getString(key);
        }
        return dft;
    }

}
