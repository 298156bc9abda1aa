package com.velnovel.android.mdm.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Simple utility for performing reflection
 */
public final class ReflectionInvoker {

    private static final String TAG = "Invoker";
    /**
     * Static method to invoke methods/setters/getters reflectively
     * 
     * @param methodName Name of the method to invoke
     * @param className Name of the class to which the method belongs
     * @param parameterTypes Types of all the parameters of the method
     * @param parameters Parameters of the method to invoke
     */
    public static final <T> Object invokeSafely(String methodName, String className, Class<?>[] parameterTypes,
            Object... parameters) {

        // Stays null when any step fails, so a null return can mean either a failure or a method
        // that returned null or void.
        Object returnObj = null;

        try {
            returnObj = invokeMethod(methodName, className, parameterTypes, parameters);

        } catch (ClassNotFoundException e) {
            Logger.logFault(TAG, "Caught a ClassNotFoundException. e: " + e.getMessage());

        } catch (NoSuchMethodException e) {
            Logger.logFault(TAG, "Caught a NoSuchMethodException. e: " + e.getMessage());

        } catch (IllegalAccessException e) {
            Logger.logFault(TAG, "Caught an IllegalAccessException. e: " + e.getMessage());

        } catch (InvocationTargetException e) {
            Logger.logFault(TAG, "Caught an InvocationTargetException. e: " + e.getMessage());

        } catch (Exception e) {
            Logger.logFault(TAG, "Caught an Exception. e: " + e.getMessage());
        }

        return returnObj;
    }

    private static final <T> Object invokeMethod(String methodName, String className, Class<?>[] parameterTypes,
            Object... parameters) throws Exception {

        Class<?> classInstance = Class.forName(className);

        Method method = classInstance.getDeclaredMethod(methodName, parameterTypes);

        // Lets private and package-private methods be called; getDeclaredMethod finds only methods
        // declared on this class, not inherited ones.
        method.setAccessible(true);

        // The Class object is passed as the receiver, which Method.invoke ignores only for static
        // methods; an instance method here fails with an exception that the caller logs.
        return method.invoke(classInstance, parameters);
    }
}
