/*
 * Keeps the Translator list passed to its constructor in a read-only property.
 */
package app.translator

import translation.Translator

class TranslatorHolder{
    val translators:List<Translator>

    constructor(translators:List<Translator>){
        this.translators = translators
    }
}
