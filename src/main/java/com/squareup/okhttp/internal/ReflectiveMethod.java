/*
 * Looks up a public method by name and parameter types on the runtime class of a target object and
 * calls it reflectively. The lookup repeats on every call and nothing is cached. When no matching
 * method exists or it cannot be accessed, invokeOptional returns null while invoke throws
 * AssertionError. Both rethrow a RuntimeException raised inside the called method unwrapped, and
 * wrap any other thrown Throwable in an AssertionError.
 */
package com.squareup.okhttp.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class ReflectiveMethod<T> {
	private final String methodName;
	private final Class<?>[] parameterTypes;
	/**
	 * A null returnType skips the return-type check, so any return type matches.
	 */
	private final Class<?> returnType;

	public ReflectiveMethod(Class<?> returnType, String methodName, Class<?>... parameterTypes) {
		this.returnType = returnType;
		this.methodName = methodName;
		this.parameterTypes = parameterTypes;
	}

	public final boolean isSupported(T upgradeTarget) {

		return (findMethod(upgradeTarget.getClass()) != null);
	}

	private Object invokeOptionalMethod(T upgradeTarget, Object... args) throws InvocationTargetException {
		Method method = findMethod(upgradeTarget.getClass());
		if (method == null) {
			return null;
		}

		try {
			return method.invoke(upgradeTarget, args);
		} catch (IllegalAccessException e) {
			// An access failure is treated like a missing method, so the caller gets null.
			return null;
		}
	}

	public final Object invokeOptional(T upgradeTarget, Object... args) {
		try {
			return invokeOptionalMethod(upgradeTarget, args);
		} catch (InvocationTargetException e) {
			// Unwrap the reflection wrapper so callers see the exception the target method itself
			// threw.
			Throwable targetException = e.getTargetException();
			if (targetException instanceof RuntimeException) {
				throw (RuntimeException) targetException;
			}

			AssertionError error = new AssertionError("Unexpected exception");
			error.initCause(targetException);
			throw error;
		}
	}

	private Object invokeRequiredMethod(T upgradeTarget, Object... args) throws InvocationTargetException {
		Method method = findMethod(upgradeTarget.getClass());
		if (method == null) {
			throw new AssertionError("Method " + methodName + " not supported for object " + upgradeTarget);
		}

		try {
			return method.invoke(upgradeTarget, args);
		} catch (IllegalAccessException e) {

			AssertionError error = new AssertionError("Unexpectedly could not call: " + method);
			error.initCause(e);
			throw error;
		}
	}

	public final Object invoke(T upgradeTarget, Object... args) {
		try {
			return invokeRequiredMethod(upgradeTarget, args);
		} catch (InvocationTargetException e) {
			Throwable targetException = e.getTargetException();
			if (targetException instanceof RuntimeException) {
				throw (RuntimeException) targetException;
			}

			AssertionError error = new AssertionError("Unexpected exception");
			error.initCause(targetException);
			throw error;
		}
	}

	private Method findMethod(Class<?> upgradeTargetClass) {
		Method method = null;
		// A null methodName never matches, so isSupported is false, invokeOptional returns null
		// and invoke throws.
		if (this.methodName != null) {
			method = getPublicMethod(upgradeTargetClass, this.methodName, this.parameterTypes);
			// The found method's return type must be assignable to returnType. With returnType
			// Object any method passes, while with returnType String a method declared to return
			// Object is rejected.
			if (method != null && this.returnType != null && !this.returnType.isAssignableFrom(method.getReturnType())) {
				method = null;
			}
		}

		return method;
	}

	private static Method getPublicMethod(Class<?> upgradeTargetClass, String methodName, Class<?>[] parameterTypes) {
		Method method = null;

		try {
			method = upgradeTargetClass.getMethod(methodName, parameterTypes);
			int modifiers = method.getModifiers();
			if ((modifiers & Modifier.PUBLIC) == 0) {
				method = null;
			}
		} catch (NoSuchMethodException e) {
		}

		return method;
	}
}
