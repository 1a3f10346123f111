package app.state

import android.os.Parcelable
import app.ui.ListState

/**
 * Saved state of the activity feed: upload permissions, list position and whether data was loaded.
 */
class CommentsFragment : ListState() {
    var permissionSet: Set<String>? = null
    var permissionsByGroup: Map<Long, Set<String>>? = null
    var listState: Parcelable? = null
    var allowFiles: Boolean = false
    var allowPhotos: Boolean = false
    var allowPosts: Boolean = false
    var dataLoaded: Boolean = false
    var title: String? = null
}
