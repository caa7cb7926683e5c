package com.lanlazo.misnap.core

import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element

// Descriptor of a Size serialized as its width and height
internal val MiSnapSettingsSizeSerializerDescriptor = buildClassSerialDescriptor("SizeSerializer") {
    // Index 0 is width and index 1 is height, so the serializer must use these indices.
    element<Int>("width")
    element<Int>("height")
}
