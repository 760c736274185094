/*
 * Generates one abstract Java subclass of GlProgram at compile time, through KSP, for each class
 * annotated with GlProgramCreate, using the vertex and fragment shader sources held in the
 * annotation. process parses both sources with ShaderParse and walks every uniform the parser
 * yields. For each one it appends a cached handle field and one or more typed setter methods to a
 * growing Java source string; the setters look the handle up lazily and call the matching GLES20
 * upload function. Sampler uniforms take texture units from a counter shared across the loop, and
 * virtualMipMap2D uniforms also rewrite the fragment source. After the loop the code adds an
 * onHandlesInvalid method and a constructor that passes the escaped sources to the shader classes,
 * then writes the text to a new file in the annotated class's package.
 */
package ly.img.android.processor

import com.google.devtools.ksp.processing.CodeGenerator
import com.google.devtools.ksp.processing.Dependencies
import com.google.devtools.ksp.processing.KSPLogger
import com.google.devtools.ksp.processing.Resolver
import com.google.devtools.ksp.processing.SymbolProcessor
import com.google.devtools.ksp.symbol.KSAnnotated
import com.google.devtools.ksp.symbol.KSClassDeclaration
import ly.img.android.pesdk.annotations.gl.GlProgramCreate
import ly.img.android.processor.parser.AbstractParamParser
import ly.img.android.processor.parser.ShaderParse
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Locale
import java.util.TreeMap

/**
 * Holds the KSP code generator used to emit one Java file per annotated class; the logger and
 * options are stored but not read by the code here.
 */
