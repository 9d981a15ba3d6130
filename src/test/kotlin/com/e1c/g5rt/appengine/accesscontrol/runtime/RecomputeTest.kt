/*
 * Checks how access descriptors are recomputed when entity fields or type handlers change. The
 * recompute service calls the manager's handlers to rebuild the type's descriptors and those of
 * listed, referenced or all entities, and it requires full access. The apply methods on access
 * control recompute at once in a normal request, when a deferred recomputation context closes, or
 * at the end of the request when user handlers are disabled. Type descriptors stay cached across
 * requests until onTypeAccess drops them, and a change made inside a transaction is seen only
 * there until commit. Extension helpers read privileges through a system request and swap the type
 * handler.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime

import application.runtime.server.ApplicationServer
import application.runtime.server.ApplicationServer.Companion.ACCESS_SETS_HANDLER
import application.runtime.server.ExampleApplication
import application.runtime.server.ExampleApplication.Companion.BY_AUTHOR
import application.runtime.server.ExampleApplication.Companion.BY_DEPARTMENT
import com.e1c.g5rt.appengine.accesscontrol.runtime.internal.AccessControlUpdater
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.AuthenticatedKeyType
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings.AccessSettingValue
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDeniedException
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptor
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeader
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.DeferredRecomputationContext
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.ManagerObject
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.entity.runtime.EntityObject
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.runtime.api.UserHandlersMode
import com.e1c.g5rt.appengine.users.runtime.UserRecord
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RecomputeTest {
    /**
     * The empty privilege set expected where nothing is granted.
     */
    private val none = emptySet<IPrivilege>()

    /**
     * Reads a user's privileges through a system request: on doc's reference when doc is given,
     * otherwise on the type, which is documents by default.
     */
    private fun ExampleApplication.privileges(user: UserRecord, doc: EntityObject? = null, type: MdType = documents) = system().use { r ->
        doc?.let { r.accessControl.getReferencePrivileges(it.reference(), user.id) } ?: r.accessControl.getTypePrivileges(type, user.id)
    }

    /**
     * Replaces the type handler so that type descriptors grant these privileges to the
     * authenticated key; nothing changes until a recompute calls it.
     */
    private fun ExampleApplication.grantType(m: ManagerObject, vararg privileges: IPrivilege) {
        m.handlers[ACCESS_SETS_HANDLER] = { listOf(AccessDescriptor<AccessKeyHeader>(privileges.toSet(), setOf(commonKey(AuthenticatedKeyType.INSTANCE)))) }
    }

    /**
     * Registers a second type, Notes, with one text field, only the read privilege and COMPUTED
     * settings, and returns its manager.
     */
    private fun ExampleApplication.addNotes() = ManagerObject(EntityType("Notes", "Notes", "app")).also {
        server.addEntityType(it.type as EntityType, listOf("text"), listOf(read), AccessSettings("Notes", AccessSettingValue.COMPUTED, emptyMap()), it)
    }

    /** Moves Plan to IT and Budget to Sales, makes the type read-only and applies it all through [r]. */
    private fun ExampleApplication.apply(r: ApplicationServer.Request, all: Boolean) {
        plan.fields["department"] = "IT"
        budget.fields["department"] = "Sales"
        grantType(manager, read)
        // Plan is covered by its own apply, and budget by the entity apply; when all is true, null
        // is passed and every entity is covered.
        r.accessControl.applyEntityPrivilege(plan, read, true)
        r.accessControl.applyManagerObjectEntities(manager, if (all) null else listOf(budget))
        // The type apply picks up the read-only handler.
        r.accessControl.applyManagerObject(manager)
    }

    /**
     * All three are true once the applies take effect: bob reads plan in IT, alice reads budget in
     * Sales, and alice has lost write on the type.
     */
    private fun ExampleApplication.applied() =
        listOf(read in privileges(bob, plan), read in privileges(alice, budget), write !in privileges(alice))

    /** Entity descriptors follow the fields: read by department (keyed by entity), write by author (keyed by access object, asked once). */
    @Test
    fun recomputesEntityDescriptorsThroughHandlers() {
        val app = ExampleApplication().load()
        val asked = ArrayList<Any?>()
        // Wraps the by-author handler to record what it is asked for.
        val byAuthor = app.manager.handlers.getValue(BY_AUTHOR)
        app.manager.handlers[BY_AUTHOR] = { asked.addAll(it); byAuthor(it) }
        // Plan moves to IT with bob as author; with null the recompute covers all entities.
        app.plan.fields.putAll(mapOf("department" to "IT", "author" to app.bob.id))
        app.system().use { it.recomputeService.updateDescriptorsForEntities(app.manager, null) }
        // Bob gets read and write on plan, and alice gets nothing on it.
        assertEquals(setOf(app.read, app.write), app.privileges(app.bob, app.plan))
        assertEquals(none, app.privileges(app.alice, app.plan))
        // The by-author handler received a single item for the whole recompute.
        assertEquals(1, asked.size)
    }

    /** Each form recomputes its own scope: listed entities, given references, a manager's type, all managers, managers with entities. */
    @Test
    fun recomputeFormsCoverTheirScope() {
        val app = ExampleApplication().load()
        // Notes gets a read grant but is not recomputed until the all-managers form.
        val notes = app.addNotes()
        app.grantType(notes, app.read)
        app.plan.fields["department"] = "IT"
        app.budget.fields["department"] = "Sales"
        // The handler change alone does nothing, so alice still has write on the type.
        assertTrue(app.write in app.privileges(app.alice))
        app.grantType(app.manager, app.read)
        app.system().use { r ->
            val updater = r.recomputeService as AccessControlUpdater
            // Only the listed plan is recomputed, and budget stays out of alice's reach.
            r.recomputeService.updateDescriptorsForEntities(app.manager, listOf(app.plan))
            assertEquals(setOf(app.read), app.privileges(app.bob, app.plan))
            assertEquals(none, app.privileges(app.alice, app.budget))
            // Plan moves again, but only budget's reference is recomputed, so bob keeps read on
            // plan.
            app.plan.fields["department"] = "Sales"
            r.recomputeService.updateReferences(app.manager, listOf(app.budget.reference()))
            assertEquals(setOf(app.read), app.privileges(app.alice, app.budget))
            assertEquals(setOf(app.read), app.privileges(app.bob, app.plan))
            assertTrue(app.write in app.privileges(app.alice))
            // Recomputes only the documents type's descriptors, so Notes stays empty for alice.
            r.recomputeService.updateDescriptors(app.manager)
            assertEquals(setOf(app.read), app.privileges(app.alice))
            assertEquals(none, app.privileges(app.alice, type = notes.type))
            app.grantType(app.manager, app.read, app.write)
            // Recomputes every manager's type descriptors: documents get read and write, and Notes
            // gets its read.
            updater.updateAllManagers()
            assertEquals(setOf(app.read, app.write), app.privileges(app.alice))
            assertEquals(setOf(app.read), app.privileges(app.alice, type = notes.type))
            // Also recomputes the entities, so plan's move to Sales now shows for alice.
            updater.updateManagersWithEntities()
            assertEquals(setOf(app.read, app.write), app.privileges(app.alice, app.plan))
        }
    }

    /** Recomputing needs full access: refused to a plain user, done for an admin. */
    @Test
    fun recomputeRequiresFullAccess() {
        val app = ExampleApplication().load()
        app.request(app.alice).use { r ->
            val s = r.recomputeService
            // Each form refuses alice with the same message.
            listOf(
                { s.updateDescriptors(app.manager) }, { s.updateDescriptorsForEntities(app.manager, null) },
                { s.updateDescriptorsForEntities(app.manager, listOf(app.plan)) },
                { (s as AccessControlUpdater).updateAllManagers() }, { (s as AccessControlUpdater).updateManagersWithEntities() },
            ).forEach { assertEquals("Full access is required", assertThrows<IllegalStateException>(it).message) }
        }
        app.grantType(app.manager, app.read)
        // The admin's request is allowed, and alice's type privileges follow the new handler.
        app.request(app.admin).use { it.recomputeService.updateDescriptors(app.manager) }
        assertEquals(setOf(app.read), app.privileges(app.alice))
    }

    /** In a normal request each apply recomputes at once. */
    @Test
    fun appliesAtOnceInNormalRequest() {
        // Runs once with the listed entity and once with null for all entities.
        for (all in listOf(false, true)) {
            val app = ExampleApplication().load()
            app.system().use { app.apply(it, all) }
            assertEquals(listOf(true, true, true), app.applied())
        }
    }

    /** Where the new descriptors do not grant the saving user the privilege, the user's access before decides. */
    @Test
    fun savingUserIsCheckedAgainstPreviousAccess() {
        val app = ExampleApplication().load()
        app.request(app.alice).use { r ->
            app.plan.fields["author"] = app.bob.id
            // Alice keeps read but loses write on plan, and bob gains write; the apply passes
            // because alice held write before.
            r.accessControl.applyEntityPrivilege(app.plan, app.write, true)
            assertEquals(setOf(app.read), app.privileges(app.alice, app.plan))
            assertEquals(setOf(app.write), app.privileges(app.bob, app.plan))
            app.budget.fields["department"] = "Sales"
            // Budget in Sales gives alice no write and she had none before, so the apply is
            // refused and budget keeps its descriptors.
            assertThrows<AccessDeniedException> { r.accessControl.applyEntityPrivilege(app.budget, app.write, true) }
            assertEquals(none, app.privileges(app.alice, app.budget))
            app.budget.fields["author"] = app.alice.id
            // With alice as author the new descriptors grant her write, so the apply passes.
            r.accessControl.applyEntityPrivilege(app.budget, app.write, true)
            assertEquals(setOf(app.read, app.write), app.privileges(app.alice, app.budget))
        }
    }

    /** In a deferred recomputation context applies are queued and recomputed once when it closes. */
    @Test
    fun deferredContextQueuesUntilClose() {
        for (all in listOf(false, true)) {
            val app = ExampleApplication().load()
            var asked = 0
            val byDepartment = app.manager.handlers.getValue(BY_DEPARTMENT)
            // Counts calls to the by-department handler.
            app.manager.handlers[BY_DEPARTMENT] = { asked++; byDepartment(it) }
            app.system().use { r ->
                r.contexts.open(DeferredRecomputationContext()).use {
                    app.apply(r, all)
                    assertEquals(listOf(false, false, false), app.applied())
                }
                // Closing the context recomputes everything that was queued.
                assertEquals(listOf(true, true, true), app.applied())
                r.accessCache.recomputeAll()
                // One by-department call in total, including the explicit recomputeAll afterwards.
                assertEquals(1, asked)
            }
        }
    }

    /** With user handlers disabled applies need a privileged context, are queued and recomputed at the request's end, outside a transaction. */
    @Test
    fun disabledHandlersQueueUntilRequestEnd() {
        for (all in listOf(false, true)) {
            val app = ExampleApplication().load()
            val r = app.request(app.admin, UserHandlersMode.DISABLED)
            // With user handlers disabled, an apply outside a privileged context is refused.
            assertThrows<IllegalStateException> { r.accessControl.applyManagerObject(app.manager) }
            // Inside the privileged context the applies are accepted but queued.
            r.accessControl.createPrivilegedContext().use { app.apply(r, all) }
            assertEquals(listOf(false, false, false), app.applied())
            // Closing the request runs the queued recompute.
            r.close()
            assertEquals(listOf(true, true, true), app.applied())
        }
        val app = ExampleApplication().load()
        val r = app.system(UserHandlersMode.DISABLED)
        app.apply(r, false)
        // A request with queued work cannot close while a transaction is open.
        r.transactionManager.beginTransaction()
        assertEquals("transaction is active", assertThrows<IllegalStateException> { r.close() }.message)
    }

    /** Every type with access settings has its manager; a type's manager is its singleton. */
    @Test
    fun listsAccessManagers() {
        val app = ExampleApplication()
        val notes = app.addNotes()
        app.system().use { r ->
            assertEquals(listOf(app.manager, notes), r.accessManagers.allAccessManagers)
            assertSame(notes, r.accessManagers.getAccessManager(notes.type))
        }
    }

    /** Access settings of an unknown type are refused. */
    @Test
    fun accessSettingsOfUnknownTypeAreRefused() {
        val app = ExampleApplication()
        // Settings registered for a type the server does not have make listing the managers fail.
        app.server.metadata.register(AccessSettings.getPath(MdType("Ghost", "Ghost", "app")), AccessSettings("Ghost", AccessSettingValue.EVERYONE, emptyMap()))
        app.system().use { r ->
            assertEquals("type with id Ghost not found", assertThrows<IllegalStateException> { r.accessManagers.allAccessManagers }.message)
        }
    }

    /** Type descriptors stay cached across requests until onTypeAccess drops them. */
    @Test
    fun typeDescriptorsCachedUntilDropped() {
        val app = ExampleApplication().load()
        assertEquals(setOf(app.read, app.write), app.privileges(app.alice))
        val readOnly = AccessDescriptor<AccessKeyHeader>(setOf(app.read), setOf(app.commonKey(AuthenticatedKeyType.INSTANCE)))
        // Type descriptors are changed in storage, but the next request still sees the cached read
        // and write.
        app.system().use { it.descriptors.setDescriptors(app.documents, listOf(readOnly)) }
        assertEquals(setOf(app.read, app.write), app.privileges(app.alice))
        // onTypeAccess drops the cached descriptors, so the next read picks up the stored
        // read-only set.
        app.system().use { it.accessControlListener.onTypeAccess(app.documents) }
        assertEquals(setOf(app.read), app.privileges(app.alice))
    }

    /** A change in a transaction is seen there only; the shared cache gets it at commit, a rollback forgets it. */
    @Test
    fun transactionKeepsItsOwnDescriptors() {
        val app = ExampleApplication().load()
        app.grantType(app.manager, app.read)
        app.request(app.alice).use { r ->
            val mine = { r.accessControl.hasTypePrivilege(app.documents, app.write) }
            val shared = { app.request(app.bob).use { it.accessControl.hasTypePrivilege(app.documents, app.write) } }
            // The read-only handler is set but not yet recomputed, so both still have write.
            assertTrue(mine() && shared())
            for (commit in listOf(false, true)) {
                // Rolls back on the first pass and commits on the second.
                r.transactionManager.beginTransaction().use { tx ->
                    r.accessControl.createPrivilegedContext().use { r.recomputeService.updateDescriptors(app.manager) }
                    // Inside the transaction only alice's request sees the new read-only
                    // descriptors.
                    assertEquals(listOf(false, true), listOf(mine(), shared()))
                    if (commit) tx.commit()
                }
                // After a rollback both have write again, and after a commit both have lost it.
                assertEquals(listOf(!commit, !commit), listOf(mine(), shared()))
            }
        }
    }
}
