// Host stand-in: application.runtime.server, an example application run through the module's jobs.
package application.runtime.server

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UnionType
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder
import com.e1c.g5.treesql.lang.execution.ViewOperation
import com.e1c.g5rt.appengine.accesskeys.common.predefined.AccessKeyParams
import com.e1c.g5rt.appengine.accesskeys.common.types.AccessKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.AuthenticatedKeyType
import com.e1c.g5rt.appengine.accesskeys.common.types.predefined.UserKeyType
import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyRecord
import com.e1c.g5rt.appengine.accesskeys.runtime.AccessKeyService
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings
import com.e1c.g5rt.appengine.core.accesscontrol.common.rtmetadata.AccessSettings.AccessSettingValue
import com.e1c.g5rt.appengine.core.accesscontrol.common.views.ViewOperationPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptor
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessKeyHeader
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.ManagerObject
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.SimpleAccessKeyHeader
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.EntityAccessControlMetadata.HandlerMetadata
import com.e1c.g5rt.appengine.core.entity.runtime.EntityObject
import com.e1c.g5rt.appengine.core.mdd.common.types.MdType
import com.e1c.g5rt.appengine.core.runtime.api.UserHandlersMode
import com.e1c.g5rt.appengine.core.users.common.UserRef
import com.e1c.g5rt.appengine.core.users.common.types.UserTypes
import com.e1c.g5rt.appengine.core.variant.shared.identity.BuiltinPrincipals
import com.e1c.g5rt.appengine.core.variant.shared.identity.IPrincipal
import com.e1c.g5rt.appengine.users.runtime.UserRecord
import com.e1c.g5rt.types.collections.iface.G5ReadableCollection
import com.e1c.g5rt.types.struct.G5StructureValue
import com.e1c.g5rt.utils.common.Term
import java.util.UUID

/**
 * A small application: documents that each department reads and each author writes, a department key type,
 * an admin and two users.
 */
class ExampleApplication {
    val server = ApplicationServer()
    val read = ViewOperationPrivilege("Read", setOf(ViewOperation.READ))
    val write = ViewOperationPrivilege("Write", setOf(ViewOperation.INSERT, ViewOperation.UPDATE, ViewOperation.DELETE))
    val documents = EntityType("Documents", "Documents", "app", mapOf(write.id to listOf("author")))
    val documentsView = LongName("app", "Documents")
    val manager = ManagerObject(documents)

    /** Users hold the key of their department. */
    val departments = AccessKeyType("Departments", "Departments") { keys, users ->
        keys.associateWith { key -> G5ReadableCollection(users.filter { it.attribute("department") == key.fields["department"] }) }
    }
    val admin = user("admin", "HQ", isAdmin = true)
    val alice = user("alice", "Sales")
    val bob = user("bob", "IT")
    val salesKey = AccessKeyRecord(departments, UUID.randomUUID(), mutableMapOf("department" to "Sales"))
    val itKey = AccessKeyRecord(departments, UUID.randomUUID(), mutableMapOf("department" to "IT"))
    val plan = document("Plan", "Sales", alice)
    val budget = document("Budget", "IT", bob)

    init {
        server.addKeyType(departments)
        // Every authenticated user may read and write documents as a type; each document is decided by its descriptors.
        manager.handlers[ApplicationServer.ACCESS_SETS_HANDLER] = {
            listOf(AccessDescriptor<AccessKeyHeader>(setOf(read, write), setOf(commonKey(AuthenticatedKeyType.INSTANCE))))
        }
        // A document is read by its department.
        manager.handlers[BY_DEPARTMENT] = { docs ->
            docs.associateWith { doc ->
                G5ReadableCollection(listOf(AccessDescriptor<AccessKeyHeader>(setOf(read), setOf(departmentKey(doc as EntityObject)))))
            }
        }
        // A document is written by its author: the handler is keyed by the access object {author}.
        manager.handlers[BY_AUTHOR] = { accessObjects ->
            accessObjects.associateWith { G5ReadableCollection(listOf(userKey((it as G5StructureValue).values["author"] as UUID))) }
        }
        server.addEntityType(
            documents, listOf("title", "department", "author"), listOf(read, write),
            AccessSettings(documents.id, AccessSettingValue.COMPUTED_FOR_EACH_OBJECT, emptyMap()), manager,
            listOf(
                HandlerMetadata(false, Term(BY_DEPARTMENT)),
                HandlerMetadata(true, Term(BY_AUTHOR), write, MdType("DocumentAuthor", "DocumentAuthor", "app")),
            ),
        )
    }

    fun request(user: UserRecord?, mode: UserHandlersMode = UserHandlersMode.ENABLED) =
        server.openRequest(user?.id, user?.let { IPrincipal(it.fields["name"] as String) } ?: BuiltinPrincipals.anonymous(), mode)

    fun system(mode: UserHandlersMode = UserHandlersMode.ENABLED) = server.openRequest(null, BuiltinPrincipals.system(), mode)

