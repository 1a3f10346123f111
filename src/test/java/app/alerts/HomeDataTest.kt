package app.alerts

import app.api.VMSService
import com.seltetor.cheetahdirectoryandroidlib.networking.moshi.MyMoshi
import com.seltetor.cheetahdirectoryandroidlib.realmdata.AlertRM
import com.seltetor.cheetahdirectoryandroidlib.realmdata.BrowserType
import com.seltetor.cheetahdirectoryandroidlib.realmdata.GroupDataRM
import com.seltetor.cheetahdirectoryandroidlib.realmdata.TileDataRM
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import stubserver.DirectoryServer
import java.util.Date

/** The group feed of the stand-in server becomes the home page's tiles, submenus and slider alerts in Realm. */
@RunWith(RobolectricTestRunner::class)
class HomeDataTest {

    private lateinit var server: DirectoryServer
    private lateinit var realm: Realm

    @Before
    fun setUp() {
        server = DirectoryServer.start(0)
        realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.deleteAll()
        realm.commitTransaction()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun groupFeedGivesTilesSubmenusAndSliderAlerts() {
        // As GroupJSONDataAsyncCallable reads a hierarchy_feed app: the signed URL, through VMSService.
        val signedUrl = server.signedAppUrl(110, 1001)
        val service = Retrofit.Builder().baseUrl("$signedUrl&uwectype=json")
            .addConverterFactory(MyMoshi.converterFactory()).build().create(VMSService::class.java)
        val club = service.getGroupData(signedUrl).execute().body()!!.groups.single { it.extGroupId == "G10" }

        realm.beginTransaction()
        realm.copyToRealmOrUpdate(GroupDataRM(club, 10L, realm))
        realm.commitTransaction()

        val group = realm.where(GroupDataRM::class.java).equalTo("groupId", 10L).findFirst()!!
        val top = group.tileItems.where().equalTo("isTopLevel", true).sort("position").findAll()
        assertEquals(listOf("Contacts", "Favourites", "Activity", "Calendar", "Check-in", "More"), top.map { it.title })
        assertEquals(listOf("Club website", "Club rules", "Membership card"), top.last().submenuItems.map { it.title })
        val rules = realm.where(TileDataRM::class.java).equalTo("title", "Club rules").findFirst()!!
        assertEquals(BrowserType.INTERNAL, rules.browserType)

        val sliders = realm.where(AlertRM::class.java).equalTo("alertTypeStr", "slider").equalTo("groupId", 10L)
            .greaterThan("endDate", Date()).findAll()
        assertEquals(setOf("Swimming gala on Saturday", "New club kit"), sliders.map { it.title }.toSet())
    }
}
