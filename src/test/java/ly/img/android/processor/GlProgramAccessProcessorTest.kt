package ly.img.android.processor

import com.google.devtools.ksp.impl.KotlinSymbolProcessing.ExitCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GlProgramAccessProcessorTest {

    /**
     * The shaders sit inside raw triple-quoted strings, so they must not contain triple quotes.
     * The package app.gl decides where the generated class is written.
     */
    private fun programSource(vertexShader: String, fragmentShader: String) = "package app.gl\n" +
        "import ly.img.android.pesdk.annotations.gl.GlProgramCreate\n" +
        "@GlProgramCreate(vertexShaderCode = \"\"\"$vertexShader\"\"\", fragmentShaderCode = \"\"\"$fragmentShader\"\"\", " +
        "create = \"GlProgramTest_Base\")\n" +
        "class TestProgram\n"

    @Test
    fun `writes a setter per uniform with its GLES20 call`() {
        val vertexShader = """
            uniform mat4 u_world;
            uniform vec2 u_offset; // relative
            uniform float u_time;
            void main() {}
        """
        // This covers a #INPUT_TYPE placeholder, sampler arrays, int types, a uniform shared with
        // the vertex shader and a virtualMipMap2D. The vec4("x") call checks quote escaping in the
        // embedded source.
        val fragmentShader = """
            uniform #INPUT_TYPE u_image;
            uniform sampler2D u_mask;
            uniform sampler2D u_layers[2];
            uniform float u_size; // absolute
            uniform lowp vec4 u_color;
            uniform float u_weights[3];
            uniform int u_mode; // absolute
            uniform ivec3 u_steps[2];
            uniform float u_time;
            uniform sampler2D u_brush;
            uniform virtualMipMap2D u_source;
            void main() { gl_FragColor = vec4("x"); }
        """
        val run = KspRun(mapOf("app/gl/TestProgram.kt" to programSource(vertexShader, fragmentShader)))
        assertEquals(ExitCode.OK, run.exitCode, run.errors.toString())
        // The generated class lands in the package of the annotated class, hence app/gl.
        val program = run.file("app/gl/GlProgramTest_Base.java")
        // Texture units count up in declaration order: u_image 0, u_mask 1, u_layers 2 and 3,
        // u_brush 4, u_source 5. @Size is elements times components: mat4 gives 16 and ivec3[2]
        // gives 3×2=6.
        assertContains(
            program,
            "public abstract class GlProgramTest_Base extends GlProgram {",
            "public void setUniformWorld(@Size(16) float[] u_world) {",
            "GLES20.glUniformMatrix4fv(u_world_handle, 1, false, u_world, 0);",
            "setUniformOffsetRawData(convertRelative(u_offsetX,u_offsetY));",
            "public void setUniformOffsetRawData(float u_offsetX, float u_offsetY) {",
            "GLES20.glUniform2f(u_offset_handle, u_offsetX, u_offsetY);",
            "setUniformSizeRawData(convertAbsolute(u_size));",
            "if (u_size_handle == -1) u_size_handle = this.getUniform(\"u_size\");GLES20.glUniform1f(u_size_handle, u_size);",
            "GLES20.glUniform4f(u_color_handle, u_colorX, u_colorY, u_colorZ, u_colorW);",
            "public void setUniformColor(@Size(4) float[] u_color) {",
            "public void setUniformWeights(@Size(3) float[] u_weights) {",
            "GLES20.glUniform1fv(u_weights_handle, 3, u_weights, 0);",
            "setUniformModeRawData(convertAbsolute(u_mode));",
            "GLES20.glUniform1i(u_mode_handle, u_mode);",
            "public void setUniformSteps(@Size(6) int[] u_steps) {",
            "GLES20.glUniform3iv(u_steps_handle, 2, u_steps, 0);",
            "u_image.bindTexture(u_image_handle, GLES20.GL_TEXTURE0);",
            "u_mask.bindTexture(u_mask_handle, GLES20.GL_TEXTURE1);",
            "u_layers_values[i] = u_layers[i].bindTexture(GLES20.GL_TEXTURE2 + i);",
            "u_brush.bindTexture(u_brush_handle, GLES20.GL_TEXTURE4);",
            "u_source.bindTexture(texu_source_handle, GLES20.GL_TEXTURE5);",
            "GLES20.glUniform4iv(lodRectu_source_handle, u_source.getLodCount(), lodRectValues, 0);",
            "\"uniform vec2 u_offset; // relative\\n\" + \n \"uniform float u_time;\\n\" + ",
            "\"virtualMipMap2D#u_source#\\n\" + \n \"void main() { gl_FragColor = vec4(\\\"x\\\"); }\"",
        )
        // u_time is declared in both shaders but must get one handle field.
        assertEquals(1, Regex("private int u_time_handle").findAll(program).count())
        // substringBefore("}") cuts at the first closing brace, so the reset body must hold no
        // braces of its own.
        val handlesReset = program.substringAfter("public void onHandlesInvalid() {").substringBefore("}")
        // Every handle field that starts at -1 must also be set back to -1 in onHandlesInvalid.
        Regex("private int (\\w+_handle) = -1;").findAll(program).map { it.groupValues[1] }.toList().also {
            assertEquals(15, it.size)
        }.forEach { assertContains(handlesReset, "$it = -1;") }
    }

    @Test
    fun `a relation that has no conversion fails processing`() {
        // Each message must equal the processor's text exactly, word for word.
        listOf(
            "uniform vec3 u_tint; // absolute" to "No absolute ore relative converting for vec3",
            "uniform int u_count; // relative" to "A Relative int value makes no sense",
        ).forEach { (declaration, message) ->
            val error = assertThrows<RuntimeException> {
                // The failure escapes KspRun's constructor as a RuntimeException rather than
                // showing up as an exit code.
                KspRun(mapOf("app/gl/TestProgram.kt" to programSource("void main() {}", "$declaration\nvoid main() {}")))
            }
            assertEquals(message, error.message)
        }
    }
}
