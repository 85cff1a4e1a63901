/*
 * Serializes a list of files by delegating to a list serializer built on FileSerializer, so each
 * file becomes one path string.
 */
package com.melvadex.secure.util

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FileListSerializer : KSerializer<List<File>> {
    private val listSerializer = ListSerializer(FileSerializer)

    /**
     * Reusing the list descriptor makes formats see a list of strings.
     */
    override val descriptor: SerialDescriptor = listSerializer.descriptor

    override fun serialize(encoder: Encoder, value: List<File>) {
        listSerializer.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): List<File> {
        return listSerializer.deserialize(decoder)
    }
}
