package alpha.sticker.firestore;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.Exclude;

/**
 * Base of the Firestore models: the id and reference of the document a model was read from. Neither
 * is a document field.
 */
public class FirestoreModel {

 @Exclude
 protected String firebaseId;
 @Exclude
 protected DocumentReference documentReference;

 @Exclude
 public String getFirebaseId() {
  return firebaseId;
 }

 @Exclude
 public DocumentReference getDocumentReference() {
  return documentReference;
 }

 @Exclude
 public FirestoreModel withId(String id) {
  this.firebaseId = id;
  return this;
 }

 @Exclude
 public FirestoreModel withDocumentReference(DocumentReference documentReference) {
  this.documentReference = documentReference;
  return this;
 }

}
