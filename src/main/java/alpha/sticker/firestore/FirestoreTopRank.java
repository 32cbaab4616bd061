/*
 * Holds the collection name for rank documents and, in a nested class, the document id and the
 * three field keys of the shared-stickers ranking.
 */
package alpha.sticker.firestore;

import com.google.firebase.firestore.IgnoreExtraProperties;

@IgnoreExtraProperties
public class FirestoreTopRank extends FirestoreModel {

 public static final String COLLECTION = "top-ranks";

 public FirestoreTopRank() {
 }

 public static class SharedStickersRanks {
  public static final String DOCUMENT_ID = "shared-stickers";

  public static final String TOP_1000_FIELD = "top-1000";
  public static final String TOP_2000_FIELD = "top-2000";
  public static final String TOP_4000_FIELD = "top-4000";

 }

}
