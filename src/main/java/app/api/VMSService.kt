package app.api

import com.seltetor.cheetahdirectoryandroidlib.networking.homepage.GroupsDataContainerJSON
import com.seltetor.cheetahdirectoryandroidlib.networking.homepage.UserDataContainerJSON
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

/** The home-page feeds of the group apps, read from their signed viewer URLs as JSON. */
interface VMSService {

    /** A hierarchy_feed app: the groups' greeting, tiles and slider alerts. */
    @GET
    fun getGroupData(@Url signedUrl: String): Call<GroupsDataContainerJSON>

    /** A user_config_feed app: the user's own home items and popup alerts per group. */
    @GET
    fun getUserData(@Url signedUrl: String): Call<UserDataContainerJSON>
}
