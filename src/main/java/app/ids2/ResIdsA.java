/*
 * Holds one public integer constant in an abstract, never-instantiated class.
 */
package app.ids2;

public abstract class ResIdsA {
  public static final int resId = 2130903041;
}
