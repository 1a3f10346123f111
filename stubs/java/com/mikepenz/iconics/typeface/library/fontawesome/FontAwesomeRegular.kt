// Stand-in for FontAwesomeRegular of com.mikepenz:fontawesome-typeface (the "far" face, shipped by later
// versions of that artifact than the build's 5.9.0.0-kotlin, which has only the solid face FontAwesome).
// Without the regular font there is no "far" icon: `icons` is empty, so callers fall back to the solid
// ("faw") icons, as they do for a name the regular face lacks.
package com.mikepenz.iconics.typeface.library.fontawesome

object FontAwesomeRegular {
    /** The face's icon keys ("far_" + name with underscores); none without the font. */
    val icons: List<String> = emptyList()
}
