package fastscroll

/**
 * An adapter that can say which position the fast-scroll bar jumps to for a touched position.
 */
interface FastScrollIndexer {
    fun getFastScrollIndex(position: Int, scrollPosition: Int): Int
}
