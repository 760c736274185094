/*
 * Declares, through GlProgramCreate on an empty class, the vertex and fragment GLSL from which
 * GlProgramBrush_Base is generated; u_offset and u_size carry the `// relative` and `// absolute`
 * comments that the uniform parser reads as relation types, and u_weights has array length 3.
 */
package ly.img.android.example

import ly.img.android.pesdk.annotations.gl.GlProgramCreate

/** Asks for the generated GlProgram subclass GlProgramBrush_Base of a brush stroke shader. */
@GlProgramCreate(
    vertexShaderCode = """
        attribute vec4 a_position;
        uniform mat4 u_worldMatrix;
        uniform vec2 u_offset; // relative
        void main() {
            gl_Position = u_worldMatrix * (a_position + vec4(u_offset, 0.0, 0.0));
        }
    """,
    fragmentShaderCode = """
        precision mediump float;
        uniform sampler2D u_image;
        uniform lowp vec4 u_color;
        uniform float u_size; // absolute
        uniform highp float u_weights[3];
        void main() {
            gl_FragColor = u_color * texture2D(u_image, gl_FragCoord.xy / u_size) * u_weights[0];
        }
    """,
    create = "GlProgramBrush_Base",
)
class BrushProgram
