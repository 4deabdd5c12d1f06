package org.valletia.util;

import java.util.HashMap;
import java.util.Map;

/**
*** A registry of enum classes, so that a class can be found by its short name (e.g. the name
*** "RuleFactory$NotifyAction" in a DBField "mask=" attribute).
**/

public class EnumTools
{

    private static final Map<String,Class<?>> EnumClassMap = new HashMap<String,Class<?>>();

    /**
    *** Registers the enum class under its full name, its binary name without the package
    *** (e.g. "RuleFactory$NotifyAction") and its simple name (e.g. "NotifyAction")
    **/
    public static void registerEnumClass(Class<?> enumClass)
    {
        if ((enumClass == null) || !enumClass.isEnum()) {
            Print.logError("Not an enum class: " + enumClass);
            return;
        }
        String name = enumClass.getName();
        synchronized (EnumClassMap) {
            EnumClassMap.put(name, enumClass);
            EnumClassMap.put(name.substring(name.lastIndexOf('.') + 1), enumClass);
            EnumClassMap.put(enumClass.getSimpleName(), enumClass);
        }
    }

    /**
    *** Returns the registered enum class of the name (full, short binary or simple), or null
    **/
    public static Class<?> getEnumClass(String name)
    {
        synchronized (EnumClassMap) {
            return EnumClassMap.get(StringTools.trim(name));
        }
    }

}
