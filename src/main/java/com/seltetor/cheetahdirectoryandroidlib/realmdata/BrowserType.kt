package com.seltetor.cheetahdirectoryandroidlib.realmdata

/** Where a tile's URL opens: in the app's web screen or in the device's browser (Custom Tab). */
enum class BrowserType {
    INTERNAL, EXTERNAL
}
