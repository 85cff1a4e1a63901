/*
 * Converts a File to and from a single string holding its path, declared to formats as a primitive
 * string named File.
 */
package com.melvadex.secure.util

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FileSerializer : KSerializer<File> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(
            "File",
            PrimitiveKind.STRING
        )

    override fun serialize(encoder: Encoder, value: File) {
        // Writes the absolute path, so a relative file is resolved against the current working
        // directory at save time.
        encoder.encodeString(value.absolutePath)
    }

    override fun deserialize(decoder: Decoder): File {
        return File(decoder.decodeString())
    }
}
