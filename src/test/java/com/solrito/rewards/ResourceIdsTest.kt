/*
 * Uses reflection to check the ids of each resource type against the constants class paired with
 * it, such as AnimRes with R.anim. Every constant whose name also appears in the generated R class
 * must hold the same int. Two ids are also checked as literals.
 */
package com.solrito.rewards

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ResourceIdsTest {
    @Test
    fun everyWrittenResourceKeepsItsPinnedId() {
        val pinned = mapOf(
            AnimRes::class.java to R.anim::class.java, ColorRes::class.java to R.color::class.java,
            DrawableRes::class.java to R.drawable::class.java, IdRes::class.java to R.id::class.java,
            LayoutRes::class.java to R.layout::class.java, MipmapRes::class.java to R.mipmap::class.java,
            PluralRes::class.java to R.plurals::class.java, RawRes::class.java to R.raw::class.java,
            StringRes::class.java to R.string::class.java, StyleRes::class.java to R.style::class.java,
        )
        for ((constants, generated) in pinned) {
            val names = generated.fields.map { it.name }.toSet()
            // Only fields whose names both classes have are compared, so extra constants on either
            // side pass unchecked. The assertion below still fails when the two share no name at
            // all.
            val compared = constants.fields.filter { it.name in names }
            assertTrue("nothing of ${constants.simpleName} is written", compared.isNotEmpty())
            for (field in compared) {
                assertEquals("${constants.simpleName}.${field.name}", field.getInt(null), generated.getField(field.name).getInt(null))
            }
        }
        assertEquals(2130772012, R.anim.shake)
        assertEquals(2132017743, R.style.AlertTheme)
    }
}
