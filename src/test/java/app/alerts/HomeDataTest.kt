/*
 * Turns the group and user feeds of a local DirectoryServer into Realm rows and checks what the
 * home page will read from them. Each test starts the server on a free port and empties the
 * default Realm. It then fetches a feed for contact 1001 through a Retrofit VMSService built on
 * the signed app URL. The single entry for external group G10 is copied into Realm under group id
 * 10. The group feed must be stored before the user feed, and popup schedules are built from the
 * stored alerts only when AlertManager.syncPopupSchedules is called.
 */
package app.alerts

import app.api.VMSService
import com.seltetor.cheetahdirectoryandroidlib.networking.moshi.MyMoshi
import com.seltetor.cheetahdirectoryandroidlib.realmdata.AlertRM
import com.seltetor.cheetahdirectoryandroidlib.realmdata.BrowserType
import com.seltetor.cheetahdirectoryandroidlib.realmdata.GroupDataRM
import com.seltetor.cheetahdirectoryandroidlib.realmdata.TileDataRM
import com.seltetor.cheetahdirectoryandroidlib.realmdata.UserDataRM
import com.seltetor.cheetahdirectoryandroidlib.realmdata.AlertScheduleRM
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
        // Port 0 makes the server take a free port; signedAppUrl builds its URLs on that port.
        server = DirectoryServer.start(0)
        realm = Realm.getDefaultInstance()
        // Realm writes must happen inside a transaction. Wiping everything keeps rows left by
        // another test out of these queries.
        realm.beginTransaction()
        realm.deleteAll()
        realm.commitTransaction()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /** As GroupJSONDataAsyncCallable reads a feed app: its signed URL, through VMSService. */
    private fun service(signedUrl: String): VMSService = Retrofit.Builder().baseUrl("$signedUrl&uwectype=json")
        .addConverterFactory(MyMoshi.converterFactory()).build().create(VMSService::class.java)

    private fun storeGroupFeed() {
        val signedUrl = server.signedAppUrl(110, 1001)
        // body()!! fails on an empty or error response. single throws unless exactly one group has
        // external id G10, so a missing or duplicated group fails here.
        val club = service(signedUrl).getGroupData(signedUrl).execute().body()!!.groups.single { it.extGroupId == "G10" }
        realm.beginTransaction()
        // Group id 10 is the key the assertions query by. copyToRealmOrUpdate replaces a row with
        // the same primary key instead of adding a second one.
        realm.copyToRealmOrUpdate(GroupDataRM(club, 10L, realm))
        realm.commitTransaction()
    }

    @Test
    fun groupFeedGivesTilesSubmenusAndSliderAlerts() {
        storeGroupFeed()

        val group = realm.where(GroupDataRM::class.java).equalTo("groupId", 10L).findFirst()!!
        // Only top-level tiles, ordered by position, form the home grid; the submenus hang off the
        // last one, "More".
        val top = group.tileItems.where().equalTo("isTopLevel", true).sort("position").findAll()
        assertEquals(listOf("Contacts", "Favourites", "Groups", "Activity", "Calendar", "Check-in", "My profile", "More"), top.map { it.title })
        assertEquals(listOf("Club website", "Club rules", "Membership card"), top.last().submenuItems.map { it.title })
        val rules = realm.where(TileDataRM::class.java).equalTo("title", "Club rules").findFirst()!!
        assertEquals(BrowserType.INTERNAL, rules.browserType)

        // The endDate filter keeps only sliders that have not yet expired. The titles are compared
        // as a set because the query does not sort them.
        val sliders = realm.where(AlertRM::class.java).equalTo("alertTypeStr", "slider").equalTo("groupId", 10L)
            .greaterThan("endDate", Date()).findAll()
        assertEquals(setOf("Swimming gala on Saturday", "New club kit"), sliders.map { it.title }.toSet())
    }

    @Test
    fun userFeedPicksTheHomeTilesAndSchedulesItsPopupAlert() {
        // The group feed goes in first, so both feeds of group 10 are stored before the user data
        // is built.
        storeGroupFeed()
        val signedUrl = server.signedAppUrl(111, 1001)
        val mine = service(signedUrl).getUserData(signedUrl).execute().body()!!.groupData.single { it.extGroupId == "G10" }
        realm.beginTransaction()
        realm.copyToRealmOrUpdate(UserDataRM(10L, mine, realm))
        realm.commitTransaction()

        val user = realm.where(UserDataRM::class.java).equalTo("groupId", 10L).findFirst()!!
        // The home items are sorted in memory by position before their titles are compared.
        assertEquals(listOf("Contacts", "Favourites", "Groups", "Activity", "Calendar", "Check-in", "My profile", "More"),
            user.homeItems.sortedBy { it.position }.map { it.title })

        // Schedules exist only after this call. The one-item list proves that only the popup alert
        // is scheduled and the group's slider alerts are not.
        AlertManager.syncPopupSchedules()
        val schedules = realm.where(AlertScheduleRM::class.java).findAll()
        assertEquals(listOf("Check your details"), schedules.map { it.alert!!.title })
    }
}
