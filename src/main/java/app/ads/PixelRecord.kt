package app.ads

/**
 * One counter row: its key, the stored bits, the hits among them and the number of records
 * shifted in so far.
 */
data class PixelRecord(val key: String, val value: Int, val bitCountMinusOne: Int, val highestBitPosition: Int)

data class LongPixelRecord(val key: String, val value: Long, val bitCountMinusOne: Int, val highestBitPosition: Int)
