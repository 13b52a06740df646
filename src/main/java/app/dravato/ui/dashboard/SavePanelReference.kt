/*
 * Wraps a QuickActionCallbacks as a zero-argument function that carries onSavePanel's arity,
 * receiver, owner, name and JVM signature.
 */
package app.dravato.ui.dashboard

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [QuickActionCallbacks.onSavePanel]. */
private class SavePanelReference(callbacks: QuickActionCallbacks) :
    FunctionReferenceImpl(0, callbacks, QuickActionCallbacks::class.java, "onSavePanel", "onSavePanel()V", 0),
    () -> Any? {
    /**
     * Forwards the call to the stored receiver.
     */
    override fun invoke() {
        (receiver as QuickActionCallbacks).onSavePanel()
    }
}
