/*
 * Part of the stand-in for the POS vendor SDK package com.common.callback (no registry serves the
 * SDK); written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.callback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * What both ...Handler classes do: they stand behind a java.lang.reflect.Proxy of an interface
 * loaded by the service package's class loader, and forward each call to the caller's listener,
 * matching the method by name and parameter types (the two interfaces are different classes
 * when the loaders differ, so the Method object itself cannot be reused). The Object methods are
 * answered for the proxy itself; a call the listener has no method for is dropped and answers the
 * return type's default (null, false, 0).
 */
abstract class ForwardingHandler implements InvocationHandler {
    private final Object target;

    ForwardingHandler(Object target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        Class<?>[] types = method.getParameterTypes();
        if (method.getDeclaringClass() == Object.class) {
            if (name.equals("equals")) {
                return proxy == args[0];
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (name.equals("toString")) {
                return getClass().getSimpleName() + "->" + target;
            }
        }
        if (target != null) {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(name) && Arrays.equals(m.getParameterTypes(), types)) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
            }
        }
        return defaultValue(method.getReturnType());
    }

    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) {
            return null;
        } else if (type == boolean.class) {
            return false;
        } else if (type == char.class) {
            return (char) 0;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        } else if (type == double.class) {
            return 0d;
        } else if (type == byte.class) {
            return (byte) 0;
        } else if (type == short.class) {
            return (short) 0;
        }
        return 0;
    }
}
