/*
 * Decides whether an object may pass.
 */
package nl.zendefen.core.framework.filters;

public interface IFilter<T>
{
	boolean isAllowed(T obj);
}
