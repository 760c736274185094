/*
 * Test harness that runs KSP in-process and hands the generated sources to tests. The constructor
 * writes the sources into a temporary directory and runs KSP with that directory and stubs/ as
 * source roots. It then reads every generated .java and .kt file into [generated] and deletes the
 * directory, so only the in-memory results outlive the run. file and assertContains then check
 * that text.
 */
package ly.img.android.processor

import com.google.devtools.ksp.impl.KotlinSymbolProcessing
import com.google.devtools.ksp.processing.KSPJvmConfig
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.SymbolProcessorProvider
import com.google.devtools.ksp.symbol.KSNode
import ly.img.android.pesdk.annotations.OnEvent
import org.junit.jupiter.api.Assertions.assertTrue
import java.io.File
import java.nio.file.Files
import java.util.ServiceLoader

/**
 * Runs KSP in-process, with the providers it finds through ServiceLoader, over the given Kotlin
 * sources (path to text) and stubs/; [generated] maps each written file's path to its text.
 */
class KspRun(sources: Map<String, String>, options: Map<String, String> = emptyMap()) {
    /**
     * Collects messages logged at error level and the text of logged exceptions; messages at other
     * levels are dropped.
     */
    val errors = mutableListOf<String>()
    val generated: Map<String, String>
    val exitCode: KotlinSymbolProcessing.ExitCode

    init {
        val dir = Files.createTempDirectory("ksp").toFile()
        val sourceDir = File(dir, "src")
        sources.forEach { (path, text) -> File(sourceDir, path).apply { parentFile.mkdirs() }.writeText(text) }
        val out = File(dir, "out")
        val config = KSPJvmConfig.Builder().apply {
            moduleName = "test"
            // stubs is resolved against the working directory, so the tests must run from the
            // directory that holds stubs/ for the thread annotations to resolve.
            sourceRoots = listOf(sourceDir, File("stubs"))
            // The classpath entries holding OnEvent and Kotlin's Unit put the annotations and the
            // standard library on KSP's classpath.
            libraries = listOf(OnEvent::class.java, Unit::class.java).map { File(it.protectionDomain.codeSource.location.toURI()) }
            jdkHome = File(System.getProperty("java.home"))
            jvmTarget = "17"
            languageVersion = "2.3"
            apiVersion = "2.3"
            processorOptions = options
            projectBaseDir = dir
            outputBaseDir = out
            cachesDir = File(out, "caches")
            classOutputDir = File(out, "classes")
            kotlinOutputDir = File(out, "kotlin")
            javaOutputDir = File(out, "java")
            resourceOutputDir = File(out, "resources")
        }.build()
        val logger = object : KSPLogger {
            override fun logging(message: String, symbol: KSNode?) {}
            override fun info(message: String, symbol: KSNode?) {}
            override fun warn(message: String, symbol: KSNode?) {}
            override fun error(message: String, symbol: KSNode?) {
                errors += message
            }
            override fun exception(e: Throwable) {
                errors += e.toString()
            }
        }
        val providers = ServiceLoader.load(SymbolProcessorProvider::class.java).toList()
        exitCode = KotlinSymbolProcessing(config, providers, logger).execute()
        // Keys drop the first segment of the path relative to out, so
        // out/java/app/gl/GlProgramTest_Base.java is stored as app/gl/GlProgramTest_Base.java.
        generated = out.walk().filter { it.isFile && it.extension in setOf("java", "kt") }
            .associate { it.relativeTo(out).path.substringAfter('/') to it.readText() }
        dir.deleteRecursively()
    }

    /** The text of the one generated file whose path ends with [suffix]. */
    fun file(suffix: String) = generated.entries.single { it.key.endsWith(suffix) }.value
}

/**
 * Checks each part on its own, regardless of order, and prints the whole text when one is missing.
 */
fun assertContains(text: String, vararg parts: String) =
    parts.forEach { assertTrue(text.contains(it), "missing <$it> in\n$text") }
