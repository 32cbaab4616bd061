/*
 * Duration constraint kinds, mapped to fixed integers by TrimmerUtils.modeToValue.
 */
package media;

public enum DurationMode {
  DEFAULT, FIXED_DURATION, MIN_DURATION, MIN_MAX_DURATION
}
