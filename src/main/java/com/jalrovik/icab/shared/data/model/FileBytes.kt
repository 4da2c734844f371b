package com.jalrovik.icab.shared.data.model

/**
 * In-memory file contents together with the file name and MIME type.
 */
data class FileBytes(
    val bytes: ByteArray,
    val filename: String,
    val mimeType: String,
) {
    /**
     * Arrays compare by reference, so equals and hashCode use array contents instead.
     */
    override fun equals(other: Any?) =
        other is FileBytes && filename == other.filename && mimeType == other.mimeType &&
            bytes.contentEquals(other.bytes)

    override fun hashCode(): Int =
        31 * (31 * bytes.contentHashCode() + filename.hashCode()) + mimeType.hashCode()
}
