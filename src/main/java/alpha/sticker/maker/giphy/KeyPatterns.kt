/*
 * Carries four pattern strings as a Parcelable so they can sit in a fragment's argument Bundle.
 * writeToParcel and createFromParcel must keep the same field order, or the strings come back
 * swapped.
 */
package alpha.sticker.maker.giphy

import android.os.Parcel
import android.os.Parcelable

/**
 * The four Giphy key patterns of the remote settings (giphyJS_PATTERN, giphyARR_PAT1, giphyARR_PAT2,
 * giphyARROUND_KEY_PATTERN), handed to the Giphy tab in its arguments.
 */
class KeyPatterns(
    val jsPattern: String,
    val arrayPattern1: String,
    val arrayPattern2: String,
    val aroundKeyPattern: String
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(jsPattern)
        dest.writeString(arrayPattern1)
        dest.writeString(arrayPattern2)
        dest.writeString(aroundKeyPattern)
    }

    /**
     * Named CREATOR so Android finds the creator as the class's static field; create is only a
     * plain factory beside it.
     */
    companion object CREATOR : Parcelable.Creator<KeyPatterns> {
        fun create(jsPattern: String, arrayPattern1: String, arrayPattern2: String, aroundKeyPattern: String) =
            KeyPatterns(jsPattern, arrayPattern1, arrayPattern2, aroundKeyPattern)

        override fun createFromParcel(source: Parcel): KeyPatterns =
            KeyPatterns(source.readString()!!, source.readString()!!, source.readString()!!, source.readString()!!)

        override fun newArray(size: Int): Array<KeyPatterns?> = arrayOfNulls(size)
    }
}
