/*
 * Checks the per-request access control service of an example application with two documents, plan
 * and budget, and the users alice, bob and admin. Each test opens a request for a user, for no
 * user or for the system. It then asks for type and reference privileges and for full and common
 * access, and the answers come from the effective user's keys and the descriptors stored at load.
 * Contexts opened on the service add or replace keys and privileges, switch the user or grant full
 * access, and they can be closed in any order. describeState reports these contexts, and
 * checkAccess logs each denial before it throws.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime

import application.runtime.server.ApplicationServer
import application.runtime.server.ExampleApplication
import com.e1c.g5.treesql.lang.execution.ViewOperation.*
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.AdminKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.AuthenticatedKeyType
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings.AccessSettingValue.*
import com.e1c.g5rt.appengine.core.accesscontrol.common.views.ViewOperationPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDeniedException
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptor
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeader
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.ManagerObject
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.EntityAccessControlMetadata.HandlerMetadata
import com.e1c.g5rt.appengine.core.entity.runtime.EntityObject
import com.e1c.g5rt.appengine.core.runtime.api.EventLog
import com.e1c.g5rt.appengine.users.runtime.UserRecord
import com.e1c.g5rt.types.collections.iface.G5ReadableCollection
import com.e1c.g5rt.utils.common.Term
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.UUID

class AccessControlServiceTest {
    /**
     * By default JUnit builds a new test instance for each test method, so every test gets a
     * freshly loaded application and an empty event log.
     */
    private val app = ExampleApplication().load()
    /**
     * Plan and budget references are the targets of the reference checks; with the loaded data
     * alice reaches plan and not budget, and bob the reverse.
     */
    private val plan = app.plan.reference()
    private val budget = app.budget.reference()
    /**
     * The expected privilege set wherever a user holds both read and write on a document.
     */
    private val both = setOf(app.read, app.write)

    /** Alice's keys against the documents' stored descriptors. */
    @Test
    fun `privilege checks follow the stored descriptors`() = app.request(app.alice).use { r ->
        val ac = r.accessControl
        // Alice holds read on the documents type although budget denies it to her, so the type
        // check and the reference checks below give different answers.
        assertTrue(ac.hasTypePrivilege(app.documents, app.read))
        assertTrue(ac.hasReferencePrivilege(plan, app.read))
        assertFalse(ac.hasReferencePrivilege(budget, app.read))
        // A null user id asks for the request's own user, here alice.
        assertEquals(both, ac.getReferencePrivileges(plan, null))
        assertEquals(emptySet<Any>(), ac.getReferencePrivileges(budget, null))
        // Alice's keys give neither full nor common access.
        assertFalse(ac.hasFullAccess() || ac.hasCommonAccess())
    }

    /** The admin key and the system give full access; another user's id is checked with that user's keys only. */
    @Test
    fun `full access and another user's privileges`() {
        app.request(app.admin).use { r ->
            val ac = r.accessControl
            // The admin key gives full and common access and reaches budget, which alice's keys do
            // not.
            assertTrue(ac.hasFullAccess() && ac.hasCommonAccess() && ac.hasReferencePrivilege(budget, app.write))
            assertEquals(both, ac.getReferencePrivileges(plan, null))
            // With a user id the result uses that user's keys, not the caller's full access: bob
            // gets nothing on plan and both privileges on budget.
            assertEquals(emptySet<Any>(), ac.getReferencePrivileges(plan, app.bob.id))
            assertEquals(both, ac.getReferencePrivileges(budget, app.bob.id))
            assertEquals(both, ac.getTypePrivileges(app.documents, app.alice.id))
            // An unknown user id yields an empty set rather than an exception.
            assertEquals(emptySet<Any>(), ac.getTypePrivileges(app.documents, UUID.randomUUID()))
            // Asking about other users leaves the caller's own full access unchanged.
            assertTrue(ac.hasFullAccess())
        }
        // A system request has full access without any user.
        app.system().use { assertTrue(it.accessControl.hasFullAccess()) }
        // A request with no user is anonymous and lacks read on the documents type.
        app.request(null).use { assertFalse(it.accessControl.hasTypePrivilege(app.documents, app.read)) }
    }

    /** One privilege per AccessSettingValue of a second type, per user; COMPUTED also on a type without per-object privileges. */
    @Test
    fun `results follow each access setting value`() {
        // Five privileges with one operation each, except Admins, whose null becomes an empty
        // operation set through setOfNotNull.
        val p = listOf("Everyone" to READ, "Auth" to INSERT, "Admins" to null, "Computed" to UPDATE, "Each" to DELETE)
            .map { (id, op) -> ViewOperationPrivilege(id, setOfNotNull(op)) }
        val (everyone, auth, admins, computed, each) = p
        val notes = EntityType("Notes", "Notes", "app")
        val manager = ManagerObject(notes)
        // Type-level access sets grant computed to holders of the sales key and each to any
        // authenticated user.
        manager.handlers[ApplicationServer.ACCESS_SETS_HANDLER] = {
            listOf(
                AccessDescriptor<AccessKeyHeader>(setOf(computed), setOf(app.salesKey)),
                AccessDescriptor<AccessKeyHeader>(setOf(each), setOf(app.commonKey(AuthenticatedKeyType.INSTANCE))),
            )
        }
        // The per-object handler is named by the HandlerMetadata below; every object gets a
        // descriptor that grants each to alice's user key only.
        manager.handlers["ByAlice"] = { list ->
            list.associateWith { G5ReadableCollection(listOf(AccessDescriptor<AccessKeyHeader>(setOf(each), setOf(app.userKey(app.alice.id))))) }
        }
        // Each has no entry here, so it takes the default COMPUTED_FOR_EACH_OBJECT passed to
        // AccessSettings below.
        val settings = mapOf(everyone.id to EVERYONE, auth.id to AUTHENTICATED, admins.id to ADMINS, computed.id to COMPUTED)
        app.server.addEntityType(
            notes, listOf("title"), p, AccessSettings(notes.id, COMPUTED_FOR_EACH_OBJECT, settings), manager,
            listOf(HandlerMetadata(false, Term("ByAlice"))),
        )
        val note = EntityObject(notes, UUID.randomUUID(), mutableMapOf("title" to "Note"))
        // Saves the note, then rebuilds the type descriptors and, with null, the descriptors of
        // every entity of the manager.
        app.system().use {
            it.save(note)
            it.recomputeService.updateDescriptors(manager)
            it.recomputeService.updateDescriptorsForEntities(manager, null)
        }
        // Pairs the privileges granted on the Notes type with those granted on the note itself,
        // each list in the order of p.
        fun granted(user: UserRecord?) = app.request(user).use { r ->
            p.filter { r.accessControl.hasTypePrivilege(notes, it) } to p.filter { r.accessControl.hasReferencePrivilege(note.reference(), it) }
        }
        // Anonymous gets only everyone, on the type and on the note.
        assertEquals(listOf(everyone) to listOf(everyone), granted(null))
        // Alice gets computed through the sales key and gets each twice: on the type through the
        // authenticated key and on the note through her user key.
        assertEquals(listOf(everyone, auth, computed, each) to listOf(everyone, auth, computed, each), granted(app.alice))
        // Bob has each on the type through the authenticated key but not on the note, whose
        // per-object descriptor names only alice; computed and admins are absent.
        assertEquals(listOf(everyone, auth, each) to listOf(everyone, auth), granted(app.bob))
        // The admin gets every privilege, admins included.
        assertEquals(p to p, granted(app.admin))
        app.request(app.alice).use { r ->
            assertEquals(setOf(everyone, auth, computed, each), r.accessControl.getTypePrivileges(notes, null))
            // Explicit privileges narrow alice to auth on the note while the context is open.
            r.accessControl.createExplicitPrivilegesContext(notes, listOf(auth)).use {
                assertEquals(listOf(auth), p.filter { r.accessControl.hasReferencePrivilege(note.reference(), it) })
            }
        }
        // Settings are replaced without a recompute: the default is now COMPUTED and computed has
        // no entry, so each and computed both fall to COMPUTED.
        app.server.metadata.register(AccessSettings.getPath(notes), AccessSettings(notes.id, COMPUTED, settings - computed.id))
        assertEquals(listOf(everyone, auth, computed, each) to listOf(everyone, auth, computed, each), granted(app.alice))
        // Each now comes from the type's authenticated-key descriptor, so bob also has it on the
        // note; alice's results stay the same.
        assertEquals(listOf(everyone, auth, each) to listOf(everyone, auth, each), granted(app.bob))
    }

    /** Additional keys, another user and the privileged context apply while open. */
    @Test
    fun `access contexts apply while open`() = app.request(app.alice).use { r ->
        val ac = r.accessControl
        // The extra itKey reaches budget only inside this use block.
        ac.createAdditionalKeysContext(listOf(app.itKey)).use { assertTrue(ac.hasReferencePrivilege(budget, app.read)) }
        // Inside a user context the checks use bob's keys: budget is reached, plan is not.
        ac.createUserContext(app.bob.id).use {
            assertTrue(ac.hasReferencePrivilege(budget, app.read))
            assertFalse(ac.hasReferencePrivilege(plan, app.read))
        }
        ac.createPrivilegedContext().use { assertTrue(ac.hasFullAccess()) }
        // Once every context is closed, alice's own keys decide again.
        assertFalse(ac.hasFullAccess() || ac.hasReferencePrivilege(budget, app.read))
        assertTrue(ac.hasReferencePrivilege(plan, app.read))
    }

    /** Additional privileges add to the user's; explicit privileges and explicit keys replace them, also after an inner close. */
    @Test
    fun `additional and explicit privileges and keys`() = app.request(app.alice).use { r ->
        val ac = r.accessControl
        // The authenticated key, used below as an explicit key alongside itKey.
        val authKey = app.commonKey(AuthenticatedKeyType.INSTANCE)
        // Additional privileges add write on the documents to alice's own read on plan.
        ac.createAdditionalPrivilegesContext(app.documents, listOf(app.write)).use {
            assertTrue(ac.hasReferencePrivilege(budget, app.write) && ac.hasReferencePrivilege(plan, app.read))
            // On budget, where alice has nothing of her own, only the added write shows.
            assertEquals(setOf(app.write), ac.getReferencePrivileges(budget, null))
        }
        // Explicit privileges replace alice's own, so only write is left, on the type and on each
        // reference.
        ac.createExplicitPrivilegesContext(app.documents, listOf(app.write)).use {
            assertTrue(ac.hasReferencePrivilege(budget, app.write) && ac.hasTypePrivilege(app.documents, app.write))
            assertFalse(ac.hasReferencePrivilege(plan, app.read) || ac.hasTypePrivilege(app.documents, app.read))
            assertEquals(setOf(app.write), ac.getTypePrivileges(app.documents, null))
            // Additional keys opened inside the explicit context are expected to reach read on
            // budget, which the explicit context alone denied.
            ac.createAdditionalKeysContext(listOf(authKey, app.itKey)).use { assertTrue(ac.hasReferencePrivilege(budget, app.read)) }
        }
        ac.createExplicitKeysContext(listOf(app.itKey)).use {
            // A privileged context opened and closed at once leaves the explicit keys in force.
            ac.createPrivilegedContext().close()
            // With itKey as the only key the authenticated key is gone too, so neither the type
            // read nor budget read is granted.
            assertFalse(ac.hasTypePrivilege(app.documents, app.read) || ac.hasReferencePrivilege(budget, app.read))
        }
        // With both keys budget is reached, while plan, which alice reaches through her own keys,
        // is not.
        ac.createExplicitKeysContext(listOf(authKey, app.itKey)).use {
            assertTrue(ac.hasReferencePrivilege(budget, app.read))
            assertFalse(ac.hasReferencePrivilege(plan, app.read))
        }
        // The admin key given as an explicit key brings full and common access.
        ac.createExplicitKeysContext(listOf(app.commonKey(AdminKeyType.INSTANCE))).use {
            assertTrue(ac.hasFullAccess() && ac.hasCommonAccess())
        }
        // After all contexts are closed alice has both privileges on plan again.
        assertEquals(both, ac.getReferencePrivileges(plan, null))
    }

    /** Nested contexts closed out of order leave the others in force; closing twice does nothing. */
    @Test
    fun `nested contexts closed out of order`() = app.request(app.alice).use { r ->
        val ac = r.accessControl
        // The outer context is kept open by hand so the closing order can be tested.
        val outer = ac.createAdditionalKeysContext(listOf(app.itKey))
        // An inner context with the same key, closed at once, does not remove the outer context's
        // key.
        ac.createAdditionalKeysContext(listOf(app.itKey)).close()
        assertTrue(ac.hasReferencePrivilege(budget, app.read))
        // Opened after outer and kept open while outer closes.
        val privileges = ac.createAdditionalPrivilegesContext(app.documents, listOf(app.write))
        outer.close()
        // Closing a context a second time changes nothing.
        outer.close()
        // Outer's itKey is gone, while the later privileges context still adds write.
        assertFalse(ac.hasReferencePrivilege(budget, app.read))
        assertTrue(ac.hasReferencePrivilege(budget, app.write))
        // The added write does not carry into bob's user context: bob still has no write on plan.
        ac.createUserContext(app.bob.id).use { assertFalse(ac.hasReferencePrivilege(plan, app.write)) }
        assertTrue(ac.hasReferencePrivilege(budget, app.write))
        privileges.close()
        assertFalse(ac.hasReferencePrivilege(budget, app.write))
        // The user context is closed before the privileged one above it, and the privileged
        // context stays in force until it is closed itself.
        val user = ac.createUserContext(app.bob.id)
        val privileged = ac.createPrivilegedContext()
        user.close()
        assertTrue(ac.hasFullAccess())
        privileged.close()
        assertFalse(ac.hasFullAccess() || ac.hasReferencePrivilege(budget, app.read))
    }

    /** describeState() names the effective context, the added keys and privileges and the stack in Russian. */
    @Test
    fun `describeState names every context`() = app.request(app.alice).use { r ->
        val ac = r.accessControl
        // Labels used in the expected text; a key appears as its type name and its field values.
        val itk = "Departments {department=IT}"
        val sales = "Departments {department=Sales}"
        // Six contexts are stacked without use blocks, so they stay open while describeState is
        // read.
        ac.createPrivilegedContext()
        ac.createUserContext(app.bob.id)
        ac.createExplicitPrivilegesContext(app.documents, listOf(app.write))
        val explicitKeys = ac.createExplicitKeysContext(listOf(app.itKey))
        ac.createAdditionalPrivilegesContext(app.documents, listOf(app.read))
        ac.createAdditionalKeysContext(listOf(app.salesKey))
        // The top of the stack, newest first: the additional keys, then the additional privileges.
        val stack = "Стек контекстов\n - Дополнительные ключи [$sales]\n - Дополнительные права: app.Documents [Read]\n"
        // The lower part of the stack, down to the initial context, which is listed last.
        val bottom = " - Указанные права: app.Documents [Write]\n - Пользователь ${app.bob.id}\n - Привилегированный\n - Исходный\n"
        // The explicit-keys context is the effective one; the key list joins its itKey with the
        // added sales key, and the privileges list holds the added read.
        assertEquals(
            "Результирующий контекст: Указанные ключи [$itk]\nДополнительные ключи: [$itk, $sales]\n" +
                "Дополнительные права: {\n - app.Documents: [Read]\n}\n$stack - Указанные ключи [$itk]\n$bottom",
            ac.describeState(),
        )
        // Closing a context in the middle of the stack removes only that entry.
        explicitKeys.close()
        // The explicit privileges become the effective context, their write joins the added read,
        // and itKey leaves the key list.
        assertEquals(
            "Результирующий контекст: Указанные права: app.Documents [Write]\nДополнительные ключи: [$sales]\n" +
                "Дополнительные права: {\n - app.Documents: [Read, Write]\n}\n$stack$bottom",
            ac.describeState(),
        )
    }

    /** checkAccess reports the denial to the event log and throws. */
    @Test
    fun `checkAccess reports and throws`() = app.request(app.alice).use { r ->
        val e = assertThrows<AccessDeniedException> { r.accessControl.checkAccess(budget, app.read) }
        // One entry, named by the exception type, holding the thrown exception and no extra
        // attributes.
        assertEquals(listOf(EventLog.Entry("AccessDeniedException", e, emptyMap())), app.server.eventLog.entries)
    }

    /** In a user context the entry names the target user; an allowed check and disabled logging write nothing. */
    @Test
    fun `access denied reporting in a user context and with logging off`() = app.request(app.alice).use { r ->
        val ac = r.accessControl
        val log = app.server.eventLog
        ac.createUserContext(app.bob.id).use {
            // Bob reaches budget, so this check passes and logs nothing.
            ac.checkAccess(budget, app.read)
            val e = assertThrows<AccessDeniedException> { ac.checkAccess(plan, app.read) }
            // The denied check inside the user context records bob's id under TargetUserId.
            assertEquals(listOf(EventLog.Entry("AccessDeniedException", e, mapOf("TargetUserId" to app.bob.id))), log.entries)
        }
        // With logging disabled a denial still throws but adds no entry, so the count stays at
        // one.
        log.loggingDisabled = true
        assertThrows<AccessDeniedException> { ac.checkAccess(budget, app.read) }
        assertEquals(1, log.entries.size)
    }
}
