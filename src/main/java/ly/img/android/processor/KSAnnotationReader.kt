package ly.img.android.processor

import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSAnnotation
import kotlin.reflect.KClass

/**
 * One annotated symbol together with the annotation it was found by, whose arguments are read by
 * name.
 */
class KSAnnotationReader<T : KSAnnotated>(val symbol: T, private val annotation: KSAnnotation) {

    /** Whether the symbol carries the annotation with this qualified name. */
    fun hasSymbolAnnotation(qualifiedName: String) = symbol.annotations.any { it.qualifiedName() == qualifiedName }

    /** The array argument as strings; an absent argument gives an empty list. */
    fun getAnnotationArrayValue(name: String): List<String> =
        getAnnotationValue<List<*>>(name)?.map { it.toString() } ?: emptyList()

    /**
     * The default is used both when the argument is absent and when its value is null.
     */
    fun <V> getAnnotationValue(name: String, default: V): V = getAnnotationValue(name) ?: default

    /**
     * The cast is unchecked because V is erased, so a wrong V fails where the value is used, not
     * here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <V> getAnnotationValue(name: String): V? =
        annotation.arguments.firstOrNull { it.name?.asString() == name }?.value as V?
}

/**
 * This is null when the resolved declaration has no qualified name, so such an annotation never
 * matches any name.
 */
private fun KSAnnotation.qualifiedName() = annotationType.resolve().declaration.qualifiedName?.asString()

/** The symbols that carry the annotation and are of the declaration type. */
fun <A : Annotation, D : KSAnnotated> Resolver.getAnnotatedElements(
    annotationClass: KClass<A>,
    declarationClass: Class<D>,
): List<KSAnnotationReader<D>> {
    // The !! throws for an annotation class that has no qualified name, such as a local or
    // anonymous one.
    val annotationName = annotationClass.qualifiedName!!
    return getSymbolsWithAnnotation(annotationName)
        .filterIsInstance(declarationClass)
        .map { symbol -> KSAnnotationReader(symbol, symbol.annotations.first { it.qualifiedName() == annotationName }) }
        .toList()
}

inline fun <reified A : Annotation, reified D : KSAnnotated> Resolver.getAnnotatedElements() =
    getAnnotatedElements(A::class, D::class.java)
