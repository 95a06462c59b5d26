package com.torronex.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// Files the backend stand-in makes in code: help images, a placeholder video, the updater's APK.

/** A [width]×[height] RGB PNG: a checkerboard of [rgb] and a darker shade of it. */
internal fun png(width: Int, height: Int, rgb: Int): ByteArray {
    val dark = (rgb shr 1) and 0x7F7F7F
    val raw = ByteArrayOutputStream()
    for (y in 0 until height) {
        raw.write(0) // filter: none
        for (x in 0 until width) {
            val c = if ((x / 8 + y / 8) % 2 == 0) rgb else dark
            raw.write(c shr 16 and 0xFF); raw.write(c shr 8 and 0xFF); raw.write(c and 0xFF)
        }
    }
    val idat = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(raw.toByteArray()) } }
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, body: ByteArray) {
        val typed = type.toByteArray(Charsets.US_ASCII) + body
        data.writeInt(body.size)
        data.write(typed)
        data.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", idat.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

/** The colour of an error code's help images, derived from the code. */
internal fun codeColor(code: String): Int = (code.hashCode() and 0x7F7F7F) or 0x404040

/** A minimal MP4 header (ftyp box) standing for the help video of an error code. */
internal fun placeholderVideo(code: String): ByteArray =
    byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray() +
        "TorroNex help $code".toByteArray()

/** A small zip in APK form naming its channel and version. */
internal fun apk(channel: String, version: String): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        zip.putNextEntry(ZipEntry("AndroidManifest.xml").apply { time = FIXED_TIME })
        zip.write("<manifest package=\"com.torronex.app\" versionName=\"$version\" channel=\"$channel\"/>".toByteArray())
        zip.closeEntry()
        zip.putNextEntry(ZipEntry("classes.dex").apply { time = FIXED_TIME })
        zip.write(ByteArray(256 * 1024).also { java.util.Random((channel + version).hashCode().toLong()).nextBytes(it) })
        zip.closeEntry()
    }
    return out.toByteArray()
}

/** Content type of an uploadable file by its extension; null = not accepted. */
internal fun uploadType(filename: String): String? = when (filename.substringAfterLast('.', "").lowercase()) {
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "webp" -> "image/webp"
    "gif" -> "image/gif"
    "heic" -> "image/heic"
    "mp4" -> "video/mp4"
    "mov" -> "video/quicktime"
    "pdf" -> "application/pdf"
    else -> null
}

/** Zip entry time of the APK, so the same channel always gives the same bytes. */
private const val FIXED_TIME = 1_735_689_600_000L
