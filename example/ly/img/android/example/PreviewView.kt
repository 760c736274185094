package ly.img.android.example

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import ly.img.android.pesdk.annotations.OnEvent

/** A state of the example, which the event calls hand to the functions that take it. */
class TransformState

/** A view whose functions are called on the events that change what it shows. */
open class PreviewView {

    @MainThread
    @OnEvent("TransformState.CHANGED", "EditorShowState.RESIZE", doInitCall = true)
    fun onTransformChanged(transformState: TransformState) {
    }

    @WorkerThread
    @OnEvent("TransformState.CHANGED", triggerDelay = 300)
    fun renderPreview() {
    }

    @OnEvent("HistoryState.UNDO", ignoreReverts = true)
    protected fun onUndo() {
    }
}
