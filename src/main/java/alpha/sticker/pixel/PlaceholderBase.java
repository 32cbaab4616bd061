/*
 * An empty abstract class with no members or behavior of its own.
 */
package alpha.sticker.pixel;

public abstract class PlaceholderBase {
}
