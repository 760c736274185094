package ly.img.android.processor.parser

/**
 * Collects the declarations that each parser finds in the shader sources added to it, in the order
 * they were added. A declaration with the same text in several sources is kept once.
 */
class ShaderParse {

    data class Command(val commandCode: String)

    /**
     * With Command a data class, the LinkedHashSet keeps first-seen order and drops identical
     * text. Text that differs only in spacing or comment counts as a new declaration.
     */
    private val commandSets = mapOf(PARAM_UNIFORM to LinkedHashSet<Command>())

    fun addToMap(shaderSource: String) {
        commandSets.forEach { (parser, commands) ->
            parser.findCommandCodes(shaderSource).mapTo(commands) { Command(it) }
        }
    }

    /**
     * getValue throws for any parser other than PARAM_UNIFORM.
     */
    fun getCommandSetByParser(parser: AbstractParamParser): Set<Command> = commandSets.getValue(parser)

    companion object {
        val PARAM_UNIFORM: AbstractParamParser = object : AbstractParamParser("uniform") {}
    }
}
