/*
 * Finds a method by exact name and parameter types, starting at the given class and walking up its
 * superclasses. It makes the method accessible, then invokes it on an instance or statically.
 */
package com.ixtatro.toolkit;

import java.lang.reflect.Method;

/**
 * Calls methods by name, including non-public ones declared in a superclass.
 */
public class Reflection {

  public static Object invokeMethod(Object obj, String name) throws ReflectiveOperationException {
    return invokeMethod(obj, name, new Class[0], new Object[0]);
  }

  public static Object invokeMethod(Object obj, String name, Class<?>[] types, Object[] args)
      throws ReflectiveOperationException {
    // The search starts at the object's runtime class, so an override there is found before the
    // superclass's method.
    return findMethod(obj.getClass(), name, types).invoke(obj, args);
  }

  public static Object invokeStaticMethod(Class<?> cls, String name)
      throws ReflectiveOperationException {
    // The receiver is null, which invoke ignores for a static method.
    return findMethod(cls, name, new Class[0]).invoke(null);
  }

  private static Method findMethod(Class<?> cls, String name, Class<?>[] types)
      throws NoSuchMethodException {
    // getDeclaredMethod sees only a class's own methods, private ones included, so each superclass
    // is tried in turn; interfaces are not searched.
    for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
      try {
        Method method = c.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
      } catch (NoSuchMethodException e) {
        // look in the superclass
      }
    }
    // Reached when no class up to Object declares the name with these exact parameter types.
    throw new NoSuchMethodException(cls.getName() + "." + name);
  }
}
