/*
 * Checks AndroidContactOracle against contacts inserted through ContactsProviderStub. It covers
 * matching across number formats, tail matching, misses, and null once READ_CONTACTS is denied.
 */
package jp.solvitix.spoofguard

import android.Manifest
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidContactOracleTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun looksUpContactsInAnyFormat() {
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
        for ((name, number) in listOf("田中" to "+81 3-1234-5678", "Bob" to "+1 415-555-2671"))
            app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
                put(Phone.DISPLAY_NAME, name); put(Phone.NUMBER, number)
            })
        val oracle = AndroidContactOracle(app)
        // The permission is granted after the oracle is built; this works because the oracle
        // checks it on each lookup.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        assertEquals("田中", oracle.nameOf("0312345678"))
        // 155552671 is the last nine digits of Bob's number, so the tail lookup finds him.
        assertEquals("Bob", oracle.nameByTail("155552671"))
        assertNull(oracle.nameOf("0312345679"))
        assertNull(oracle.nameByTail("999999999"))

        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)
        // The same instance returns null once the permission is revoked.
        assertNull(oracle.nameOf("0312345678"))
    }
}
