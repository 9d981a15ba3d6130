package com.e1c.g5rt.appengine.accesscontrol.common.schema

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.ITableView

/**
 * Таблица ключей доступа пользователей: строка выдает пользователю ключ (вид и хэш ключа).
 */
object UserAccessKeys : ITableView {
    override val name: LongName = LongName("", "UserAccessKeys")

    /**
     * One row per granted key; the type and hash together identify the key.
     */
    override val columns: List<String> = listOf("user_id", "key_typeId", "key_hash")
}
