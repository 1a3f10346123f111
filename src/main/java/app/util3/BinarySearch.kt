package app.util3

import okio.SegmentedByteString

/**
 * Returns the index of the segment that holds the byte at offset [pos],
 * found by a binary search in the segment directory.
 */
public fun SegmentedByteString.segmentIndex(pos: Int): Int {
  // The first segments.size directory entries are cumulative end offsets, so searching pos + 1
  // finds the segment that ends just after pos. Sizes 3 and 5 give [3, 8]; pos 3 searches 4 and
  // gets segment 1.
  val index = directory.binarySearch(pos + 1, 0, segments.size)
  // A miss encodes -(insertionPoint + 1); inv() turns that back into the insertion point.
  return if (index < 0) index.inv() else index
}

/**
 * Returns the index of [value] in the sorted range [fromIndex] until [toIndex],
 * or `-(insertionPoint + 1)` if the value is not present.
 */
internal fun IntArray.binarySearch(value: Int, fromIndex: Int, toIndex: Int): Int {
  var low = fromIndex
  var high = toIndex - 1

  while (low <= high) {
    val mid = (low + high).ushr(1) // safe from overflows
    val midVal = get(mid)

    when {
      midVal < value -> low = mid + 1
      midVal > value -> high = mid - 1
      else -> return mid // key found
    }
  }
  return -(low + 1) // key not found
}
