package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5.treesql.execution.ITreeSqlRow
import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege

/**
 * Классы коллбэков для проверки наличия прав
 * с использованием строки данных, полученной из БД.
 *
 * Получает значение привилегии из строки загруженных данных
 * @param row строка данных, на которой проверка прав выполняется
 */
internal class PrivilegeRowChecker(
    private val row : ITreeSqlRow
) : (IPrivilege) -> Boolean {

    /**
     * The column is looked up by the privilege's English name, so the query must select a column
     * under exactly that name.
     */
    override fun invoke(priv : IPrivilege) = row.getBoolean(priv.name.en())

}
