package ly.img.android.pesdk.annotations

/**
 * Marks a function that is called when one of the named events is triggered. OnEventsProcessor
 * generates the event accessor that makes these calls.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class OnEvent(
    vararg val value: String,
    val doInitCall: Boolean = false,
    val triggerDelay: Int = 0,
    val ignoreReverts: Boolean = false,
)
