package ly.img.android.processor

/**
 * The thread an OnEvent function is called on. [id] names the generated `<id>Calls` map and its
 * getter, [interfaceName] ends the accessor map keys and [suffixName] ends the call method name.
 */
enum class ThreadType(val id: String, val interfaceName: String, val suffixName: String) {
    /**
     * Synchrony's empty suffixName leaves its call method name bare, while the other types append
     * _MainThread or _WorkerThread.
     */
    Synchrony("synchrony", "Synchrony", ""),
    MainThread("mainThread", "MainThread", "_MainThread"),
    WorkerThread("workerThread", "WorkerThread", "_WorkerThread"),
}
