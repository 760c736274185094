/*
 * Generates Java event-dispatch code during KSP processing for functions annotated with OnEvent
 * that sit inside a class. process groups these functions by their enclosing class. It turns each
 * one into Java statement text, stored in per-class AccessorValues entries keyed by event name and
 * thread type. It then writes one EventAccessorInterface implementation per class, plus an
 * AccessorCollection class that registers all of them. When the isFinalEventProcessing option is
 * set and no _IMGLYInternalConfig_ exists yet, it also writes the SDK_INIT, SDK_INIT_UI_STATE and
 * IMGLYEventAccessors entry points and a Kotlin config object.
 */
package ly.img.android.processor

import com.google.devtools.ksp.closestClassDeclaration
import com.google.devtools.ksp.getContainingFile
import com.google.devtools.ksp.getKotlinClassByName
import com.google.devtools.ksp.isInternal
import com.google.devtools.ksp.isPrivate
import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSFunctionDeclaration
import com.sun.jdi.InternalException
import ly.img.android.pesdk.annotations.OnEvent
import org.intellij.lang.annotations.Language
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Locale
import java.util.TreeMap
import javax.annotation.processing.SupportedSourceVersion
import javax.lang.model.SourceVersion

/**
 * Symbol processor built from the KSP code generator, logger and processor options. The options
 * supply isFinalEventProcessing, versionName and the two license paths read in process.
 */
