/*
 * Fields a list can be sorted by, including a random order.
 */
package app.ads;

public enum SortField {
	COUNT, NAME, RANDOM
}
