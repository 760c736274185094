package ly.img.android.processor

import com.google.devtools.ksp.symbol.KSNode
import java.security.MessageDigest

/** The string with its first letter upper-cased. */
fun String.cap() = replaceFirstChar { it.uppercaseChar() }

/** The MD5 of the text's UTF-8 bytes as 32 lower-case hex digits. */
fun toMD5Hash(text: String) =
    MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

/** An annotation used where the processor can not generate code for it. */
class AnnotationException(symbol: KSNode, message: String) : Exception("$message ($symbol at ${symbol.location})")
