package org.valletia.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
*** Calls, by reflection, a no-argument constructor, static method or instance method.
**/

public class MethodAction
{

    private String   className  = null;   // class to load (if 'clazz' is not given)
    private Class<?> clazz      = null;
    private Object   target     = null;   // instance (for an instance method)
    private String   methodName = null;   // null: create a new instance

    /**
    *** Constructor: 'invoke' creates a new instance of the named class (no-argument constructor)
    **/
    public MethodAction(String className)
    {
        this.className  = className;
    }

    /**
    *** Constructor: 'invoke' calls the static no-argument method of the named class
    **/
    public MethodAction(String className, String methodName)
    {
        this.className  = className;
        this.methodName = methodName;
    }

    /**
    *** Constructor: 'invoke' calls the static no-argument method of the class
    **/
    public MethodAction(Class<?> clazz, String methodName)
    {
        this.clazz      = clazz;
        this.methodName = methodName;
    }

    /**
    *** Constructor: 'invoke' calls the no-argument method of the target object
    **/
    public MethodAction(Object target, String methodName)
    {
        this.target     = target;
        this.clazz      = (target != null)? target.getClass() : null;
        this.methodName = methodName;
    }

    // ------------------------------------------------------------------------

    /**
    *** Calls the constructor or method
    *** @return The new instance, or the method's return value (null for void)
    *** @throws Throwable  What the constructor or method threw, or the reflection error
    ***                    (e.g. ClassNotFoundException, NoSuchMethodException)
    **/
    public Object invoke()
        throws Throwable
    {
        Class<?> c = (this.clazz != null)? this.clazz : Class.forName(this.className);
        try {
            if (this.methodName == null) {
                Constructor<?> ctor = c.getDeclaredConstructor();
                ctor.setAccessible(true);
                return ctor.newInstance();
            }
            Method m = MethodAction.findMethod(c, this.methodName);
            boolean isStatic = Modifier.isStatic(m.getModifiers());
            if ((this.target == null) && !isStatic) {
                throw new NoSuchMethodException("Not a static method: " + c.getName() + "." + this.methodName);
            }
            m.setAccessible(true);
            return m.invoke(isStatic? null : this.target);
        } catch (InvocationTargetException ite) {
            throw (ite.getCause() != null)? ite.getCause() : ite;
        }
    }

    /* the no-argument method of the class or of its superclasses */
    private static Method findMethod(Class<?> c, String name)
        throws NoSuchMethodException
    {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredMethod(name);
            } catch (NoSuchMethodException nsme) {
                // try the superclass
            }
        }
        return c.getMethod(name); // interface default methods, or NoSuchMethodException
    }

}
