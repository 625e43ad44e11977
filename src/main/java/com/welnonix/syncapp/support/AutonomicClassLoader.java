/*
 * Loads a class by name at run time and calls one public method on it through reflection,
 * returning the method's result or null. Any failure is logged and turned into a null return,
 * whether it comes from validation, lookup, construction or an exception thrown by the target.
 * Callers therefore cannot tell a failed call from a method that returned null or void.
 */
package com.welnonix.syncapp.support;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AutonomicClassLoader extends ClassLoader
{
    
    private org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(this.getClass()); 
    
    public Object invoke(String classname, String methodName, boolean isStatic, Class[] parameterTypes, Object[] args)
    {
        // Validation
        
        if (parameterTypes == null && args != null)            // Invalid
            return null;
        
        if (parameterTypes != null && args == null)            // Invalid
            return null;
        
        if (parameterTypes == null && args == null)            // Invalid
            return null;
        
        if (parameterTypes.length != args.length)              // Invalid
            return null;
        
        // Invocation
        
        Object result = null;
        
        try
        {
            // The class is resolved through the loader that loaded this class, not through this
            // loader instance.
            ClassLoader cl = this.getClass().getClassLoader();
            Class c = cl.loadClass(classname);
                        
            Method m = c.getMethod(methodName, parameterTypes);
            
            Object instance = null;
            
            // An instance method needs a public no-argument constructor, and a new object is
            // created for every call.
            if (!isStatic)
                instance = c.getConstructor().newInstance();
            
            result = m.invoke(instance, args);
            
        }
        catch (ClassNotFoundException e)
        {
            this.logger.error(String.format("ACL:ISM:CNFE:%s", e.getMessage()));
        }
        catch (InvocationTargetException e)
        {
            Throwable innerException = e.getTargetException();
            
            if (innerException != null)
                this.logger.error(String.format("ACL:ISM:ITE:IE:%s", Utilities.ExceptionLogger(innerException)));
            else
                this.logger.error(String.format("ACL:ISM:ITE:%s", Utilities.ExceptionLogger(e)));
        }
        catch (Exception e)
        {
            this.logger.error(String.format("ACL:ISM:EX:%s", Utilities.ExceptionLogger(e)));
        }
        
        return result;
    }
}