@SupportedSourceVersion(SourceVersion.RELEASE_8)
class OnEventsProcessor(
    private val codeGenerator: CodeGenerator,
    private val logger: KSPLogger,
    private val options: Map<String, String>,
) : SymbolProcessor {

    /**
     * Checks the thread annotations in a fixed order: AnyThread, then UiThread or MainThread, then
     * WorkerThread. The first match wins, so a function carrying both AnyThread and WorkerThread
     * gets Synchrony, as does a function with none of them.
     */
    private fun getElementThreadTypeByAnnotation(elem: KSAnnotationReader<KSFunctionDeclaration>): ThreadType {
        return when {
            elem.hasSymbolAnnotation("androidx.annotation.AnyThread") -> {
                ThreadType.Synchrony
            }

            elem.hasSymbolAnnotation("androidx.annotation.UiThread") ||
                elem.hasSymbolAnnotation("androidx.annotation.MainThread") -> {
                // run on main thread
                ThreadType.MainThread
            }

            elem.hasSymbolAnnotation("androidx.annotation.WorkerThread") -> {
                // run on worker thread
                ThreadType.WorkerThread
            }

            else -> {
                ThreadType.Synchrony
            }
        }
    }

    /**
     * Builds all source text in memory before writing anything. accessorMap maps each enclosing
     * class's qualified name to a TreeMap of AccessorValues keyed by "Variables", "initCalls" or
     * "<event>.<interfaceName>". processedElements keeps the annotated functions per class for
     * dependency tracking. Both are TreeMaps, so classes and callback entries come out in sorted
     * key order.
     */
    override fun process(resolver: Resolver): List<KSAnnotated> {
        // Accepts any spelling listed in VARIANTS_OF_TRUE; a missing option reads as false.
        val isFinalEventProcessing = isVariantOfTrue(options["isFinalEventProcessing"])
        val elements = resolver.getAnnotatedElements(OnEvent::class, KSFunctionDeclaration::class.java)
        val accessorMap = TreeMap<String, TreeMap<String, AccessorValues>>()
        val processedElements = TreeMap<String, HashSet<KSFunctionDeclaration>>()


        // Functions whose closestClassDeclaration is null are skipped without error. For the rest,
        // the holder's qualified name becomes the key in both maps.
        elements.forEach { onEvent ->
            val holderType = onEvent.symbol.closestClassDeclaration() ?: return@forEach
            val classQualifiedName = holderType.qualifiedName!!.asString()
            val threadType = getElementThreadTypeByAnnotation(onEvent)
            val eventClassCalls = accessorMap.getOrPut(classQualifiedName) { TreeMap() }
            val config = Config(onEvent)
            // Each declared parameter becomes a Java expression asking the caller for the state
            // model of the parameter's resolved type. For example, a parameter of type p.A yields
            // caller.getStateModel(p.A.class), and several are joined with ", ".
            val parameters = onEvent.symbol.parameters.joinToString(", ") {
                "caller.getStateModel(${it.type.resolve().declaration.qualifiedName?.asString()}.class)"
            }

            // Private and internal functions are rejected by throwing AnnotationException with the
            // offending symbol. The generated Java calls the function by its plain name from
            // another class, which a private function does not allow and an internal one does not
            // expose under that name.
            if (onEvent.symbol.isPrivate()) {
                throw AnnotationException(
                    onEvent.symbol,
                    "Your @OnEvent annotated function is `private fun` which is not allowed. Please make it `public` or `protected`."
                )
            }
            if (onEvent.symbol.isInternal()) {
                throw AnnotationException(
                    onEvent.symbol,
                    "Your @OnEvent annotated function is `internal fun` which is not allowed. Please make it `public` or `protected`."
                )
            }
            // Direct call statement used by default. If a delay is set it is replaced below, and
            // every later use in this pass then takes the replaced form.
            var methodCall =
                "object.${onEvent.symbol.simpleName.asString()}($parameters);"

            // Example: triggerDelay 100 on fun onX(a: A) adds a static TimeOutCallback field named
            // onX to "Variables". That field casts rawObject and runs
            // object.onX(caller.getStateModel(A.class));. The event and init callbacks then only
            // run caller.setTimeOut(100, object, onX).
            if (config.triggerDelay > 0) {
                val methodDefinition = eventClassCalls.getOrPut("Variables") { AccessorValues() }
                methodDefinition.methodSource += """
                |    private final static EventSetInterface.TimeOutCallback ${onEvent.symbol.simpleName.asString()} = (caller, rawObject) -> {     
                |       final $classQualifiedName object = ($classQualifiedName) rawObject;
                |       $methodCall
                |    };
                """
                methodCall = """
                |               caller.setTimeOut(${config.triggerDelay}, object, ${onEvent.symbol.simpleName.asString()});
                """
            }

            val revertCalls = HashSet<String>()

            // Each event name in the annotation gets one entry for the function's thread type.
            // Functions of the same class sharing an event and thread type append to the same
            // methodSource, so one generated lambda calls them all in element order.
            config.eventNames.forEach { eventName ->
                val methodDefinition = eventClassCalls
                    .getOrPut("$eventName.${threadType.interfaceName}") { AccessorValues() }
                methodDefinition.methodName = "\$callEvent_${
                    eventName.replace('.', '_')
                }${threadType.suffixName}"
                // With ignoreReverts the statement is preceded by an early return on isRevert.
                // That return leaves the whole generated lambda, so on a revert it also skips any
                // calls appended later under the same key.
                methodDefinition.methodSource += when {
                    config.ignoreReverts -> "if (isRevert) return;\n    $methodCall"
                    else -> methodCall
                }
            }

            // Init statements run only if at least one of the events has an init call. For events
            // A and B the condition reads caller.hasInitCall("A") || caller.hasInitCall("B"), and
            // nothing is added when eventNames is empty.
            if (config.doInitCall && config.eventNames.isNotEmpty()) {
                val methodDefinition = eventClassCalls.getOrPut("initCalls") { AccessorValues() }
                val condition = config.eventNames.joinToString(" || ") { eventName ->
                    "caller.hasInitCall(\"$eventName\")"
                }
                // Only MainThread functions are wrapped in ThreadUtils.runOnMainThread.
                // WorkerThread and Synchrony functions run directly inside the init call.
                val call = when (threadType) {
                    ThreadType.MainThread -> """
                |               ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                |                   @Override
                |                   public void run() {
                |                      $methodCall      
                |                   }
                |               });
                    """

                    else -> """
                |               $methodCall
                    """
                }
                // The fragment keeps its '|' margins. The final trimMargin in writeClassFile
                // strips them once the fragment is embedded in the class template.
                methodDefinition.methodSource += """
                |        if ($condition) {
                $call
                |        }"""
            }

            revertCalls
                .forEach { eventNamePath ->
                    val methodDefinition = eventClassCalls
                        .getOrPut("$eventNamePath.${ThreadType.Synchrony.interfaceName}") { AccessorValues() }
                    methodDefinition.methodName = "\$callEvent_${
                        eventNamePath
                            .substringBefore(".")
                            .replace('.', '_')
                    }${ThreadType.Synchrony.suffixName}"
                    methodDefinition.methodSource += methodCall
                }

            // Records the function so that the accessor and collection files declare its source
            // file as an input.
            processedElements.getOrPut(classQualifiedName) { hashSetOf() }.add(onEvent.symbol)
        }

        // Writes one accessor class per annotated class. For example, a.b.Foo becomes
        // a.b.$Foo_EventAccessor, with a literal dollar sign, which is the name the collection
        // class instantiates.
        accessorMap.forEach { (fullClassQualifiedName, allAccessorValues) ->
            val className = parseClassName(fullClassQualifiedName)
            val packageName = parsePackageName(fullClassQualifiedName)
            val classAccessorName = "\$${className}_EventAccessor"
            // "initCalls" and "Variables" are bookkeeping keys, not events, so they stay out of
            // the callback maps.
            val callBacksKeys = allAccessorValues.keys
                .filterNot { it == "initCalls" || it == "Variables" }
            // Every key in accessorMap gets a processedElements entry in the same loop pass; this
            // throw guards that link.
            val elements = processedElements[fullClassQualifiedName] ?: throw InternalException(
                "No ProcessedElements for $fullClassQualifiedName so $classAccessorName should not be created."
            )

            val dependencies = elements.toTypedArray()
            // The generated class first inlines the timeout callback fields. Then, for each
            // ThreadType value, it declares a static TreeMap named after the id, a get<Id>Calls
            // getter and a static block registering one Call per event. The map key is the entry
            // key cut at its last dot, so Foo.BAR.<interfaceName> registers as Foo.BAR when
            // interfaceName holds no dot. initCall runs the collected init statements and has an
            // empty body when there are none.
            writeClassFile(
                "$packageName.$classAccessorName", """
                |package $packageName;
                |
                |import java.util.TreeMap;
                |import java.util.Map;
                |
                |import androidx.annotation.NonNull;
                |
                |import ly.img.android.pesdk.utils.ThreadUtils;
                |import ly.img.android.pesdk.backend.model.EventSetInterface;
                |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
                |
                |public class $classAccessorName implements EventAccessorInterface {
                |
                |    ${allAccessorValues["Variables"]?.methodSource ?: ""}
                |
${
                    ThreadType.values().joinToString("") { threadType ->
                        val threadedCallBacksKeys = callBacksKeys
                            .filter { it.endsWith(".${threadType.interfaceName}") }
                        """
                |    private static final TreeMap<String, Call> ${threadType.id}Calls = new TreeMap<>();
                |    @NonNull @Override public Map<String, Call> get${threadType.id.cap()}Calls() { return ${threadType.id}Calls; }
                |    static {
    ${
                            threadedCallBacksKeys.joinToString("") { threadEventName ->
                                """
                |        ${threadType.id}Calls.put("${threadEventName.substringBeforeLast(".")}", (caller, rawObject, isRevert) -> {
                |               final $className object = ($className) rawObject;
                |               ${allAccessorValues[threadEventName]?.methodSource ?: ""}
                |        });
    """
                            }
                        }
                |    };
"""
                    }
                }
                |
                |    private static Call initCall = (caller, rawObject, isRevert) -> {
                |        final $className object = ($className) rawObject;
                |        ${allAccessorValues["initCalls"]?.methodSource ?: ""}
                |    };
                |    @NonNull @Override public Call getInitCall() { return initCall; }
                | 
                |}
                |""", *dependencies
            )
        }

        // Writes this round's AccessorCollection class and keeps its qualified name, or null when
        // no annotated class was found. The registry below adds it by name next to the collections
        // found by package lookup.
        val latestEventCollector = createEventCollectionClass(accessorMap, processedElements)
        if (isFinalEventProcessing) {
            // The config object is written inside this same branch, so once the resolver can find
            // it the entry points are not generated again.
            if (resolver.getKotlinClassByName("ly.img.android.sdk._IMGLYInternalConfig_") == null) {


                // Gathers every declaration in the two collection packages that the resolver sees.
                // Their names are spliced into the entry points, and they serve as file
                // dependencies.
                val accessorCollections = resolver
                    .getDeclarationsFromPackage(ACCESSOR_COLLECTION_PACKAGE).toList()
                val initCollections = resolver
                    .getDeclarationsFromPackage(INIT_COLLECTION_PACKAGE).toList()

                // SDK_INIT casts its argument to SettingsHolderInterface and calls the static init
                // of each init-collection class, referenced by simple name since they share its
                // package.
                writeClassFile(
                    "$INIT_COLLECTION_PACKAGE.SDK_INIT", """
                   |package $INIT_COLLECTION_PACKAGE;
                   |
                   |import java.util.TreeMap;
                   |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
                   |import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
                   |public class SDK_INIT {
                   |    public static void init(Object object) {
                   |        SettingsHolderInterface stateHandler = (SettingsHolderInterface) object;
${
                        initCollections.joinToString("") { sdkInitSubCall ->
                            """
                   |        ${sdkInitSubCall.simpleName.asString()}.init(stateHandler);
"""
                        }
                    }
                   |     }
                   |}
                """.trimIndent(),
                    *initCollections.toTypedArray()
                )

                // SDK_INIT_UI_STATE uses Class.forName with initialize set to true, so each
                // init-collection class runs its static initializer. A ClassNotFoundException is
                // caught and ignored.
                writeClassFile(
                    "$INIT_COLLECTION_PACKAGE.SDK_INIT_UI_STATE", """
                   |package $INIT_COLLECTION_PACKAGE;
                   |
                   |public class SDK_INIT_UI_STATE {
                   |    public static void init() {
${
                        initCollections.joinToString("") { sdkInitSubCall ->
                            """
                   |        forceInit(${sdkInitSubCall.simpleName.asString()}.class);
"""
                        }
                    }
                   |    }
                   |
                   |    private static <T> void forceInit(Class<T> klass) {
                   |        try {
                   |            Class.forName(klass.getName(), true, klass.getClassLoader());
                   |        } catch (ClassNotFoundException e) {
                   |        }
                   |    }
                   |}
                """.trimIndent(),
                    *initCollections.toTypedArray()
                )


                // The registry's static block merges every collection's eventWrapper, plus
                // latestEventCollector when it is non-null. A class key present in several maps
                // keeps the value merged last. The typed field aliases the Object-typed
                // eventWrapper, and both init methods forward to the two classes above.
                writeClassFile(
                    "ly.img.android.sdk.IMGLYEventAccessors", """
                   |package ly.img.android.sdk;
                   |
                   |import java.util.HashMap;
                   |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
                   |public class IMGLYEventAccessors {
                   |    public static Object eventWrapper = new HashMap<Class<?>, EventAccessorInterface>();
                   |    public static HashMap<Class<?>, EventAccessorInterface> typedEventWrapper = (HashMap<Class<?>, EventAccessorInterface>) eventWrapper;
                   |    static {
${
                        accessorCollections.joinToString("") { sdkInitSubCall ->
                            """
                   |        typedEventWrapper.putAll(${sdkInitSubCall.qualifiedName!!.asString()}.eventWrapper);
"""
                        }
                    }${
                        when (latestEventCollector) {
                            null -> ""
                            else -> """
                   |        typedEventWrapper.putAll($latestEventCollector.eventWrapper);
"""
                        }
                    } 
                   |    }
                   |    public static void init(Object object) {
                   |        ly.img.internal.sdk_init.SDK_INIT.init(object);
                   |    }
                   |
                   |    public static void initUiStatePanels() {
                   |        ly.img.internal.sdk_init.SDK_INIT_UI_STATE.init();
                   |    }
                   |}
                """.trimIndent(),
                    *accessorCollections.toTypedArray()
                )

                // Missing options fall back to "0.0.0" and empty license paths, which are written
                // verbatim into string literals.
                val versionName = options["versionName"] ?: "0.0.0"
                val pesdkLicensePath = options["pesdkLicensePath"] ?: ""
                val vesdkLicensePath = options["vesdkLicensePath"] ?: ""

                // Written directly rather than through writeClassFile because the output is a
                // Kotlin file. Dependencies(true) with no files marks it as aggregating.
                OutputStreamWriter(
                    codeGenerator.createNewFile(
                        dependencies = Dependencies(true),
                        packageName = "ly.img.android.sdk",
                        fileName = "_IMGLYInternalConfig_",
                        extensionName = "kt"
                    )
                ).use {
                    it.write(
                        """
                            @file:Suppress("MayBeConstant") // Const not possible because this class overrides a header only file
                            package ly.img.android.sdk
                            
                            @Suppress("ClassName")
                            object _IMGLYInternalConfig_ {
                                @JvmField val versionName: String = "$versionName"
                                @JvmField val pesdkLicensePath: String = "$pesdkLicensePath"
                                @JvmField val vesdkLicensePath: String = "$vesdkLicensePath"
                            }
                            
                        """.trimIndent()
                    )
                    it.flush()
                }
            }


        }
        // No symbols are deferred to a later round.
        return emptyList()
    }

    /**
     * Creates java source code for accessing all events using callable methods
     * and writes it as a new java file
     * @param accessorMap map with all classes as key and values of callable functions for the same as value
     */
    private fun createEventCollectionClass(
        accessorMap: TreeMap<String, TreeMap<String, AccessorValues>>,
        potentialElements: Map<String, Set<KSAnnotated>>,
    ): String? {

        // No annotated classes means no collection class and a null result, which keeps
        // latestEventCollector out of the registry.
        if (accessorMap.isEmpty()) {
            return null
        }
        val classNames = accessorMap.keys
        // The id is derived from simple class names only, in TreeMap order. For a.Foo and b.Bar
        // the hash input is "Foo\nBar\n".
        val id = toMD5Hash(classNames.joinToString("") {
            "${parseClassName(it)}\n"
        })

        val className = "AccessorCollection_$id"
        // Classes missing from potentialElements contribute emptyElementSet, so the dependency
        // array holds only recorded annotated functions.
        val dependencies = classNames.map { elementName ->
            potentialElements[elementName] ?: emptyElementSet
        }.flatten().toTypedArray()

        val fullClassPath = "$ACCESSOR_COLLECTION_PACKAGE.$className"
        // Each class is registered with its .class literal as key and a new instance of its
        // $<Name>_EventAccessor. That name is built with parsePackageName and parseClassName
        // exactly as the accessor file name is.
        writeClassFile(
            fullClassPath, """
               |package $ACCESSOR_COLLECTION_PACKAGE;
               |import java.util.HashMap;
               |import ly.img.android.pesdk.backend.model.EventAccessorInterface;
               |public class $className {
               |    public static HashMap<Class<?>, EventAccessorInterface> eventWrapper = new HashMap<Class<?>, EventAccessorInterface>();
               |    static {
${
                classNames.joinToString("") { classKey ->
                    """
               |        eventWrapper.put($classKey.class, new ${parsePackageName(classKey)}.${'$'}${parseClassName(classKey)}_EventAccessor());
"""
                }
            }
               |    }
               |}
            """.trimIndent(), *dependencies
        )
        return fullClassPath
    }

    /**
     * Takes the last dot-separated segment after trailing empty segments are dropped, so "a.b.Foo"
     * gives "Foo". An input with no non-empty segment leaves the list empty, and the index lookup
     * throws.
     */
    private fun parseClassName(classPath: String): String {
        val pack = classPath.split(".").dropLastWhile(String::isEmpty)
        return pack[pack.size - 1]
    }

    /**
     * Keeps every segment except the last, so "a.b.Foo" gives "a.b" and a name without dots gives
     * "".
     */
    private fun parsePackageName(classPath: String): String {
        return classPath.split(".").dropLastWhile(String::isEmpty).dropLast(1).joinToString(".")
    }

    /**
     * Write a new java-file
     * @param fullClassPath fully qualified name of the class you want to write
     * @param source valid java source code in any kind of String
     */
    private fun writeClassFile(
        fullClassPath: String,
        @Language("JAVA") source: String,
        vararg dependencies: KSAnnotated,
    ) {
        // An IOException while creating or writing the file is caught and dropped, and processing
        // continues without that file.
        try {
            // Dependencies are aggregating and list the distinct containing files of the given
            // symbols. Symbols without a containing file are dropped by mapNotNull.
            OutputStreamWriter(
                codeGenerator.createNewFile(
                    Dependencies(true, *dependencies.mapNotNull { it.getContainingFile() }.toSet().toTypedArray()),
                    packageName = parsePackageName(fullClassPath),
                    fileName = parseClassName(fullClassPath),
                    extensionName = "java",
                )
            ).use {
                // Strips the '|' margin from every line of the assembled template and its embedded
                // fragments.
                it.write(source.trimMargin())
                it.flush()
            }
        } catch (ignore: IOException) {
        }
    }

    /**
     * Accumulates Java text for one key of a class's accessor map. methodSource grows by
     * concatenation with each contributing function.
     */
    private class AccessorValues {
        @Language("JAVA")
        var methodName: String = ""

        @Language("JAVA")
        var methodSource: String = ""
    }

    /**
     * Reads the OnEvent arguments through the reader. eventNames comes from the "value" array, and
     * false, 0 and false are passed as fallbacks for doInitCall, triggerDelay and ignoreReverts.
     */
    inner class Config(element: KSAnnotationReader<KSFunctionDeclaration>) {
        var eventNames: List<String> = element.getAnnotationArrayValue("value")
        var doInitCall: Boolean = element.getAnnotationValue("doInitCall", false)
        var triggerDelay: Int = element.getAnnotationValue("triggerDelay", 0)
        var ignoreReverts: Boolean = element.getAnnotationValue("ignoreReverts", false)
    }

    companion object {

        /**
         * Package of the init-collection classes that SDK_INIT and SDK_INIT_UI_STATE call. The
         * registry's init methods name it literally.
         */
        const val INIT_COLLECTION_PACKAGE = "ly.img.internal.sdk_init"
        /**
         * Package where AccessorCollection classes are written and later looked up for the final
         * registry.
         */
        const val ACCESSOR_COLLECTION_PACKAGE = "ly.img.autogenerated.sdk_event_accessors"

        /**
         * Shared empty set used when a class has no recorded elements. It is only read, never
         * added to.
         */
        val emptyElementSet = hashSetOf<KSAnnotated>()

        private val VARIANTS_OF_TRUE = arrayOf("true", "yes", "1", "on", "enabled",
            "enable", "active", "activated")

        /**
         * Checks whether the given String is one of several variants
         * that can be interpreted as true
         *
         * @param value String as true in variant of multiple cases
         * @return equals true in any way
         */
        fun isVariantOfTrue(value: String?): Boolean {
            // Lowercases with the English locale before matching, so "YES" or "On" count as true.
            // null and anything with extra spaces count as false.
            return VARIANTS_OF_TRUE.contains(value?.lowercase(Locale.ENGLISH))
        }
    }
}
