/*
 * Holds two public integer constants in an abstract, never-instantiated class.
 */
package app.ids2;

public abstract class ResIdsG {
  public static final int firstResId = 2131951670;

  public static final int secondResId = 2131952139;
}
