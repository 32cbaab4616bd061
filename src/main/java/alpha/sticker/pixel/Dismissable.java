/*
 * Declares one dismiss operation that returns a Dismissable.
 */
package alpha.sticker.pixel;

public interface Dismissable {
    Dismissable dismiss();
}
