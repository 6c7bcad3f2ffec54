package me.lanlalin.ppme.util;

import java.lang.reflect.InvocationTargetException;

public final class Reflect
{
    /** 反射函数调用，返回null，如果目标方法不存在或者调用异常 */
    public static Object invokeSafely(Object target, String method, Object... args)
    {
        try
        {
            return (target instanceof String) ?
                    invokeStaticByName(String.class.cast(target), method, args) :
                    (target instanceof Class<?>) ? invokeStatic((Class<?>) target, method, args) :
                            invokeOnObject(target, method, args);
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /** 反射调用函数 */
    public static Object invokeOnObject(Object target, String method, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        final Class<?> clazz = target.getClass();
        return clazz.getMethod(method, paramTypes(args)).invoke(target, args);
    }

    /** 反射调用静态函数 */
    public static Object invokeStaticByName(String className, String method, Object... args)
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        final Class<?> clazz = Class.forName(className);
        return invokeStatic(clazz, method, args);
    }

    /** 反射调用静态函数 */
    public static Object invokeStatic(Class<?> clazz, String method, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        return clazz.getMethod(method, paramTypes(args)).invoke(null, args);
    }

    public static Class<?>[] paramTypes(Object... args)
    {
        if (args == null)
        {
            return new Class<?>[0];
        }
        else
        {
            final Class<?>[] types = new Class<?>[args.length];
            int i = 0;
            for (final Object arg : args)
            {
                types[i++] = arg.getClass();
            }
            return types;
        }
    }

}
