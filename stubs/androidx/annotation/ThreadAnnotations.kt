// Stand-ins for AndroidX's thread annotations, which no reachable registry serves. OnEventsProcessor
// reads them from OnEvent functions; the example and the tests hand this file to KSP as source.
package androidx.annotation

/**
 * All four keep Kotlin's default runtime retention, whereas AndroidX's use class retention.
 */
annotation class AnyThread

annotation class UiThread

annotation class MainThread

annotation class WorkerThread
