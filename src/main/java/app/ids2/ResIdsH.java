/*
 * Holds one public integer constant in an abstract, never-instantiated class.
 */
package app.ids2;

public abstract class ResIdsH {
  public static final int resId = 2132018548;
}
