/*
 * Holds the shared CacheLibrary; reading library before assignment throws
 * UninitializedPropertyAccessException.
 */
package org.beldarex.rs3.app.util

import com.displee.cache.CacheLibrary

object EditorConsts {
    lateinit var library: CacheLibrary
}
