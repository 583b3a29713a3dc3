/*
 * Supplies a value on demand by dispatching on kind: kinds 0 and 1 both cast value to
 * ZoomController and return its state. Any other kind treats value as a StoreOwner and builds a
 * one-element Initializer array keyed on Frame.
 */
package app.view.util

import androidx.fragment.app.StoreOwner
import androidx.lifecycle.Frame
import viewmodel.Initializer

class InitializerSupplier(val kind: Int, val value: Any?) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            // The cast throws ClassCastException if value is not a ZoomController.
            val controller = value as ZoomController
            controller.state
        }
        1 -> {
            val controller = value as ZoomController
            controller.state
        }
        else -> {
            val owner: StoreOwner = value as StoreOwner
            val list = ArrayList<Initializer>()
            list.add(Initializer(Frame::class.java))
            val initializerArray: Array<out Initializer> = list.toTypedArray()
            val initializers = initializerArray.copyOf(initializerArray.size)
            owner.getStore()
            owner.getCreationExtras()
            throw NullPointerException()
        }
    }
}
