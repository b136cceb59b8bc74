/*
 * How a filter's condition is applied: REQUIRE passes objects meeting it, DENY those failing it.
 */
package nl.zendefen.core.framework.filters;

public enum FilterType
{
	REQUIRE, DENY
}
