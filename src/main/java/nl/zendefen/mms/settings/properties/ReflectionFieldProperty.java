/*
 * A property bound to a field of a target object (usually a worker's configuration), found by
 * name in the target's class or any superclass. Reading and writing go straight to the field, so
 * the configuration object always holds the current value.
 */
package nl.zendefen.mms.settings.properties;

import java.lang.reflect.Field;
import java.util.Objects;

import nl.zendefen.mms.core.IPropertyAdapter;
import nl.zendefen.mms.settings.base.SpecializedPropertyBase;

public class ReflectionFieldProperty<T> extends SpecializedPropertyBase<T> {

	private final Object target;
	private final Field field;

	/**
	 * @param forceAccess make a private field accessible
	 * @throws NoSuchFieldException when neither the target's class nor a superclass declares the field
	 */
	public ReflectionFieldProperty(String id, String displayname, String description, IPropertyAdapter<T> adapter,
			Object target, String fieldName, boolean forceAccess) throws NoSuchFieldException {
		super(id, displayname, description, adapter);
		this.target = Objects.requireNonNull(target);
		this.field = findField(target.getClass(), fieldName);
		if(forceAccess)
			this.field.setAccessible(true);
	}

	private static Field findField(Class<?> cls, String name) throws NoSuchFieldException {
		for(Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch(NoSuchFieldException e) {
				// try the superclass
			}
		}
		throw new NoSuchFieldException("No field " + name + " in " + cls.getName() + " or its superclasses");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected T getValueInternal() {
		try {
			return (T) field.get(target);
		} catch(IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void setValueInternal(T value) {
		try {
			field.set(target, value);
		} catch(IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
