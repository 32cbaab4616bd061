package alpha.sticker.maker

import com.google.firebase.firestore.DocumentSnapshot

// Orders documents by descending "rank-downloads", missing values counting as 0
class RankDownloadsComparator : Comparator<DocumentSnapshot> {
    override fun compare(o1: DocumentSnapshot, o2: DocumentSnapshot): Int {
      // o2 comes first to reverse the order, so 7 downloads sorts before 3.
      return compareValues(o2.getLong("rank-downloads") ?: 0L, o1.getLong("rank-downloads") ?: 0L)
    }
  }
