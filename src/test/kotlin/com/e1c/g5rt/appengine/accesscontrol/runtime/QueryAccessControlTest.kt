/*
 * Checks query-side access control over the documents view. It covers reads with SELECT ALLOWED,
 * filtered by per-operation RLS rows, and the privilege, predicate, cache partition and
 * predicate-argument queries. It also covers applyReadRestriction, which refuses a restricted read
 * that could reach an unreadable row, and the descriptor store, which writes access sets and RLS
 * rows. Each test loads the example application, changes descriptors or settings through a system
 * request, then reads through user, anonymous or system requests. Helpers flatten access sets and
 * RLS rows into value pairs, so whole states can be compared before and after a change.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime

import application.runtime.server.ApplicationServer
import application.runtime.server.ExampleApplication
import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UnionType
import com.e1c.g5.treesql.dsl.Expressions
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.dsl.QueryConstruct.field
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder
import com.e1c.g5.treesql.lang.execution.AccessControlCachePartition
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.AuthenticatedKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.EveryoneKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.UserKeyType
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings.AccessSettingValue
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptor
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeader
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.IAccessDescriptorsManager.DuplicatedDescriptorException
import com.e1c.g5rt.appengine.core.entity.common.EntityReference
import com.e1c.g5rt.appengine.core.users.common.types.UserType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class QueryAccessControlTest {
    /**
     * Not loaded here: each test calls load itself, and one test changes a handler first.
     */
    private val app = ExampleApplication()
    /**
     * Placeholder source for the documents; its alias is the alias passed to applyReadRestriction
     * and the owner of the fields in restriction expressions.
     */
    private val docs = RowsSourcePlaceHolder("Docs")

    /**
     * Returns the message of whatever applyReadRestriction throws, or null when the read is
     * allowed; it uses READ and no parameters by default.
     */
    private fun restrict(request: ApplicationServer.Request, restriction: IExpression?, operation: ViewOperation = ViewOperation.READ, parameters: Map<ShortName, Any> = emptyMap()) =
        runCatching { request.accessControl.applyReadRestriction(app.documents, operation, restriction, docs.alias, parameters) }.exceptionOrNull()?.message

    /**
     * A restriction that compares the document's department field with a constant.
     */
    private fun department(name: String) = docs.field("department").eq(Expressions.constant(name))

    /**
     * Sorted so that assertions do not depend on row order.
     */
    private fun titles(request: ApplicationServer.Request) = app.readTitles(request).sorted()

    private fun descriptor(privilege: IPrivilege, key: AccessKeyHeader) = AccessDescriptor(setOf(privilege), setOf(key))

    /**
     * With a reference it takes the entity's access sets, otherwise the documents type's; each set
     * becomes its privileges paired with a (key hash, key type) for each key, so sets compare by
     * value.
     */
    private fun sets(request: ApplicationServer.Request, reference: EntityReference? = null) =
        (reference?.let(request.accessControlProvider::getAccessSetsByEntity) ?: request.accessControlProvider.getAccessSetsByType(app.documents))
            .map { set -> set.privileges to set.keys.map { it.hash() to it.g5Type } }

    /**
     * Rows of the RLS table for one operation, Documents_<operation>_rls in the _sys schema, as
     * (entityId, keys_hash) pairs.
     */
    private fun rls(operation: String) = app.server.database.rows(LongName("_sys", "Documents_${operation}_rls")).map { it["entityId"] to it["keys_hash"] }

    /**
     * Re-registers the documents' access settings with a default and a value for read only.
     */
    private fun settings(default: AccessSettingValue, read: AccessSettingValue) = app.server.metadata.register(
        AccessSettings.getPath(app.documents), AccessSettings(app.documents.id, default, mapOf(app.read.id to read)),
    )

    /** A SELECT ALLOWED returns only the rows that the user's keys reach; full access reads all. */
    @Test
    fun selectAllowedReturnsTheRowsOfTheUsersKeys() {
        app.load()
        // Alice's keys reach only plan and bob's only budget, while the admin reads both.
        app.request(app.alice).use { assertEquals(listOf("Plan"), titles(it)) }
        app.request(app.bob).use { assertEquals(listOf("Budget"), titles(it)) }
        app.request(app.admin).use { assertEquals(listOf("Budget", "Plan"), titles(it)) }
    }

    /** Privilege, predicate presence, cache partition and arguments per view and request. */
    @Test
    fun privilegesPredicatesAndPartitions() {
        app.load()
        val events = LongName("eventlog", "Events")
        val usersView = LongName("users", "Users")
        app.request(app.alice).use {
            val q = it.queryAccessControl
            // Alice is granted update on the documents view but not read on the event log view.
            assertTrue(q.isPrivilegeGranted(app.documentsView, ViewOperation.UPDATE))
            assertFalse(q.isPrivilegeGranted(events, ViewOperation.READ))
            // A view the access control does not know is granted read.
            assertTrue(q.isPrivilegeGranted(LongName("x", "Unknown"), ViewOperation.READ))
            // Documents and users carry a read predicate, and the unknown view does not.
            assertEquals(listOf(true, true, false), listOf(app.documentsView, usersView, LongName("x", "Unknown")).map(q::hasReadPredicate))
            // A user request uses the regular cache partition, and the predicate arguments carry
            // the user's id.
            assertEquals(AccessControlCachePartition.REGULAR, q.getCachePartition())
            assertEquals(mapOf(ShortName.unqualified("UserId") to app.alice.id), q.getReadPredicateArguments())
            // A user context swaps the argument to bob and the rows to his.
            it.accessControl.createUserContext(app.bob.id).use { _ ->
                assertEquals(mapOf(ShortName.unqualified("UserId") to app.bob.id), q.getReadPredicateArguments())
                assertEquals(listOf("Budget"), titles(it))
            }
            // An additional read privilege on the type removes the predicate, so all rows come
            // back.
            it.accessControl.createAdditionalPrivilegesContext(app.documents, listOf(app.read)).use { _ ->
                assertFalse(q.hasReadPredicate(app.documentsView))
                assertEquals(listOf("Budget", "Plan"), titles(it))
            }
        }
        app.request(null).use {
            val q = it.queryAccessControl
            // Anonymous gets no read, its own cache partition and no arguments.
            assertFalse(q.isPrivilegeGranted(app.documentsView, ViewOperation.READ))
            assertEquals(AccessControlCachePartition.ANONYMOUS, q.getCachePartition())
            assertEquals(emptyMap<ShortName, Any?>(), q.getReadPredicateArguments())
            // With additional keys the partition is NO, as it is for the system request below.
            it.accessControl.createAdditionalKeysContext(listOf(app.itKey)).use { _ -> assertEquals(AccessControlCachePartition.NO, q.getCachePartition()) }
        }
        app.system().use { assertEquals(AccessControlCachePartition.NO, it.queryAccessControl.getCachePartition()) }
        // Read is set to COMPUTED while the default stays per object.
        settings(AccessSettingValue.COMPUTED_FOR_EACH_OBJECT, AccessSettingValue.COMPUTED)
        app.request(app.alice).use {
            // Read is then decided by the type's descriptors, which grant alice read, so there is
            // no predicate and she sees both rows.
            assertFalse(it.queryAccessControl.hasReadPredicate(app.documentsView))
            assertEquals(listOf("Budget", "Plan"), titles(it))
        }
    }

    /** The RLS predicate: user keys with additional keys, no user (everyone key), explicit privileges, the user type. */
    @Test
    fun rlsPredicateBranches() {
        // Reads names from the users view through SELECT ALLOWED, so the users predicate applies.
        fun users(request: ApplicationServer.Request): List<Any?> {
            val source = RowsSourcePlaceHolder("U")
            val query = SelectStatement(
                mutableListOf(UnionPart(RestrictionMode.ALLOWED, false, null, mutableListOf<IExpression>(source.field("name")), null,
                    mutableListOf(NamedFromListItem(LongName("users", "Users"), source.alias)), null, ArrayList(), null, ArrayList())),
                mutableListOf(UnionType.ALL), ArrayList(), null, null, ArrayList(),
            )
            // A query with no parameters, returning each row's first column.
            return request.executor.executeQuery(query, HostParameterContainer.of()).use { rows -> rows.map { row -> row[0] } }
        }
        val everyone = app.commonKey(EveryoneKeyType.INSTANCE)
        // The type handler now grants read to the everyone key; it is set before load.
        app.manager.handlers[ApplicationServer.ACCESS_SETS_HANDLER] = { listOf(descriptor(app.read, everyone)) }
        app.load()
        // Plan alone also gets a per-entity read descriptor for the everyone key.
        app.system().use { it.descriptors.setEntityDescriptors(app.plan, listOf(descriptor(app.read, everyone)), false) }
        app.request(app.alice).use {
            // Alice's keys plus itKey reach both documents.
            it.accessControl.createAdditionalKeysContext(listOf(app.itKey)).use { _ -> assertEquals(listOf("Budget", "Plan"), titles(it)) }
            // Alice sees only her own user row.
            assertEquals(listOf("alice"), users(it))
        }
        app.request(null).use {
            // Anonymous reaches plan through the everyone key.
            assertEquals(listOf("Plan"), titles(it))
            // Anonymous sees no user rows.
            assertEquals(emptyList<Any?>(), users(it))
            // itKey adds budget for the anonymous request as well.
            it.accessControl.createAdditionalKeysContext(listOf(app.itKey)).use { _ -> assertEquals(listOf("Budget", "Plan"), titles(it)) }
            // Explicit privileges with an empty list on the user type make the documents read fail
            // with an always-false predicate, until additional keys are opened inside.
            it.accessControl.createExplicitPrivilegesContext(UserType.INSTANCE, emptyList()).use { _ ->
                assertEquals("Always false RLS predicate", assertThrows<IllegalStateException> { app.readTitles(it) }.message)
                it.accessControl.createAdditionalKeysContext(listOf(app.itKey)).use { _ -> assertEquals(listOf("Budget", "Plan"), titles(it)) }
            }
        }
    }

    /** A restricted read that would reach a row the user may not read is refused and reported; one that reaches none passes. */
    @Test
    fun readRestrictionRefusesUnreadableRows() {
        app.load()
        app.request(app.alice).use {
            // All of alice's rows with department Sales are readable to her, so the restriction
            // passes and nothing is logged.
            assertEquals(null, restrict(it, department("Sales")))
            assertTrue(app.server.eventLog.entries.isEmpty())
            // Department IT reaches budget, which alice may not read; the message names the
            // privilege and the reference, and one event is logged.
            assertEquals("Access denied: ${app.read} of ${app.budget.reference()}", restrict(it, department("IT")))
            assertEquals(1, app.server.eventLog.entries.size)
        }
    }

    /** No restriction reaches all rows; parameters, the operation's RLS and privilege, no predicate under an additional privilege. */
    @Test
    fun readRestrictionRules() {
        app.load()
        val byParameter = docs.field("department").eq(Expressions.namedParameter("Dep"))
        app.request(app.alice).use {
            // No restriction reaches every row, budget included.
            assertEquals("Access denied: ${app.read} of ${app.budget.reference()}", restrict(it, null))
            // Named parameters are bound before the check: Dep=Sales passes, and Dep=IT reaches
            // budget.
            assertEquals(null, restrict(it, byParameter, parameters = mapOf(ShortName.unqualified("Dep") to "Sales")))
            assertEquals("Access denied: ${app.read} of ${app.budget.reference()}", restrict(it, byParameter, parameters = mapOf(ShortName.unqualified("Dep") to "IT")))
            // UPDATE is checked against the write privilege and its own rows, with the same split
            // by department.
            assertEquals(null, restrict(it, department("Sales"), ViewOperation.UPDATE))
            assertEquals("Access denied: ${app.write} of ${app.budget.reference()}", restrict(it, department("IT"), ViewOperation.UPDATE))
            // An additional read privilege on the type lifts the check even with no restriction.
            it.accessControl.createAdditionalPrivilegesContext(app.documents, listOf(app.read)).use { _ -> assertEquals(null, restrict(it, null)) }
        }
    }

    /** Per-entity descriptors are stored with their key types and RLS rows per operation, and decide the reads. */
    @Test
    fun entityDescriptorsAreStoredWithRlsRows() {
        app.load()
        val bobKey = app.userKey(app.bob.id)
        app.system().use {
            // Sets descriptors for several entities of the type at once: plan gets read for itKey
            // and write for bob's user key, and budget gets an empty list.
            it.descriptors.setDescriptorsByType(
                app.documents, mapOf(app.plan to listOf(descriptor(app.read, app.itKey), descriptor(app.write, bobKey)), app.budget to emptyList()), true,
            )
            // Each stored set keeps its key type: the departments type for itKey and the user key
            // type for bob's key.
            assertEquals(
                listOf(setOf(app.read) to listOf(app.itKey.hash() to app.departments), setOf(app.write) to listOf(bobKey.hash() to UserKeyType.INSTANCE)),
                sets(it, app.plan.reference()),
            )
        }
        // Read descriptors land in the READ table and write descriptors in the UPDATE table, one
        // row per entity and key hash; budget, with no descriptors, has no rows.
        assertEquals(listOf(app.plan.reference() to app.itKey.hash()), rls("READ"))
        assertEquals(listOf(app.plan.reference() to bobKey.hash()), rls("UPDATE"))
        // Budget now has no descriptors, so no one's keys reach it; plan is read through itKey,
        // which bob's keys reach and alice's do not.
        app.request(app.bob).use { assertEquals(listOf("Plan"), titles(it)) }
        app.request(app.alice).use { assertEquals(emptyList<String>(), titles(it)) }
    }

    /** Type-level descriptors replace only the type's rows; adding keeps the old rows; the settings add or hide descriptors and RLS rows. */
    @Test
    fun typeDescriptorsAndSettings() {
        app.load()
        val authenticated = app.commonKey(AuthenticatedKeyType.INSTANCE)
        app.system().use {
            val planSets = sets(it, app.plan.reference())
            // After load the type grants read and write to the authenticated key.
            assertEquals(listOf(setOf(app.read, app.write) to listOf(authenticated.hash() to AuthenticatedKeyType.INSTANCE)), sets(it))
            // setDescriptors replaces the type's own sets and leaves plan's entity sets as they
            // were.
            it.descriptors.setDescriptors(app.documents, listOf(descriptor(app.read, app.salesKey)))
            assertEquals(listOf(setOf(app.read) to listOf(app.salesKey.hash() to app.departments)), sets(it))
            assertEquals(planSets, sets(it, app.plan.reference()))
            // An empty list clears the type's sets.
            it.descriptors.setDescriptors(app.documents, emptyList())
            assertEquals(emptyList<Any>(), sets(it))
            // With read set to EVERYONE the type shows a read set for the everyone key although
            // its stored sets are empty, and each entity's sets start with it.
            settings(AccessSettingValue.COMPUTED_FOR_EACH_OBJECT, AccessSettingValue.EVERYONE)
            val everyone = setOf(app.read) to listOf(app.commonKey(EveryoneKeyType.INSTANCE).hash() to EveryoneKeyType.INSTANCE)
            assertEquals(listOf(everyone), sets(it))
            assertEquals(listOf(everyone) + planSets, sets(it, app.plan.reference()))
            val readRows = rls("READ")
            // With false, budget's new descriptors are added: READ rows do not change, since read
            // is EVERYONE, and DELETE keeps bob's key row ahead of the new itKey row.
            it.descriptors.setEntityDescriptors(app.budget, listOf(descriptor(app.read, app.salesKey), descriptor(app.write, app.itKey)), false)
            assertEquals(readRows, rls("READ"))
            assertEquals(listOf(app.userKey(app.bob.id).hash(), app.itKey.hash()), rls("DELETE").filter { r -> r.first == app.budget.reference() }.map { r -> r.second })
            // With everything COMPUTED, plan reports no sets of its own.
            settings(AccessSettingValue.COMPUTED, AccessSettingValue.COMPUTED)
            assertEquals(emptyList<Any>(), sets(it, app.plan.reference()))
        }
    }

    /** Deleting one entity's access, access by an expression, and all entities' access (the type's rows stay). */
    @Test
    fun deletingAccess() {
        app.load()
        app.system().use {
            val typeSets = sets(it)
            // Deletes the access of every entity matching entityId = E, with E bound to plan.
            it.descriptors.deleteAccess(app.documents, field("entityId").eq(Expressions.namedParameter("E")), mapOf(ShortName.unqualified("E") to app.plan.reference()))
            assertEquals(emptyList<Any>(), sets(it, app.plan.reference()))
            // Budget keeps its two sets, and only budget remains in the READ and UPDATE tables.
            assertEquals(2, sets(it, app.budget.reference()).size)
            assertEquals(setOf(app.budget.reference()), (rls("READ") + rls("UPDATE")).map { r -> r.first }.toSet())
            // Deleting by reference removes budget's sets and its rows in each table checked.
            it.descriptors.deleteEntityAccess(app.budget.reference())
            assertEquals(emptyList<Any>(), sets(it, app.budget.reference()) + rls("READ") + rls("INSERT"))
            // Plan gets a descriptor again; then a null expression deletes the access of all
            // entities, while the type's sets stay.
            it.descriptors.setEntityDescriptors(app.plan, listOf(descriptor(app.read, app.itKey)), false)
            it.descriptors.deleteAccess(app.documents, null, emptyMap())
            assertEquals(emptyList<Any>(), sets(it, app.plan.reference()) + rls("READ"))
            assertEquals(typeSets, sets(it))
        }
    }

    /** A duplicated descriptor (same keys) is refused and nothing is changed. */
    @Test
    fun duplicatedDescriptorIsRefused() {
        app.load()
        // Two descriptors with the same key set, which counts as a duplicate even though the
        // privileges differ.
        val duplicated = listOf(descriptor(app.read, app.itKey), descriptor(app.write, app.itKey))
        app.system().use {
            val planSets = sets(it, app.plan.reference())
            val typeSets = sets(it)
            val readRows = rls("READ")
            // Refused both per entity and per type.
            assertThrows<DuplicatedDescriptorException> { it.descriptors.setEntityDescriptors(app.plan, duplicated, true) }
            assertThrows<DuplicatedDescriptorException> { it.descriptors.setDescriptors(app.documents, duplicated) }
            // Entity sets, type sets and READ rows are all as before.
            assertEquals(listOf(planSets, typeSets, readRows), listOf(sets(it, app.plan.reference()), sets(it), rls("READ")))
        }
    }
}
