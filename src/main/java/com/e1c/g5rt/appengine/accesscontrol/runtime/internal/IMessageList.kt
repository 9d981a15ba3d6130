/*
 * Declares the localizable message texts of the access control subsystem. Each method carries its
 * Russian text in @RuString, and LocalizableFactory supplies the implementation.
 */
package com.e1c.g5rt.appengine.accesscontrol.runtime.internal

import com.e1c.g5.i18n.Localizable
import com.e1c.g5.i18n.LocalizableFactory
import com.e1c.g5.i18n.RuString

/** Тексты сообщений подсистемы.  */
@Localizable
interface IMessageList {
    /**
     * Error text saying the check-access-keys handler must return a readable map from users to
     * readable collections of access keys.
     */
    @RuString("Обработчик ПроверитьНаличиеКлючейДоступа должен возвращать ЧитаемоеСоответствие<Пользователи, ЧитаемаяКоллекция<КлючДоступа>>")
    fun error_checkHasAccessKey_handler_must_return_map(): String

    /**
     * The id parameter corresponds to the {0} placeholder in the text.
     */
    @RuString("Пользователь {0}")
    fun user__0(id: String): String

    @RuString("Результирующий контекст")
    fun effective_context(): String

    @RuString("Исходный")
    fun initial(): String

    @RuString("Дополнительные ключи")
    fun additional_keys(): String

    @RuString("Привилегированный")
    fun privileged(): String

    @RuString("Дополнительные права")
    fun additional_privileges(): String

    @RuString("Указанные ключи")
    fun explicit_keys(): String

    @RuString("Указанные права")
    fun explicit_privileges(): String

    @RuString("Стек контекстов")
    fun contexts_stack(): String

    @RuString("Пересчет дескрипторов доступа")
    fun descriptorsRecompute(): String

    companion object {
        /**
         * Created once, when the companion object is initialized, so every caller shares the same
         * instance.
         */
        private val localizable: IMessageList = LocalizableFactory.create(IMessageList::class.java)

        /** Возвращает локализованный список сообщений.  */
        fun getLocalizable(): IMessageList {
            return localizable
        }
    }
}
