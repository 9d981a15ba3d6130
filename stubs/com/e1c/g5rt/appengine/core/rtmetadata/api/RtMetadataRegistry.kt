// Host stand-in: com.e1c.g5rt.appengine.core.rtmetadata.api (the host's registry of runtime metadata).
package com.e1c.g5rt.appengine.core.rtmetadata.api

class RtMetadataRegistry : IRtMetadataProvider {
    private val objects = LinkedHashMap<String, Any>()

    fun register(path: String, value: Any) {
        objects[path] = value
    }

    override fun getRtMetadata(path: String): Any = requireNotNull(objects[path]) { "No metadata at $path" }

    override fun <T> getRtMetadata(path: String, type: Class<T>): T = type.cast(getRtMetadata(path))

    override fun findRtMetadata(path: String): Any? = objects[path]

    override fun <T> findRtMetadata(path: String, type: Class<T>): T? = objects[path]?.let(type::cast)

    override fun <T> getChildObjects(rootPath: String, type: Class<T>): List<T> =
        objects.filterKeys { it.startsWith("$rootPath/") }.values.filterIsInstance(type)
}
