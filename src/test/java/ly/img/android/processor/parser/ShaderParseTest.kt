/*
 * Tests the uniform parser through ShaderParse. One source checks which lines match and the type,
 * name, array length and relation read from each; a pair of sources checks ordering and
 * de-duplication across them.
 */
package ly.img.android.processor.parser

import ly.img.android.processor.parser.AbstractParamParser.RELATION_TYPE
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ShaderParseTest {

    private val uniform = ShaderParse.PARAM_UNIFORM

    /**
     * Each shader is added in argument order, and the collected command codes are returned as
     * their match text.
     */
    private fun commandCodes(vararg shaders: String) = ShaderParse().apply { shaders.forEach(::addToMap) }
        .getCommandSetByParser(uniform).map { it.commandCode }

    @Test
    fun `reads type, name, array length and relation of a declaration`() {
        val codes = commandCodes(
            """
            attribute vec4 a_position;
            uniform highp vec2 u_points[4]; // relative, in image space
            uniform mediump float u_size;  //absolute
            uniform sampler2D u_image; // the source
            uniform #INPUT_TYPE u_input ;
            """.trimIndent(),
        )
        // The attribute line does not match, and a relation comment stays in the match along with
        // any text after it. An ordinary comment is left out, and a space before the semicolon is
        // allowed.
        assertEquals(
            listOf(
                "uniform highp vec2 u_points[4]; // relative, in image space",
                "uniform mediump float u_size;  //absolute",
                "uniform sampler2D u_image;",
                "uniform #INPUT_TYPE u_input ;",
            ),
            codes,
        )
        assertEquals(listOf("vec2", "float", "sampler2D", "#INPUT_TYPE"), codes.map(uniform::getType))
        assertEquals(listOf("u_points", "u_size", "u_image", "u_input"), codes.map(uniform::getIdentifier))
        assertEquals(listOf(4, 0, 0, 0), codes.map(uniform::getArrayLength))
        assertEquals(
            listOf(RELATION_TYPE.RELATIVE, RELATION_TYPE.ABSOLUTE, RELATION_TYPE.NONE, RELATION_TYPE.NONE),
            codes.map(uniform::getRelationType),
        )
    }

    @Test
    fun `keeps source order, vertex shader first, and a shared declaration once`() {
        val codes = commandCodes(
            "uniform mat4 u_world;\nuniform float u_time;",
            "uniform float u_time;\nuniform vec4 u_color;",
        )
        // The shared u_time keeps the position of its first occurrence.
        assertEquals(listOf("uniform mat4 u_world;", "uniform float u_time;", "uniform vec4 u_color;"), codes)
    }
}