    /** Saves the keys, users and documents and computes the documents' descriptors, as the system. */
    fun load() = apply {
        system().use { request ->
            listOf(salesKey, itKey, admin, alice, bob, plan, budget).forEach(request::save)
            request.recomputeService.updateDescriptors(manager)
            request.recomputeService.updateDescriptorsForEntities(manager, null)
        }
    }

    /** `SELECT ALLOWED title FROM app.Documents AS Docs`, the titles the request may read. */
    fun readTitles(request: ApplicationServer.Request): List<String> {
        val docs = RowsSourcePlaceHolder("Docs")
        val query = SelectStatement(
            mutableListOf(
                UnionPart(
                    RestrictionMode.ALLOWED, false, null, mutableListOf<IExpression>(docs.field("title")), null,
                    mutableListOf(NamedFromListItem(documentsView, docs.alias)), null, ArrayList(), null, ArrayList(),
                ),
            ),
            mutableListOf(UnionType.ALL), ArrayList(), null, null, ArrayList(),
        )
        return request.executor.executeQuery(query, HostParameterContainer.of()).use { rows -> rows.map { it.getString("title") } }
    }

    fun commonKey(type: AccessKeyType): AccessKeyHeader = SimpleAccessKeyHeader(AccessKeyService().getKeyHash(type, emptyMap<String, Any>()), type)

    fun userKey(id: UUID): AccessKeyHeader {
        val reference = server.entities.getReference<UserRef, UserRef>(UserTypes.USER, id)
        return SimpleAccessKeyHeader(AccessKeyService().getKeyHash(UserKeyType.INSTANCE, mapOf(AccessKeyParams.USER_PARAM_UUID to reference)), UserKeyType.INSTANCE)
    }

    private fun departmentKey(doc: EntityObject): AccessKeyHeader =
        server.entities.entitiesOf(departments).map { it as AccessKeyRecord }.first { it.fields["department"] == doc.fields["department"] }

    private fun user(name: String, department: String, isAdmin: Boolean = false) =
        UserRecord(UUID.randomUUID(), mutableMapOf("name" to name, "department" to department), isAdmin)

    private fun document(title: String, department: String, author: UserRecord) =
        EntityObject(documents, UUID.randomUUID(), mutableMapOf("title" to title, "department" to department, "author" to author.id))

    companion object {
        const val BY_DEPARTMENT = "DocumentsByDepartment"
        const val BY_AUTHOR = "DocumentsByAuthor"
    }
}

fun main() {
    val app = ExampleApplication().load()
    val docs = ShortName.unqualified("Docs")
    app.request(app.alice).use { alice ->
        val control = alice.accessControl
        println("alice may read documents: ${control.hasTypePrivilege(app.documents, app.read)}; " +
            "Plan: ${control.hasReferencePrivilege(app.plan.reference(), app.read)}; Budget: ${control.hasReferencePrivilege(app.budget.reference(), app.read)}; " +
            "privileges on Plan: ${control.getReferencePrivileges(app.plan.reference(), null)}; full access: ${control.hasFullAccess()}")
        control.createAdditionalKeysContext(listOf(app.itKey)).use {
            println("with the IT key alice may read Budget: ${control.hasReferencePrivilege(app.budget.reference(), app.read)}\n${control.describeState()}")
        }
        val denied = runCatching { control.checkAccess(app.budget.reference(), app.read) }.exceptionOrNull()
        println("alice checking Budget: ${denied?.javaClass?.simpleName}; event log: ${app.server.eventLog.entries.map { it.event }}")
        println("SELECT ALLOWED titles for alice: ${app.readTitles(alice)}; predicate arguments: ${alice.queryAccessControl.getReadPredicateArguments()}")
        val restricted = runCatching { control.applyReadRestriction(app.documents, ViewOperation.READ, null, docs, emptyMap()) }
        println("a read of all documents by alice: ${restricted.exceptionOrNull()?.javaClass?.simpleName ?: "allowed"}")
        println("stored descriptors of Plan: ${alice.accessControlProvider.getAccessSetsByEntity(app.plan.reference()).map { it.privileges to it.keys }}")
        println("alice's keys: ${alice.accessKeysProvider.getAccessKeysByUser(app.alice.id).map { it.g5Type }}")
        println("alice's current keys: ${alice.accessKeysProvider.getCurrentUserKeys().size}")
        println("access managers: ${alice.accessManagers.allAccessManagers}")
    }
    app.system().use { system ->
        system.recomputeService.updateDescriptorsForEntities(app.manager, null)
        println("descriptors recomputed for ${app.server.entities.entitiesOf(app.documents).size} documents")
        app.bob.fields["department"] = "Sales"
        system.save(app.bob)
        app.plan.fields["title"] = "Plan 2"
        system.accessControl.applyEntityPrivilege(app.plan, app.read, true)
        println("Plan recomputed at once; bob moved to Sales")
        system.accessControlListener.onTypeAccess(app.documents)
        println("documents' cached descriptors dropped")
    }
    app.request(app.bob).use { bob -> println("   bob now reads: ${app.readTitles(bob)}") }
}
