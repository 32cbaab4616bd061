/*
 * Subjects a filter can target, either tags or app access.
 */
package app.ads;

public enum FilterSubject {
	TAGS,
	APP_ACCESS
}
