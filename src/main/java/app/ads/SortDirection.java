/*
 * Ascending or descending order, applied to a chosen sort field.
 */
package app.ads;

public enum SortDirection {
	ASC, DESC
}
