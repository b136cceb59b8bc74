/*
 * A property bound to a getter and a setter method of a target object, found by name (public or
 * not, in the target's class or a superclass); the setter takes one argument of the given value
 * class.
 */
package nl.zendefen.mms.settings.properties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.settings.base.SpecializedPropertyBase;

public class ReflectionMethodProperty<T, V> extends SpecializedPropertyBase<T> {

	private final Object target;
	private final Method getter, setter;

	/**
	 * @param forceAccess make non-public methods accessible
	 * @throws NoSuchMethodException when a method is not found
	 */
	public ReflectionMethodProperty(String id, String displayname, String description, IPropertyAdapter<T> adapter,
			Object target, Class<V> valueClass, String getterName, String setterName, boolean forceAccess) throws NoSuchMethodException {
		super(id, displayname, description, adapter);
		this.target = Objects.requireNonNull(target);
		this.getter = findMethod(target.getClass(), getterName);
		this.setter = findMethod(target.getClass(), setterName, valueClass);
		if(forceAccess) {
			getter.setAccessible(true);
			setter.setAccessible(true);
		}
	}

	private static Method findMethod(Class<?> cls, String name, Class<?>... args) throws NoSuchMethodException {
		for(Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, args);
			} catch(NoSuchMethodException e) {
				// try the superclass
			}
		}
		throw new NoSuchMethodException("No method " + name + " in " + cls.getName() + " or its superclasses");
	}

	private Object invoke(Method m, Object... args) {
		try {
			return m.invoke(target, args);
		} catch(IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch(InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T getValueInternal() {
		return (T) invoke(getter);
	}

	@Override
	protected void setValueInternal(T value) {
		invoke(setter, value);
	}
}
