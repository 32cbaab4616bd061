/*
 * Comparison operators a filter can apply, including a text prefix match.
 */
package app.ads;

public enum FilterOperator {
	EQUAL, LESS_THAN, LESS_EQUAL_THAN, MORE_THAN, MORE_EQUAL_THAN, TEXT_START_WITH
}
