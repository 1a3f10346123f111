package translation;

/**
 * A translator kept by TranslatorHolder; nothing calls it yet.
 */
public interface Translator {
}
