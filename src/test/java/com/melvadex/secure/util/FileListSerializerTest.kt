/*
 * Round-trips a file list through FileListSerializer, where relative paths come back resolved
 * against the working directory and absolute paths come back unchanged.
 */
package com.melvadex.secure.util

import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileListSerializerTest {
    @Test
    fun filesComeBackWithAbsolutePaths() {
        val files = listOf(File("images/selfie.jpg"), File("/tmp/id.jpg"))
        val json = Json.encodeToString(FileListSerializer, files)
        assertEquals(listOf(File("images/selfie.jpg").absoluteFile, File("/tmp/id.jpg")), Json.decodeFromString(FileListSerializer, json))
    }
}
