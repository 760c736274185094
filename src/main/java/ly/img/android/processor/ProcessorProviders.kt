/*
 * Builds the two symbol processors for KSP, each from the code generator, logger and options of
 * the environment that KSP passes in.
 */
package ly.img.android.processor

import com.google.devtools.ksp.processing.SymbolProcessorEnvironment
import com.google.devtools.ksp.processing.SymbolProcessorProvider

/** Registered with KSP in META-INF/services; hands KSP's environment to the processors. */
class OnEventsProcessorProvider : SymbolProcessorProvider {
    override fun create(environment: SymbolProcessorEnvironment) =
        OnEventsProcessor(environment.codeGenerator, environment.logger, environment.options)
}

/**
 * Builds the processor that writes the classes requested by GlProgramCreate.
 */
class GlProgramAccessProcessorProvider : SymbolProcessorProvider {
    override fun create(environment: SymbolProcessorEnvironment) =
        GlProgramAccessProcessor(environment.codeGenerator, environment.logger, environment.options)
}
