package com.google.devtools.ksp

import com.google.devtools.ksp.symbol.KSFile
import com.google.devtools.ksp.symbol.KSNode

/**
 * The source file that holds this node, or null for a node from a library. KSP keeps its own
 * extension of this name internal, so it is declared here under the package that imports it.
 */
fun KSNode.getContainingFile(): KSFile? {
    var node: KSNode? = this
    // This walks up through the parents. A chain that ends without reaching a KSFile gives null.
    while (node != null && node !is KSFile) {
        node = node.parent
    }
    return node
}
