package app.parser

import app.hash.HashParamsBuilder

/**
 * What an app's item-list request carries: the external user and group ids, the hash builder that
 * signs the request, the timeouts (ms), and optional item id and extras ("blockUserId").
 */
class ParserConfig(@JvmField var userId: String?, @JvmField var groupId: String?) {
    @JvmField var token: String? = null
    @JvmField var extras: Map<String, String>? = null
    @JvmField var hashParams: HashParamsBuilder? = null
    @JvmField var fileBucketItemId: String? = null
    /** The reader's role in the app, when its list says so. */
    @JvmField var userRole: String? = null
    var connectTimeout: Long = 15000
    var readTimeout: Long = 30000

    constructor(userId: String?, groupId: String?, token: String?) : this(userId, groupId) {
        this.token = token
    }

    constructor(userId: String?, groupId: String?, extras: Map<String, String>?) : this(userId, groupId) {
        this.extras = extras
    }
}
