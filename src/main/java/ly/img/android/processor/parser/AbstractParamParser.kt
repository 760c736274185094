package ly.img.android.processor.parser

/**
 * A parser for one kind of shader declaration, `<keyword> [lowp|mediump|highp] TYPE NAME[N];`,
 * optionally followed on the same line by the relation comment `// absolute` or `// relative`.
 */
abstract class AbstractParamParser(keyword: String) {

    enum class RELATION_TYPE { ABSOLUTE, RELATIVE, NONE }

    /**
     * The class [#\w]+ lets a placeholder type like #INPUT_TYPE match. A relation comment counts
     * only on the same line, and the keyword goes into the regex unescaped.
     */
    private val pattern = Regex(
        "\\b$keyword\\s+(?:(?:lowp|mediump|highp)\\s+)?([#\\w]+)\\s+(\\w+)\\s*(?:\\[\\s*(\\d+)\\s*])?\\s*;" +
            "(?:[ \\t]*//[ \\t]*(absolute|relative)\\b[^\\r\\n]*)?",
    )

    /** The exact text of each declaration in the source, in source order. */
    fun findCommandCodes(source: String) = pattern.findAll(source).map { it.value }

    /**
     * The !! throws for text that is not one whole match, so pass only strings from
     * findCommandCodes.
     */
    private fun parse(commandCode: String) = pattern.matchEntire(commandCode)!!.groupValues

    fun getType(commandCode: String) = parse(commandCode)[1]

    fun getIdentifier(commandCode: String) = parse(commandCode)[2]

    /** N of `NAME[N]`, or 0 for a declaration that is no array. */
    fun getArrayLength(commandCode: String) = parse(commandCode)[3].toIntOrNull() ?: 0

    /**
     * Group 4 is empty when no relation comment matched, which gives NONE.
     */
    fun getRelationType(commandCode: String) = when (parse(commandCode)[4]) {
        "absolute" -> RELATION_TYPE.ABSOLUTE
        "relative" -> RELATION_TYPE.RELATIVE
        else -> RELATION_TYPE.NONE
    }
}
