/*
 * Seeds four contacts, rebuilds the complex contacts from them and creates the view model. It then
 * checks the per-letter section counts and the paged search results, waiting on each LiveData by
 * idling the main looper.
 */
package com.seltetor.cheetahdirectoryandroidlib.viewmodels

import android.os.Looper
import androidx.lifecycle.LiveData
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Contact
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.ComplexHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The contact list's letter sections and search, from the synced contacts in the app's database. */
@RunWith(RobolectricTestRunner::class)
class ContactsViewModelTest {

    private lateinit var model: ContactsViewModel

    /**
     * middle may be null; only contact 1007 has one, and the search test relies on that.
     */
    private fun contact(id: Long, first: String, middle: String?, last: String) = Contact().apply {
        contactId = id
        firstName = first
        middleName = middle
        lastName = last
    }

    @Before
    fun setUp() {
        val db = AppDatabase.shared()
        db.removeAllData()
        db.contactModel().insertContacts(listOf(contact(1001, "Ann", null, "Baker"), contact(1005, "Emma", null, "Baker"),
            contact(1002, "Ben", null, "Carter"), contact(1007, "Grace", "May", "Hall")))
        // Runs after all four inserts, so it works over every stored row.
        ComplexHelper.recreateComplexContacts()
        model = ContactsViewModel(RuntimeEnvironment.getApplication())
    }

    /**
     * Waits up to five seconds. If no value comes, the !! turns the missing value into a
     * NullPointerException that fails the test.
     */
    private fun <T> valueOf(data: LiveData<T>): T {
        data.observeForever { }
        val end = System.currentTimeMillis() + 5000
        while (data.value == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return data.value!!
    }

    /**
     * Turns each section into a letter-to-rowcount map; the default empty search returns all four
     * contacts.
     */
    private fun sections(search: String = "") =
        valueOf(model.getContactsStats(searchTerm = search)).associate { it.letter to it.rowcount }

    @Test
    fun contactsComeInLetterSectionsAndTheSearchNarrowsThem() {
        // Sections follow the last name: both Baker contacts fall under B, giving 2.
        assertEquals(mapOf("B" to 2, "C" to 1, "H" to 1), sections())
        // Leading, trailing and repeated spaces don't change the match; only contact 1001 is
        // found.
        assertEquals(mapOf("B" to 1), sections("  Ann   Baker "))
        // the words of a search may have other names between them (here the middle name)
        assertEquals(mapOf("H" to 1), sections("grace hall"))

        val bakers = valueOf(model.getContacts(searchTerm = "baker"))
        // loadAround(0) loads the first page so snapshot holds real items. Contacts 1001 and 1005
        // come back in that order.
        bakers.loadAround(0)
        assertEquals(listOf("Ann", "Emma"), bakers.snapshot().map { it.firstName })
    }
}
