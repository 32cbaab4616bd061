/*
 * Groups four public integer constants in an abstract class that is never instantiated directly.
 */
package app.ids2;

public abstract class ResIdsB {
  public static final int firstResId = 2131099772;

  public static final int secondResId = 2131099787;

  public static final int thirdResId = 2131100803;

  public static final int fourthResId = 2131100814;
}
