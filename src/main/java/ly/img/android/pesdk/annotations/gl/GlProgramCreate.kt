package ly.img.android.pesdk.annotations.gl

/**
 * Asks GlProgramAccessProcessor to generate the abstract GlProgram subclass named [create], in the
 * package of the annotated class, for the given GLSL sources.
 */
@Target(AnnotationTarget.CLASS)
annotation class GlProgramCreate(
    val vertexShaderCode: String,
    val fragmentShaderCode: String,
    val create: String,
)
