/*
 * Describes a sticker pack: its identity, publisher details, tray image, flags and list of Sticker
 * objects, and passes it between Android components as a Parcelable. Both the main constructor and
 * the parcel-reading constructor clean up the name and publisher, so the text has the same form
 * however the pack was built. Stickers, metadata, the loaded state and the Play Store link are set
 * through setters after construction, and sortStickers orders the current sticker list by weight.
 * Metadata and the enabled flag are not parcelled, so a pack read from a parcel has null metadata
 * and enabled set to true.
 */
package alpha.sticker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import alpha.draw.store.StickerEntities;

public class StickerPack implements Parcelable
{
    public String identifier;
    public String name;
    public String publisher;
    public String trayImageFile;
    private StickerEntities.StickerPackData metadata;
    public final String publisherEmail;
    public final String publisherWebsite;
    public final String privacyPolicyWebsite;
    public final String licenseAgreementWebsite;
    public String androidPlayStoreLink;
    /**
     * The main constructor puts this placeholder in place of a null or blank name or publisher, so
     * neither is ever empty afterwards.
     */
    public static final String EMPTY_INPUT = ".";
    public int version;
    public boolean animated;
    public boolean licensed;
    /**
     * Defaults to true. Because it is not written to the parcel, a pack read back from a parcel is
     * enabled again even if it was disabled before.
     */
    private boolean enabled = true;
    public String imageDataVersion;
    private boolean loaded;

    private List<Sticker> stickers;

    public StickerPack(String identifier, String name, String publisher, String trayImageFile, String publisherEmail,
        String publisherWebsite, String privacyPolicyWebsite, String licenseAgreementWebsite, int version,
        boolean animated, boolean licensed)
    {
        this.identifier = identifier;
        this.publisher = (publisher == null || publisher.isBlank() ? EMPTY_INPUT : publisher).trim();
        // A null or blank name becomes "."; otherwise every " - FSM" is removed and the
        // surrounding whitespace is trimmed, so "Cats - FSM " becomes "Cats".
        this.name = (name == null || name.isBlank() ? EMPTY_INPUT : name).replace(" - FSM", "").trim();
        this.trayImageFile = trayImageFile;
        this.version = version;
        this.animated = animated;
        this.licensed = licensed;
        this.publisherEmail = publisherEmail;
        this.publisherWebsite = publisherWebsite;
        this.privacyPolicyWebsite = privacyPolicyWebsite;
        this.licenseAgreementWebsite = licenseAgreementWebsite;
        this.androidPlayStoreLink = "";
        this.imageDataVersion = "";
    }

    public StickerEntities.StickerPackData getMetadata()
    {
        return this.metadata;
    }

    public boolean getLoaded()
    {
        return this.loaded;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public List<Sticker> getStickers()
    {
        return this.stickers;
    }

    public boolean getEnabled()
    {
        return this.enabled;
    }

    public void setAndroidPlayStoreLink(String androidPlayStoreLink)
    {
        this.androidPlayStoreLink = androidPlayStoreLink;
    }

    public void setMetadata(StickerEntities.StickerPackData metadata)
    {
        this.metadata = metadata;
    }

    public void setImageDataVersion(String imageDataVersion)
    {
        this.imageDataVersion = imageDataVersion;
    }

    public void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }

    public void setStickers(List<Sticker> stickers)
    {
        this.stickers = stickers;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Sorts the current sticker list in place by ascending weight, which changes the same list
     * object that setStickers received or getStickers returns. Collections.sort is stable, so
     * stickers with equal weight keep their order; for example, weights 2.0, 0.5, 1.0 become 0.5,
     * 1.0, 2.0.
     */
    public void sortStickers()
    {
        Collections.sort(this.stickers, new Comparator<Sticker>() {
            @Override
            public int compare(Sticker o1, Sticker o2)
            {
                return Float.compare(o1.weight, o2.weight);
            }
        });
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.identifier);
        dest.writeString(this.publisher);
        dest.writeString(this.name);
        dest.writeString(this.trayImageFile);
        dest.writeInt(this.version);
        dest.writeByte((byte) (this.animated ? 1 : 0));
        dest.writeByte((byte) (this.licensed ? 1 : 0));
        dest.writeString(this.publisherEmail);
        dest.writeString(this.publisherWebsite);
        dest.writeString(this.privacyPolicyWebsite);
        dest.writeString(this.licenseAgreementWebsite);
        dest.writeString(this.imageDataVersion);
        // The sticker list is written in the middle of the stream, so the reader must call
        // createTypedArrayList at exactly this position to keep the later fields aligned.
        dest.writeTypedList(this.stickers);
        dest.writeString(this.androidPlayStoreLink);
        dest.writeByte((byte) (this.loaded ? 1 : 0));
    }

    protected StickerPack(Parcel in)
    {
        this.identifier = in.readString();
        this.publisher = in.readString().trim();
        // Applies the same cleanup as the main constructor, so a name read back from a parcel is
        // in the same form.
        this.name = in.readString().replace(" - FSM", "").trim();
        this.trayImageFile = in.readString();
        this.version = in.readInt();
        this.animated = in.readByte() != 0;
        this.licensed = in.readByte() != 0;
        this.publisherEmail = in.readString();
        this.publisherWebsite = in.readString();
        this.privacyPolicyWebsite = in.readString();
        this.licenseAgreementWebsite = in.readString();
        this.imageDataVersion = in.readString();
        this.stickers = in.createTypedArrayList(Sticker.CREATOR);
        this.androidPlayStoreLink = in.readString();
        this.loaded = in.readByte() != 0;
    }

    public static final Parcelable.Creator<StickerPack> CREATOR = new Parcelable.Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel source)
        {
            return new StickerPack(source);
        }

        @Override
        public StickerPack[] newArray(int size)
        {
            return new StickerPack[size];
        }
    };
}
