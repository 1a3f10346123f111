package utils

/**
 * Turns a typed search into the pattern the contact queries match against a contact's lower-case
 * search text (`LIKE '%' || pattern || '%'`): the words in order, any gap between them, so "bob
 * baker" finds "bob  baker" (no middle name). An empty or blank term matches every contact.
 */
fun ftsTokenize(term: String): String =
    term.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString("%")

/**
 * The same pattern for API 26-27, whose full-text tokenizer split words differently; the queries
 * here match with LIKE, so both levels take the same pattern.
 */
fun ftsTokenizeA8Hack(term: String): String = ftsTokenize(term)
