/*
 * Returns "[orig,mod]" for index i, showing both shorts unsigned, so -1 prints as 65535.
 */
package org.beldarex.rs3.cache.definition.data

internal class ItemDefinitionGetChangedTextureColorsClosure(
    private val orig: ShortArray,
    private val mod: ShortArray,
) : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence {
        return "[${orig[i].toUShort()},${mod[i].toUShort()}]"
    }
}
