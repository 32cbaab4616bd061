/*
 * Sort keys covering count and name, with no random option.
 */
package app.ads;

public enum SortKey {
	COUNT, NAME
}
