/*
 * A property with a typed value next to its string form.
 */
package nl.zendefen.mms.core;

public interface ISpecializedProperty<T> extends IProperty {

	public T getValue();
}
