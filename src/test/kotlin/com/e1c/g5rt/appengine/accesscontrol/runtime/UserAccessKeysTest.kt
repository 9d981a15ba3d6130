/*
 * Checks how the access control module keeps the per-user access key table and the current
 * request's keys. Each test starts from a freshly loaded example application. It works against the
 * rows of the UserAccessKeys view, either changing them directly or changing users, key records
 * and entities through requests. It then compares each user's stored (key type id, key hash) pairs
 * with a set built from the predefined everyone, authenticated and user keys plus the expected
 * extra keys.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime

import application.runtime.server.ExampleApplication
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5rt.appengine.accesscontrol.common.schema.UserAccessKeys
import com.e1c.g5rt.appengine.accesskeys.common.types.AccessKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.AdminKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.AuthenticatedKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.EveryoneKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.UserKeyType
import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyRecord
import com.e1c.g5rt.appengine.core.accesscontrol.common.AccessKey
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlUser
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.UserHandlersContext
import com.e1c.g5rt.appengine.core.entity.common.EntityViewNames
import com.e1c.g5rt.appengine.core.runtime.api.UserHandlersMode
import com.e1c.g5rt.appengine.users.runtime.UserRecord
import com.e1c.g5rt.types.collections.iface.G5ReadableCollection
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UserAccessKeysTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own loaded
     * application, and the field edits and row clears below do not carry over between tests.
     */
    private val app = ExampleApplication().load()
    /**
     * This is the list the view's rows are stored in. keys() reads it after each rebuild, so
     * clearing it or adding to it changes what the module sees.
     */
    private val rows = app.server.database.rows(UserAccessKeys.name)
    /**
     * An HR department key that exists only in memory until a test saves it.
     */
    private val hrKey = AccessKeyRecord(app.departments, UUID.randomUUID(), mutableMapOf("department" to "HR"))

    /**
     * Collects one user's rows as a set of (key type id, key hash) pairs, so row order and
     * duplicate rows do not affect the comparisons.
     */
    private fun keys(user: UserRecord) = rows.filter { it["user_id"] == user.id }.map { it["key_typeId"] to it["key_hash"] }.toSet()

    /**
     * A key type with no explicit key is paired with that type's common key from the application.
     */
    private fun key(type: AccessKeyType, key: AccessKey = app.commonKey(type)) = type.uniqueId to key.hash()

    /**
     * Every expected set holds the everyone, authenticated and per-user keys. Each extra record
     * key is paired with its own type, and any other extra key is treated as the admin type's key.
     */
    private fun base(user: UserRecord, vararg more: AccessKey) =
        setOf(key(EveryoneKeyType.INSTANCE), key(AuthenticatedKeyType.INSTANCE), key(UserKeyType.INSTANCE, app.userKey(user.id))) +
            more.map { key(if (it is AccessKeyRecord) it.g5Type else AdminKeyType.INSTANCE, it) }

    /**
     * The admin's expected keys are the base set plus the common admin key.
     */
    private fun admin(vararg more: AccessKey) = base(app.admin, app.commonKey(AdminKeyType.INSTANCE), *more)

    /** Rebuilding given users replaces their rows by everyone, authenticated, admin, user and application keys. */
    @Test
    fun rebuildsKeysOfGivenUsers() {
        // Removes all rows and plants a stale IT row for alice, so the assertion can show that the
        // rebuild replaces her rows instead of adding to them.
        rows.clear()
        rows += mutableMapOf("user_id" to app.alice.id, "key_typeId" to app.departments.uniqueId, "key_hash" to app.itKey.hash())
        app.system().use { it.accessKeyHandler.rebuildAccessKeys(listOf(app.alice, app.admin)) }
        assertEquals(base(app.alice, app.salesKey), keys(app.alice))
        assertEquals(admin(), keys(app.admin))
        // Bob was not in the list, so after the clear he stays without rows.
        assertEquals(emptySet<Any>(), keys(app.bob))
    }

    /** A key type's rebuild replaces only that type's rows of the given users (all when null); predefined types are skipped. */
    @Test
    fun rebuildsOneKeyType() {
        app.alice.fields["department"] = "IT"
        app.bob.fields["department"] = "Sales"
        app.system().use {
            // Only alice's department rows are rebuilt. Bob still shows the IT key from the loaded
            // data even though his field now says Sales.
            it.accessKeysUpdateHandler.updateAccessKeyUsers(listOf(app.alice), app.departments)
            assertEquals(base(app.alice, app.itKey), keys(app.alice))
            assertEquals(base(app.bob, app.itKey), keys(app.bob))
            // With null users every user's department rows are rebuilt, so bob moves to Sales.
            it.accessKeysUpdateHandler.updateAccessKeyUsers(null, app.departments)
            assertEquals(base(app.bob, app.salesKey), keys(app.bob))
            // A predefined type leaves the rows untouched, so bob keeps Sales.
            it.accessKeysUpdateHandler.updateAccessKeyUsers(null, UserKeyType.INSTANCE)
            assertEquals(base(app.bob, app.salesKey), keys(app.bob))
        }
    }

    /** A rebuild for given keys replaces only those keys' rows. */
    @Test
    fun rebuildsGivenKeys() {
        app.alice.fields["department"] = "IT"
        app.system().use {
            // Adds alice's row for the IT key and leaves her Sales row, because only rows of the
            // given key are replaced.
            it.accessKeysUpdateHandler.updateAccessKeyUsersAndKey(mutableListOf<AccessControlUser>(app.alice), app.departments, app.itKey)
            assertEquals(base(app.alice, app.salesKey, app.itKey), keys(app.alice))
            // Alice's department is now IT, so rebuilding the Sales key for all users drops her
            // Sales row. Bob's IT row is left alone.
            it.accessKeysUpdateHandler.updateAccessKeyUsersAndKey(null, app.departments, app.salesKey)
            assertEquals(base(app.alice, app.itKey), keys(app.alice))
            assertEquals(base(app.bob, app.itKey), keys(app.bob))
        }
    }

    /** Rebuilding all users reads them in parts and rebuilds every one. */
    @Test
    fun rebuildsAllUsersInParts() {
        // The 501 new IT users are rebuilt together with the users already loaded.
        val users = List(501) { UserRecord(UUID.randomUUID(), mutableMapOf("name" to "u$it", "department" to "IT")) }
        users.forEach(app.server.entities::put)
        rows.clear()
        app.system().use { it.accessKeyHandler.rebuildAccessKeys(null) }
        (users + app.bob).forEach { assertEquals(base(it, app.itKey), keys(it)) }
        assertEquals(admin(), keys(app.admin))
        // There are 504 users in all (the 501 added plus alice, bob and admin), and each must end
        // up with exactly four rows.
        assertEquals(504 * 4, rows.size)
    }

    /** A key type handler of the wrong shape (or failing on its argument) gives the module's message; the keys stay. */
    @Test
    fun handlerOfWrongShape() {
        val before = keys(app.alice)
        // The three handlers return a list instead of a map, map each key to a collection of plain
        // strings, and throw. Each must end in the same IllegalArgumentException.
        listOf<(List<AccessKeyRecord>, List<AccessControlUser>) -> Any?>(
            { _, _ -> listOf(1) },
            { k, _ -> k.associateWith { G5ReadableCollection(listOf("alice")) } },
            { _, _ -> throw IllegalArgumentException() },
        ).forEach { handler ->
            app.departments.checkHasAccessKey = handler
            val e = assertThrows<IllegalArgumentException> { app.system().use { it.accessKeyHandler.rebuildAccessKeys(listOf(app.alice)) } }
            assertTrue(e.message!!.startsWith("Обработчик ПроверитьНаличиеКлючейДоступа должен возвращать"), e.message)
            // The failed rebuild must not leave alice's rows cleared or partly written.
            assertEquals(before, keys(app.alice))
        }
    }

    /** The current user's keys are kept for the request and dropped when that user gets keys by a rebuild. */
    @Test
    fun currentUserKeys() {
        app.request(app.alice).use {
            // current() reads the request's keys as hashes. hashes() builds the expected set from
            // base(), dropping the type ids.
            val current = { it.accessKeysProvider.getCurrentUserKeys().map(AccessKey::hash).toSet() }
            val hashes = { more: List<AccessKey> -> base(app.alice, *more.toTypedArray()).map { k -> k.second }.toSet() }
            assertEquals(hashes(listOf(app.salesKey)), current())
            rows.clear()
            // The rows were cleared, but the request still reports its four cached keys, so the
            // keys are not reread from the table.
            assertEquals(4, current().size)
            val update = it.accessKeysUpdateHandler
            // Switching between HR and IT makes every rebuild change alice's expected keys, so a
            // stale cache would fail the check. No HR key exists in this test, so HR leaves only
            // the three base keys.
            listOf<Pair<String, () -> Unit>>(
                "HR" to { it.accessKeyHandler.rebuildAccessKeys(listOf(app.alice)) },
                "IT" to { update.updateAccessKeyUsers(listOf(app.alice), app.departments) },
                "HR" to { it.accessKeyHandler.rebuildAccessKeys(listOf(app.alice)) },
                "IT" to { update.updateAccessKeyUsersAndKey(mutableListOf<AccessControlUser>(app.alice), app.departments, app.itKey) },
            ).forEach { (department, rebuild) ->
                app.alice.fields["department"] = department
                rebuild()
                assertEquals(hashes(listOfNotNull(app.itKey.takeIf { department == "IT" })), current(), department)
            }
        }
    }

    /** Anonymous requests hold the everyone key; the system has no keys to ask for. */
    @Test
    fun anonymousAndSystemKeys() {
        // An anonymous request holds exactly one key, the common everyone key.
        app.request(null).use { assertEquals(listOf(app.commonKey(EveryoneKeyType.INSTANCE).hash()), it.accessKeysProvider.getCurrentUserKeys().map(AccessKey::hash)) }
        val e = assertThrows<IllegalStateException> { app.system().use { it.accessKeysProvider.getCurrentUserKeys() } }
        assertEquals("Keys request for system", e.message)
    }

    /** Another user's keys come with their key types, ordered by type; rows of an unknown key type are skipped. */
    @Test
    fun keysOfAnotherUser() {
        // "Gone" is not a registered key type id, so this row must be left out of the result.
        rows += mutableMapOf("user_id" to app.bob.id, "key_typeId" to "Gone", "key_hash" to app.salesKey.hash())
        val keys = app.request(app.alice).use { it.accessKeysProvider.getAccessKeysByUser(app.bob.id).map { k -> (k.g5Type as AccessKeyType).uniqueId to k.hash() } }
        val user = app.userKey(app.bob.id)
        // This list is compared in order, so the order of the result is checked as well as its
        // content.
        assertEquals(
            listOf(key(AuthenticatedKeyType.INSTANCE), key(app.departments, app.itKey), key(EveryoneKeyType.INSTANCE), key(UserKeyType.INSTANCE, user)),
            keys,
        )
    }

    /** Saving a changed user or an access key in a normal request updates the keys at once. */
    @Test
    fun savesUpdateKeysAtOnce() {
        app.system().use {
            app.bob.fields["department"] = "HR"
            // No HR key exists yet, so bob is left with only the base keys.
            it.save(app.bob)
            assertEquals(base(app.bob), keys(app.bob))
            // Saving the HR key record gives it at once to bob, whose department is HR.
            it.save(hrKey)
            assertEquals(base(app.bob, hrKey), keys(app.bob))
        }
    }

    /** A save that changes only the service or technical field, or nothing, leaves the user's keys. */
    @Test
    fun onlyChangedFieldsRebuild() {
        rows.clear()
        app.system().use {
            // The first three saves change nothing, then only the service field, then only the
            // technical field. The empty set below shows that none of them rebuilt bob's keys.
            it.save(app.bob)
            app.bob.fields["service"] = 1
            it.save(app.bob)
            app.bob.fields["technical"] = 1
            it.save(app.bob)
            assertEquals(emptySet<Any>(), keys(app.bob))
            // A change to name does trigger a rebuild, which restores bob's IT key.
            app.bob.fields["name"] = "robert"
            it.save(app.bob)
            assertEquals(base(app.bob, app.itKey), keys(app.bob))
        }
    }

    /** With user handlers disabled, saved users and keys are queued until the request ends. */
    @Test
    fun disabledRequestQueuesUntilEnd() {
        val request = app.system(UserHandlersMode.DISABLED)
        app.bob.fields["department"] = "HR"
        app.alice.fields["department"] = "HR"
        request.save(app.bob)
        request.save(hrKey)
        // Before close, neither the queued save of bob nor the HR key has reached the table.
        assertEquals(base(app.bob, app.itKey), keys(app.bob))
        assertEquals(base(app.alice, app.salesKey), keys(app.alice))
        request.close()
        assertEquals(base(app.bob, hrKey), keys(app.bob))
        // Alice was never saved, but her in-memory department is HR. When the queued HR key is
        // applied, she gains it and keeps her Sales row.
        assertEquals(base(app.alice, app.salesKey, hrKey), keys(app.alice))
    }

    /** While a user handlers context is applied, saves and key updates are queued until it closes. */
    @Test
    fun userHandlersContextQueuesUntilClosed() {
        // Carol is saved before the context opens, so her IT keys are written at once.
        val carol = UserRecord(UUID.randomUUID(), mutableMapOf("name" to "carol", "department" to "IT"))
        app.system().use {
            it.save(carol)
            val context = it.contexts.open(UserHandlersContext())
            app.admin.fields["department"] = "HR"
            it.save(hrKey)
            app.alice.fields["department"] = "IT"
            it.accessKeysUpdateHandler.updateAccessKeyUsersAndKey(mutableListOf<AccessControlUser>(app.alice), app.departments, app.itKey)
            app.bob.fields["department"] = "HR"
            it.save(app.bob)
            carol.fields["department"] = "Sales"
            it.accessKeysUpdateHandler.updateAccessKeyUsers(listOf(carol), app.departments)
            // Inside the context nothing has changed yet: all four users still show their earlier
            // keys.
            assertEquals(listOf(admin(), base(app.alice, app.salesKey), base(app.bob, app.itKey), base(carol, app.itKey)), listOf(app.admin, app.alice, app.bob, carol).map(::keys))
            context.close()
            // After close, every queued change is applied. Unlike the direct call in
            // rebuildsGivenKeys, which kept alice's Sales row, alice here ends with only the IT
            // key.
            assertEquals(listOf(admin(hrKey), base(app.alice, app.itKey), base(app.bob, hrKey), base(carol, app.salesKey)), listOf(app.admin, app.alice, app.bob, carol).map(::keys))
        }
    }

    /** Deleting a user drops its keys, deleting an access key drops it from every user, deleting an entity drops its descriptors. */
    @Test
    fun deletionsDropKeysAndDescriptors() {
        val descriptors = app.server.database.rows(EntityViewNames.getDescriptorsViewName(app.documents))
        val rls = app.server.database.rows(LongName("_sys", "Documents_READ_rls"))
        // Counts the rows of a view whose entityId equals the given reference.
        val of = { rows: List<Map<String, Any?>>, doc: Any -> rows.count { it["entityId"] == doc } }
        app.system().use {
            it.delete(app.salesKey)
            // Deleting the Sales key removes it from alice, while bob keeps his IT row.
            assertEquals(listOf(base(app.alice), base(app.bob, app.itKey)), listOf(keys(app.alice), keys(app.bob)))
            it.delete(app.bob)
            assertEquals(listOf(base(app.alice), emptySet()), listOf(keys(app.alice), keys(app.bob)))
            // Checking that plan's rows exist first means the zero counts after the delete show a
            // real removal.
            assertTrue(of(descriptors, app.plan.reference()) > 0 && of(rls, app.plan.reference()) > 0)
            it.delete(app.plan)
            assertEquals(listOf(0, 0), listOf(of(descriptors, app.plan.reference()), of(rls, app.plan.reference())))
            // Budget's rows must survive, so the delete touches only the deleted entity.
            assertTrue(of(descriptors, app.budget.reference()) > 0 && of(rls, app.budget.reference()) > 0)
        }
    }
}
