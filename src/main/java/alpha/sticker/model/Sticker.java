/*
 * Holds one sticker's image file name, emoji list, animation flag, sort weight and a flagged
 * marker, and passes it between Android components as a Parcelable. The parcel writer and the
 * parcel-reading constructor must keep the same field order; flagged is never parcelled and always
 * comes back false.
 */
package alpha.sticker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Sticker implements Parcelable
{
    public String imageFileName;
    public List emojis;
    public boolean animated;
    public boolean flagged;

    public float weight;

    public Sticker(String imageFileName, List emojis, boolean animated, float weight)
    {
        this.imageFileName = imageFileName;
        this.emojis = emojis;
        this.animated = animated;
        this.flagged = false;
        this.weight = weight;
    }

    public void copyFrom(Sticker sticker)
    {
        this.imageFileName = sticker.imageFileName;
        // Copies the emojis into a new ArrayList so that later edits to either sticker's list
        // leave the other unchanged.
        this.emojis = new ArrayList<>(sticker.emojis);
        this.animated = sticker.animated;
        this.flagged = sticker.flagged;
        this.weight = sticker.weight;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.imageFileName);
        dest.writeStringList(this.emojis);
        // The boolean is stored as one byte, 1 or 0, and the reader treats any nonzero byte as
        // true.
        dest.writeByte((byte) (this.animated ? 1 : 0));
        dest.writeFloat(this.weight);
    }

    protected Sticker(Parcel in)
    {
        this.imageFileName = in.readString();
        this.emojis = in.createStringArrayList();
        this.animated = in.readByte() != 0;
        this.weight = in.readFloat();

        this.flagged = false;
    }

    public static final Parcelable.Creator<Sticker> CREATOR = new Parcelable.Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel source)
        {
            return new Sticker(source);
        }

        @Override
        public Sticker[] newArray(int size)
        {
            return new Sticker[size];
        }
    };
}
