/*
 * Holds one public integer constant in an abstract, never-instantiated class.
 */
package app.ids2;

public abstract class ResIdsC {
  public static final int resId = 2131166205;
}
