package sections

/**
 * An adapter whose items fall into titled sections (dates, letters): the first position of each
 * section by its key, and the title shown for a position.
 */
interface SectionIndexer {
    fun getDateIndexMap(): HashMap<String, Int>
    fun getSectionTitle(sectionIndex: Int, scrollPosition: Int): String
}
