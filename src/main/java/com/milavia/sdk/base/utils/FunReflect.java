/*
 * Reflection helpers that create an object from a class name, call a public static method, or read
 * a public static field. Every failure is logged through FunLog and null is returned, so null
 * means either failure or a real null result. Results are cast to the caller's type without a
 * check, so a wrong type surfaces only where the value is used.
 */
package com.milavia.sdk.base.utils;

import com.milavia.sdk.base.log.FunLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class FunReflect {
    private FunReflect() {
    }

    public static <T> T newInstance(String classFullName) {
        try {
            Class<?> clz = Class.forName(classFullName);
            // Class.newInstance needs an accessible no-argument constructor; otherwise it throws,
            // and null is returned.
            return (T) clz.newInstance();
        } catch (Exception e) {
            FunLog.w("[FunReflect|newInstance] create instance failed class:{0}", classFullName, e);
        }

        return null;
    }

    /**
     * 反射调用方法
     *
     * @param classFullName
     * @param methodName
     * @param <T>
     * @return
     */
    public static <T> T callStatic(String classFullName, String methodName) {
        try {
            Class<?> clz = Class.forName(classFullName);
            // getMethod finds only public methods, including inherited ones, and here only the
            // overload that takes no parameters.
            Method method = clz.getMethod(methodName);
            return (T) method.invoke(null);
        } catch (Exception e) {
            FunLog.w("[FunReflect|callStatic] failed: {0}#{1}", classFullName, methodName, e);
        }

        return null;
    }

    /**
     * 反射访问静态变量
     *
     * @param classFullName 包含有字段的类的完整名称
     * @param fieldName     字段名称
     * @param <T>           字段类型
     * @return 返回 classFullName 类中 fieldName 字段的值
     */
    public static <T> T callStaticField(String classFullName, String fieldName) {
        try {
            Class<?> clz = Class.forName(classFullName);
            // getField finds only public fields; reading a non-static field with a null target
            // throws, and that is caught.
            Field filed = clz.getField(fieldName);
            return (T) filed.get(null);
        } catch (Throwable e) {
            FunLog.w("[FunReflect|callStaticField] failed: {0}#{1}", classFullName, fieldName, e);
        }
        return null;
    }

    public static Object callStatic(String classFullName, String methodName,
                                    Class<?>[] parameterTypes, Object[] args) {
        try {
            Class<?> clz = Class.forName(classFullName);
            // parameterTypes must match the declared types exactly, for example int.class rather
            // than Integer.class, while invoke unboxes the values in args.
            Method method = clz.getMethod(methodName, parameterTypes);
            return method.invoke(null, args);
        } catch (Throwable e) {
            FunLog.w("[FPReflect|callStatic] failed: {0}#{1}\n{2}", classFullName, methodName, e);
        }
        return null;
    }
}
