package property.delegate

/**
 * A static object
 */
object Singleton
