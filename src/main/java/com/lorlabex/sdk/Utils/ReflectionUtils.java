/*
 * Thin wrappers over java.lang.reflect that load a class by name and check for, construct or call
 * its public members. Every invoke helper funnels into invokeMethod, which resolves a public
 * method by its exact parameter types and calls it. Static calls pass a null receiver. classExists
 * and methodExists catch lookup failures, print them and return false; the other helpers let
 * reflection exceptions reach the caller.
 */
package com.lorlabex.sdk.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtils {
    // 实例化Class类
    public static Class forName(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    public static boolean classExists(String className) {
        try {
            Class clazz = Class.forName(className);
            // Class.forName either returns a Class or throws, so this is true whenever no
            // exception occurs.
            return clazz != null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean methodExists(String className, String methodName) {
        try {
            Class<?> clazz = Class.forName(className);
            // Without parameter types, getMethod finds only a public no-argument method, inherited
            // ones included, so a method that exists only with parameters yields false.
            clazz.getMethod(methodName);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 调用构造函数（有参数）
    public static Object createInstance(String className, Class[] cArgs, Object... args) throws ClassNotFoundException,
            NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        Class<?> classObject = Class.forName(className);
        // getConstructor needs a public constructor whose parameter types match cArgs exactly, and
        // args must line up with cArgs in count and order.
        Constructor<?> constructor = classObject.getConstructor(cArgs);
        return constructor.newInstance(args);
    }

    // 调用构造函数（无参数）
    public static Object createDefaultInstance(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        return createDefaultInstance(forName(className));
    }

    public static Object createDefaultInstance(Class classObject) throws InstantiationException, IllegalAccessException {
        // Class.newInstance needs an accessible no-argument constructor.
        return classObject.newInstance();
    }

    // 调用静态方法，并获取方法结果（如果有）
    public static Object invokeStaticMethod(String className, String methodName, Class[] cArgs, Object... args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The receiver is null, so the named method must be static; Method.invoke throws
        // NullPointerException for an instance method with a null receiver.
        return invokeMethod(Class.forName(className), methodName, null, cArgs, args);
    }

    // 调用实例方法，并获取方法结果（如果有）
    public static Object invokeInstanceMethod(String className, String methodName, Class[] cArgs, Object... args) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // A new instance is built on each call through the public no-argument constructor, so no
        // state carries over between calls.
        return invokeMethod(Class.forName(className), methodName, createDefaultInstance(className), cArgs, args);
    }

    public static Object invokeInstanceMethod(Object instance, String methodName, Class[] cArgs, Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // getClass gives the runtime class, so a method overridden in a subclass resolves to that
        // override.
        Class classObject = instance.getClass();
        return invokeMethod(classObject, methodName, instance, cArgs, args);
    }

    private static Object invokeMethod(Class classObject, String methodName, Object instance, Class[] cArgs, Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method methodObject = classObject.getMethod(methodName, cArgs);
        return methodObject.invoke(instance, args);
    }
}
