/*
 * Writes each User it receives, null included, into a shared Ref that the caller reads later.
 */
package com.selnonex.piada.ui.ordering.menu.item

import com.selnonex.piada.data.models.User
import kotlin.jvm.internal.Ref

internal class PhoneUserCapture(
    private val user: Ref.ObjectRef<User>
) : (User?) -> Unit {
    override fun invoke(p: User?) {
        user.element = p
    }
}
