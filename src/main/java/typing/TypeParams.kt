package typing

/**
 * Marker interface carrying two type parameters.
 *
 * @param P The type of the first parameter.
 * @param Q The type of the second parameter.
 */
interface TypeParams<P, Q>
