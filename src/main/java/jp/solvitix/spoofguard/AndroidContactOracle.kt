/*
 * Answers contact-name lookups by scanning the phone numbers in the contacts provider. Both
 * lookups share one scan: it normalizes each stored number and stops at the first match. The
 * READ_CONTACTS check runs on every lookup, so granting or revoking it takes effect without
 * building a new instance.
 */
package jp.solvitix.spoofguard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat

/**
 * 連絡先（ContactsContract の電話番号）から登録名を引く [ContactOracle]。
 * 表記の違う番号も NumberUtil で揃えて比べる。READ_CONTACTS がなければ常に null。
 */
class AndroidContactOracle(private val ctx: Context) : ContactOracle {

    override fun nameOf(normalized: String): String? {
        // Both sides go through NumberUtil.listKey, so the test finds "+81 3-1234-5678" by
        // "0312345678".
        val key = NumberUtil.listKey(normalized)
        return find { NumberUtil.listKey(it) == key }
    }

    /**
     * Compares the last tail.length characters of each stored number with tail, and the first
     * contact that matches wins.
     */
    override fun nameByTail(tail: String): String? = find { NumberUtil.tail(it, tail.length) == tail }

    private fun find(match: (String) -> Boolean): String? {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) !=
            PackageManager.PERMISSION_GRANTED
        ) return null
        // An exception from the provider gives null, the same result as no match.
        return runCatching {
            ctx.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ),
                null, null, null
            )?.use { c ->
                while (c.moveToNext()) {
                    val n = NumberUtil.normalize(c.getString(1))
                    // As in ContactGuardActivity, a contact without a name is named by its number.
                    if (n.isNotEmpty() && match(n)) return@use c.getString(0) ?: n
                }
                // Reached only when no row matched, or when the cursor was empty.
                null
            }
        }.getOrNull()
    }
}