class GlProgramAccessProcessor(
    private val codeGenerator: CodeGenerator,
    private val logger: KSPLogger,
    private val options: Map<String, String>,
) : SymbolProcessor {
    /**
     * Handles all annotated classes in a single pass and returns an empty list, so no symbol is
     * deferred to a later round. The texture counter, the handle list, the class text and the
     * rewritten fragment source are declared inside the loop body, so each annotated class starts
     * with fresh values.
     */
    override fun process(resolver: Resolver): List<KSAnnotated> {
        resolver.getAnnotatedElements<GlProgramCreate, KSClassDeclaration>().forEach { annotatedData ->
            val vertexCode = annotatedData.getAnnotationValue<String>("vertexShaderCode")?.trimIndent() ?: return@forEach
            val fragmentCode = annotatedData.getAnnotationValue<String>("fragmentShaderCode")?.trimIndent() ?: return@forEach
            // The value of create becomes the simple name of the generated abstract class and of
            // its file.
            val baseProgramClassName = annotatedData.getAnnotationValue<String>("create") ?: return@forEach
            // Both sources feed one parser, so uniforms from the vertex and fragment stages come
            // out of the same command set below.
            val parse =
                ShaderParse().apply {
                    addToMap(vertexCode)
                    addToMap(fragmentCode)
                }
            // Working copy of the fragment source; only the virtualMipMap2D case changes it, and
            // the constructor embeds this version rather than the original.
            var fullFragmentCode = fragmentCode
            // The generated class lives in the same package as the annotated class, found by
            // stripping the last segment of its qualified name.
            val requiredPackageName =
                getPackageName(
                    annotatedData.symbol.qualifiedName!!.asString(),
                )
            // Header of the generated source; members are appended to this string in the order the
            // uniforms are visited, and the closing brace is added only after the loop.
            var classCode =
                """
                package $requiredPackageName;
                import android.opengl.GLES20;
                import androidx.annotation.Size;
                import androidx.annotation.WorkerThread;
                import ly.img.android.opengl.canvas.GlFragmentShader;
                import ly.img.android.opengl.canvas.GlProgram;
                import ly.img.android.opengl.canvas.GlVertexShader;
                import ly.img.android.opengl.textures.GlTexture;
                import ly.img.android.opengl.textures.GlVirtualMipMapTexture;
                public abstract class $baseProgramClassName extends GlProgram {
            """.trimIndent()

            // Next free texture unit index. It grows as sampler and virtual mip-map uniforms are
            // visited, so the unit a uniform binds to depends on its position in the parser's
            // output.
            var textureCounter = 0
            // Names of every handle field declared so far; the generated onHandlesInvalid resets
            // each of them to -1 so the locations are fetched again.
            val handlesOut = arrayListOf<String>()
            parse.getCommandSetByParser(ShaderParse.PARAM_UNIFORM)
                .forEach {
                    // Null entries from the parser are skipped.
                    if (it == null) return@forEach
                    val commandCode = it.commandCode
                    // The identifier is the uniform's name as written in the shader; it names the
                    // handle field and the setter parameter, and it is the string passed to
                    // getUniform.
                    val uniformName = ShaderParse.PARAM_UNIFORM.getIdentifier(commandCode)
                    // Values below 1 are raised to 1, so a plain uniform and an array of length
                    // one both count as a single element. If the parser reports 3 for a vec2
                    // uniform, the array setter expects @Size(6).
                    val arrayLength =
                        ShaderParse.PARAM_UNIFORM.getArrayLength(commandCode).coerceAtLeast(1)
                    // The setter name is built from the uniform name: with the u_ prefix, u_color
                    // becomes setUniformColor; without it, color becomes setColor.
                    var methodName: String = uniformName
                    if (methodName.startsWith("u_")) {
                        methodName = methodName.replace("u_", "")
                        methodName =
                            "setUniform" + methodName.substring(0, 1)
                                .uppercase(Locale.ROOT) + methodName.substring(1)
                    } else {
                        methodName =
                            "set" + methodName.substring(
                                0,
                                1,
                            ).uppercase(Locale.ROOT) + methodName.substring(1)
                    }

                    // -1 marks a handle not yet looked up; this sentinel is written into both the
                    // field initializer and the lazy lookup check of each generated setter.
                    val handle = -1
                    // Every uniform gets a handle field and an entry in handlesOut, even when its
                    // type matches no case below and no setter is generated.
                    handlesOut.add("${uniformName}_handle")
                    classCode +=
                        "\n\tprivate int ${uniformName}_handle = $handle;\n"

                    // Prefix for each setter body: on first use, or after onHandlesInvalid, it
                    // fetches the location through getUniform with the shader-side name and caches
                    // it in the field. trimMargin strips the leading margin bar, so the snippet
                    // starts with the if statement.
                    var defaultContent =
                        """
                            |    if (${uniformName}_handle == $handle) ${uniformName}_handle = this.getUniform("$uniformName");
                        """.trimMargin()
                    // Each type case emits setters whose parameters match the GLES20 upload call;
                    // a type that matches no case leaves only the handle field.
                    when (ShaderParse.PARAM_UNIFORM.getType(commandCode)) {
                        "float" -> {
                            // For an ABSOLUTE or RELATIVE float, a public setter under the plain
                            // name passes the value through convertAbsolute or convertRelative and
                            // forwards the result to a second setter named with a RawData suffix.
                            // Appending the suffix below gives the GL upload method that suffixed
                            // name; for other relation types the upload method keeps the plain
                            // name. Example: u_scale marked ABSOLUTE yields setUniformScale, which
                            // calls setUniformScaleRawData.
                            when (ShaderParse.PARAM_UNIFORM.getRelationType(commandCode)) {
                                AbstractParamParser.RELATION_TYPE.ABSOLUTE -> {
                                    classCode +=
                                        generateMethod(
                                            methodName,
                                            "float $uniformName",
                                            "${methodName}RawData(convertAbsolute($uniformName));",
                                        )
                                    methodName += "RawData"
                                }

                                AbstractParamParser.RELATION_TYPE.RELATIVE -> {
                                    classCode +=
                                        generateMethod(
                                            methodName,
                                            "float $uniformName",
                                            "${methodName}RawData(convertRelative($uniformName));",
                                        )
                                    methodName += "RawData"
                                }
                                else -> {}
                            }
                            // A float uniform gets either a scalar setter using glUniform1f or,
                            // when arrayLength exceeds 1, an array setter that uploads arrayLength
                            // values with glUniform1fv from offset 0.
                            if (arrayLength == 1) {
                                classCode +=
                                    generateMethod(
                                        methodName,
                                        "float $uniformName",
                                        "${defaultContent}GLES20.glUniform1f(${uniformName}_handle, $uniformName);",
                                    )
                            } else {
                                classCode +=
                                    generateMethod(
                                        methodName,
                                        "@Size($arrayLength) float[] $uniformName",
                                        "${defaultContent}GLES20.glUniform1fv(${uniformName}_handle, $arrayLength, $uniformName, 0);",
                                    )
                            }
                        }
                        "vec2", "uvec2" -> {
                            // Same converting wrapper as for float, with the two components passed
                            // separately to the conversion.
                            when (ShaderParse.PARAM_UNIFORM.getRelationType(commandCode)) {
                                AbstractParamParser.RELATION_TYPE.ABSOLUTE -> {
                                    classCode +=
                                        generateMethod(
                                            methodName,
                                            "float ${uniformName}X, float ${uniformName}Y",
                                            "${methodName}RawData(convertAbsolute(${uniformName}X,${uniformName}Y));",
                                        )
                                    methodName += "RawData"
                                }
                                AbstractParamParser.RELATION_TYPE.RELATIVE -> {
                                    classCode +=
                                        generateMethod(
                                            methodName,
                                            "float ${uniformName}X, float ${uniformName}Y",
                                            "${methodName}RawData(convertRelative(${uniformName}X,${uniformName}Y));",
                                        )
                                    methodName += "RawData"
                                }
                                else -> {}
                            }
                            // Unlike float, a two-component vector of length 1 gets both a
                            // two-argument setter and an overload taking a float array of size
                            // two. Longer arrays get only the array overload, sized at two floats
                            // per element.
                            if (arrayLength == 1) {
                                classCode +=
                                    generateMethod(
                                        methodName,
                                        "float ${uniformName}X, float ${uniformName}Y",
                                        "${defaultContent}GLES20.glUniform2f(${uniformName}_handle, ${uniformName}X, ${uniformName}Y);",
                                    )
                            }
                            classCode +=
                                generateMethod(
                                    methodName,
                                    "@Size(${2 * arrayLength}) float[] $uniformName",
                                    "${defaultContent}GLES20.glUniform2fv(${uniformName}_handle, $arrayLength, $uniformName, 0);",
                                )
                        }
                        "vec3", "uvec3" -> {
                            // Three-component vectors support no conversion, so an ABSOLUTE or
                            // RELATIVE relation stops processing with a RuntimeException that
                            // propagates out of process.
                            when (ShaderParse.PARAM_UNIFORM.getRelationType(commandCode)) {
                                AbstractParamParser.RELATION_TYPE.ABSOLUTE,
                                AbstractParamParser.RELATION_TYPE.RELATIVE,
                                ->
                                    throw RuntimeException("No absolute ore relative converting for vec3")
                                else -> {}
                            }
                            // Same pattern as vec2: a component setter only for a single element,
                            // and in every case an array overload sized at three floats per
                            // element.
                            if (arrayLength == 1) {
                                classCode +=
                                    generateMethod(
                                        methodName,
                                        "float ${uniformName}X, float ${uniformName}Y, float ${uniformName}Z",
                                        "${defaultContent}GLES20.glUniform3f(${uniformName}_handle, ${uniformName}X, ${uniformName}Y, ${uniformName}Z);",
                                    )
                            }
                            classCode +=
                                generateMethod(
                                    methodName,
                                    "@Size(${3 * arrayLength}) float[] $uniformName",
                                    "${defaultContent}GLES20.glUniform3fv(${uniformName}_handle, $arrayLength, $uniformName, 0);",
                                )
                        }
                        "vec4", "uvec4" -> {
                            // Four-component vectors wrap the conversion as vec2 does, with all
                            // four components passed to convertAbsolute or convertRelative.
                            when (ShaderParse.PARAM_UNIFORM.getRelationType(commandCode)) {
                                AbstractParamParser.RELATION_TYPE.ABSOLUTE -> {
                                    classCode +=
                                        generateMethod(
                                            methodName,
                                            "float ${uniformName}X, float ${uniformName}Y, float ${uniformName}Z, float ${uniformName}W",
                                            "${methodName}RawData(convertAbsolute(${uniformName}X,${uniformName}Y,${uniformName}Z,${uniformName}W));",
                                        )
                                    methodName += "RawData"
                                }
                                AbstractParamParser.RELATION_TYPE.RELATIVE -> {
                                    classCode +=
                                        generateMethod(
                                            methodName,
                                            "float ${uniformName}X, float ${uniformName}Y, float ${uniformName}Z, float ${uniformName}W",
                                            "${methodName}RawData(convertRelative(${uniformName}X,${uniformName}Y,${uniformName}Z,${uniformName}W));",
                                        )
                                    methodName += "RawData"
                                }
                                else -> {}
                            }
                            // A component setter is emitted only for a single element, and the
                            // array overload is sized at four floats per element.
                            if (arrayLength == 1) {
                                classCode +=
                                    generateMethod(
                                        methodName,
                                        "float ${uniformName}X, float ${uniformName}Y, float ${uniformName}Z, float ${uniformName}W",
                                        "${defaultContent}GLES20.glUniform4f(${uniformName}_handle, ${uniformName}X, ${uniformName}Y, ${uniformName}Z, ${uniformName}W);",
                                    )
                            }
                            classCode +=
                                generateMethod(
                                    methodName,
                                    "@Size(${4 * arrayLength}) float[] $uniformName",
                                    "${defaultContent}GLES20.glUniform4fv(${uniformName}_handle, $arrayLength, $uniformName, 0);",
                                )
                        }
                        "int", "uint" -> {
                            // Integers may only be converted as absolute values, and a RELATIVE
                            // relation throws. This case emits a setter only when arrayLength is
                            // 1, using glUniform1i.
                            when (ShaderParse.PARAM_UNIFORM.getRelationType(commandCode)) {
                                AbstractParamParser.RELATION_TYPE.ABSOLUTE -> {
                                    classCode +=
                                        generateMethod(
                                            methodName,
                                            "int $uniformName",
                                            "${methodName}RawData(convertAbsolute($uniformName));",
                                        )
                                    methodName += "RawData"
                                }
                                AbstractParamParser.RELATION_TYPE.RELATIVE -> {
                                    throw RuntimeException("A Relative int value makes no sense")
                                }
                                else -> {}
                            }
                            if (arrayLength == 1) {
                                classCode +=
                                    generateMethod(
                                        methodName,
                                        "int $uniformName",
                                        "${defaultContent}GLES20.glUniform1i(${uniformName}_handle, $uniformName);",
                                    )
                            }
                        }
                        "ivec2" -> {
                            // ivec2 follows the int rule for conversion and the vec2 rule for
                            // setters: a two-int setter for one element and an int-array overload
                            // sized at two per element.
                            when (ShaderParse.PARAM_UNIFORM.getRelationType(commandCode)) {
                                AbstractParamParser.RELATION_TYPE.ABSOLUTE -> {
                                    classCode +=
                                        generateMethod(
                                            methodName,
                                            "int ${uniformName}X, int ${uniformName}Y",
                                            "${methodName}RawData(convertAbsolute(${uniformName}X,${uniformName}Y));",
                                        )
                                    methodName += "RawData"
                                }
                                AbstractParamParser.RELATION_TYPE.RELATIVE -> {
                                    throw RuntimeException("A Relative int value makes no sense")
                                }
                                else -> {}
                            }
                            if (arrayLength == 1) {
                                classCode +=
                                    generateMethod(
                                        methodName,
                                        "int ${uniformName}X, int ${uniformName}Y",
                                        "${defaultContent}GLES20.glUniform2i(${uniformName}_handle, ${uniformName}X, ${uniformName}Y);",
                                    )
                            }
                            classCode +=
                                generateMethod(
                                    methodName,
                                    "@Size(${2 * arrayLength}) int[] $uniformName",
                                    "${defaultContent}GLES20.glUniform2iv(${uniformName}_handle, $arrayLength, $uniformName, 0);",
                                )
                        }
                        "ivec3" -> {
                            // ivec3 follows vec3: any conversion throws, a component setter is
                            // emitted for one element, and the array overload holds three ints per
                            // element.
                            when (ShaderParse.PARAM_UNIFORM.getRelationType(commandCode)) {
                                AbstractParamParser.RELATION_TYPE.ABSOLUTE,
                                AbstractParamParser.RELATION_TYPE.RELATIVE,
                                ->
                                    throw RuntimeException("No absolute ore relative converting for vec3")
                                else -> {}
                            }
                            if (arrayLength == 1) {
                                classCode +=
                                    generateMethod(
                                        methodName,
                                        "int ${uniformName}X, int ${uniformName}Y, int ${uniformName}Z",
                                        "${defaultContent}GLES20.glUniform3i(${uniformName}_handle, ${uniformName}X, ${uniformName}Y, ${uniformName}Z);",
                                    )
                            }
                            classCode +=
                                generateMethod(
                                    methodName,
                                    "@Size(${3 * arrayLength}) int[] $uniformName",
                                    "${defaultContent}GLES20.glUniform3iv(${uniformName}_handle, $arrayLength, $uniformName, 0);",
                                )
                        }
                        "ivec4" -> {
                            // ivec4 allows absolute conversion, throws on relative, and emits
                            // setters like vec4 but with int parameters.
                            when (ShaderParse.PARAM_UNIFORM.getRelationType(commandCode)) {
                                AbstractParamParser.RELATION_TYPE.ABSOLUTE -> {
                                    classCode +=
                                        generateMethod(
                                            methodName,
                                            "int ${uniformName}X, int ${uniformName}Y, int ${uniformName}Z, int ${uniformName}W",
                                            "${methodName}RawData(convertAbsolute(${uniformName}X,${uniformName}Y,${uniformName}Z,${uniformName}W));",
                                        )
                                    methodName += "RawData"
                                }
                                AbstractParamParser.RELATION_TYPE.RELATIVE -> {
                                    throw RuntimeException("A Relative int value makes no sense")
                                }
                                else -> {}
                            }
                            if (arrayLength == 1) {
                                classCode +=
                                    generateMethod(
                                        methodName,
                                        "int ${uniformName}X, int ${uniformName}Y, int ${uniformName}Z, int ${uniformName}W",
                                        "${defaultContent}GLES20.glUniform4i(${uniformName}_handle, ${uniformName}X, ${uniformName}Y, ${uniformName}Z, ${uniformName}W);",
                                    )
                            }
                            classCode +=
                                generateMethod(
                                    methodName,
                                    "@Size(${4 * arrayLength}) int[] $uniformName",
                                    "${defaultContent}GLES20.glUniform4iv(${uniformName}_handle, $arrayLength, $uniformName, 0);",
                                )
                        }

                        "#INPUT_TYPE",
                        "sampler1D",
                        "sampler2D",
                        "sampler2DRect",
                        "sampler3D",
                        "samplerCube",
                        -> {
                            // A single sampler setter calls the texture's bindTexture with the
                            // handle and a unit. The unit is emitted as a GLES20 constant name
                            // built from the counter; for example, GL_TEXTURE2 when two units are
                            // already taken.
                            if (arrayLength == 1) {
                                classCode +=
                                    generateMethod(
                                        methodName,
                                        "GlTexture $uniformName",
                                        "$defaultContent$uniformName.bindTexture(${uniformName}_handle, GLES20.GL_TEXTURE$textureCounter);",
                                    )
                            } else {
                                // For a sampler array, an int array field holds the value
                                // bindTexture returns for each element, each bound to the base
                                // unit plus i. The whole array is then uploaded with glUniform1iv.
                                classCode +=
                                    "\tprivate int[] ${uniformName}_values = new int[$arrayLength];\n"
                                classCode +=
                                    generateMethod(
                                        methodName,
                                        "@Size($arrayLength) GlTexture[] $uniformName",
                                        "${defaultContent}for (int i = 0; i < $arrayLength; i++) { \t ${uniformName}_values[i] = $uniformName[i].bindTexture(GLES20.GL_TEXTURE$textureCounter + i);}GLES20.glUniform1iv(${uniformName}_handle, $arrayLength, ${uniformName}_values, 0);",
                                    )
                            }
                            // Each sampler uniform takes the next texture units, one per array
                            // element, in the order the parser yields uniforms. For example, two
                            // sampler2D uniforms bind to GL_TEXTURE0 and GL_TEXTURE1.
                            textureCounter += arrayLength
                        }
                        "mat2" -> {
                            // Matrix setters take a flat float array sized at 4, 9 or 16 floats
                            // per element and upload arrayLength matrices with transpose false, so
                            // the data is read in column-major order.
                            classCode +=
                                generateMethod(
                                    methodName,
                                    "@Size(${4 * arrayLength}) float[] $uniformName",
                                    "${defaultContent}GLES20.glUniformMatrix2fv(${uniformName}_handle, $arrayLength, false, $uniformName, 0);",
                                )
                        }
                        "mat3" -> {
                            classCode +=
                                generateMethod(
                                    methodName,
                                    "@Size(${9 * arrayLength}) float[] $uniformName",
                                    "${defaultContent}GLES20.glUniformMatrix3fv(${uniformName}_handle, $arrayLength, false, $uniformName, 0);",
                                )
                        }
                        "mat4" -> {
                            classCode +=
                                generateMethod(
                                    methodName,
                                    "@Size(${16 * arrayLength}) float[] $uniformName",
                                    "${defaultContent}GLES20.glUniformMatrix4fv(${uniformName}_handle, $arrayLength, false, $uniformName, 0);",
                                )
                        }
                        "virtualMipMap2D" -> {
                            // A virtual mip-map uniform maps to two derived shader uniforms named
                            // lodRect<name> and tex<name>. The TreeMap orders its keys, so the
                            // lodRect field and lookup are emitted before the tex ones.
                            val params =
                                TreeMap<String, String>().apply {
                                    put("lodRect", "lodRect$uniformName")
                                    put("tex", "tex$uniformName")
                                }
                            // The default lookup is replaced: this setter resolves the two derived
                            // handles instead of the handle for the declared name.
                            defaultContent = ""

                            params.forEach {
                                val name = it.value
                                classCode +=
                                    "\tprivate int ${name}_handle = $handle;\n"

                                handlesOut.add("${name}_handle")
                                defaultContent +=
                                    "if (${name}_handle == $handle) ${name}_handle = this.getUniform(\"$name\");\n"
                            }
                            // The setter binds the texture to the tex handle on the next unit,
                            // then uploads getLodCount ivec4 entries of lodRect values, starting
                            // at offset 0.
                            classCode +=
                                generateMethod(
                                    methodName,
                                    "GlVirtualMipMapTexture $uniformName",
                                    """
                            $defaultContent$uniformName.bindTexture(${params["tex"]}_handle, GLES20.GL_TEXTURE$textureCounter);
                            float offsetValue = $uniformName.getOffset();
                            int[] lodRectValues = $uniformName.getLodRectValues();
                            GLES20.glUniform4iv(${params["lodRect"]}_handle, $uniformName.getLodCount(), lodRectValues, 0);
                            
                            """.trimIndent(),
                                )

                            // Only the fragment source is rewritten: the declaration is replaced
                            // by the marker virtualMipMap2D#<name>#, and the vertex source is
                            // passed on unchanged.
                            fullFragmentCode =
                                fullFragmentCode.replace(
                                    oldValue = commandCode,
                                    newValue = "virtualMipMap2D#$uniformName#",
                                )

                            // A virtual mip-map texture occupies one texture unit.
                            textureCounter++
                        }
                    }
                }

            // onHandlesInvalid sets every collected handle back to -1, one line per entry in
            // handlesOut, so each setter looks its location up again on next use. The constructor
            // hands the escaped vertex source and the rewritten fragment source to GlVertexShader
            // and GlFragmentShader and passes both to the GlProgram constructor.
            classCode +=
                """
                |   public void onHandlesInvalid() {
                |   ${handlesOut.joinToString("") { "        $it = -1;\n" }}
                |   }
                |   public $baseProgramClassName() {
                |       super(
                |       new GlVertexShader(
                |           "${escapeSource(vertexCode)}"
                |       ),
                |       new GlFragmentShader(
                |           "${escapeSource(fullFragmentCode)}"
                |       )
                |       );
                |   }
                |}
                """.trimMargin()
            // createNewFile receives an aggregating Dependencies with no source files listed; the
            // file is named after the create value, with a java extension, in the derived package.
            try {
                val writer =
                    OutputStreamWriter(
                        codeGenerator.createNewFile(
                            Dependencies(true),
                            requiredPackageName,
                            baseProgramClassName,
                            "java",
                        ),
                    )
                // use closes the writer and its stream even if write throws.
                writer.use {
                    it.write(classCode)
                    it.flush()
                }
            } catch (e: IOException) {
                // Write errors are ignored
            }
        }

        return emptyList()
    }

    /**
     * Turns shader source into the body of a Java string literal spanning several concatenated
     * lines. Backslashes and quotes are escaped first, and CRLF is folded to LF before the split,
     * so no stray CR survives. Example: a"b<LF>c becomes a\"b\n" + <LF> "c.
     */
    private fun escapeSource(escape: String): String {
        return escape.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\r\n", "\n")
            .replace("\n", "\\n\" + \n \"")
    }

    /**
     * Joins every dot-separated segment except the last, so a.b.Shader gives a.b, and a name
     * without a dot gives an empty package. Trailing empty segments are dropped before the last
     * segment is left out.
     */
    private fun getPackageName(classPath: String): String {
        val pack = classPath.split("[.]".toRegex()).dropLastWhile { it.isEmpty() }
        val packageName = StringBuilder()
        for (i in 0 until pack.size - 1) {
            if (i == 0) {
                packageName.append(pack[i])
            } else {
                packageName.append(".").append(pack[i])
            }
        }
        return packageName.toString()
    }

    /**
     * Wraps a body in a public void method; the newline replacement indents every content line
     * after the first, and trimMargin removes everything up to the margin bars. The result has no
     * leading newline, so each method is appended directly after the previous closing brace.
     */
    private fun generateMethod(
        name: String,
        params: String,
        content: String,
    ) = """
        |    public void $name($params) {
        |       ${content.replace("\n", "\n\t\t")}
        |    }
        """.trimMargin()
}
