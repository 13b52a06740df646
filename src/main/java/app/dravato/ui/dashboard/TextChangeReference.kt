/*
 * Wraps a QuickActionCallbacks as a one-argument String function that carries onTextChange's
 * arity, receiver, owner, name and JVM signature.
 */
package app.dravato.ui.dashboard

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [QuickActionCallbacks.onTextChange]. */
private class TextChangeReference(callbacks: QuickActionCallbacks) :
    FunctionReferenceImpl(1, callbacks, QuickActionCallbacks::class.java, "onTextChange", "onTextChange(Ljava/lang/String;)V", 0),
    (String) -> Any? {
    /**
     * Forwards the text to the stored receiver.
     */
    override fun invoke(text: String) {
        (receiver as QuickActionCallbacks).onTextChange(text)
    }
}
