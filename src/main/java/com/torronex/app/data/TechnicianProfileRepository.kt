/*
 * Turns a picked image into a small square JPEG and makes it the signed-in user's avatar through
 * two authenticated JSON requests. savePhoto shrinks the image on the IO dispatcher, uploads the
 * Base64 text, then passes the returned url to setAvatar, while removePhoto calls setAvatar alone.
 * Non-200 replies and image problems come back as failed Results carrying their message.
 */
package com.torronex.app.data

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import com.torronex.app.core.Config
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Avatar repository:
 * POST /api/upload {filename, dataBase64} -> url, then POST /api/me/avatar
 * {avatarUrl}. Removal sends avatarUrl:"". Input is capped at 10 MB and
 * pre-scaled: EXIF-honoring decode -> center-cropped square 256px JPEG q90.
 */
class TechnicianProfileRepository(private val baseUrl: String = Config.baseUrl) {

    /**
     * Cancellation is rethrown so a cancelled coroutine stops instead of yielding a failed Result,
     * and other exceptions become Result.failure.
     */
    suspend fun savePhoto(
        token: String,
        resolver: ContentResolver,
        uri: Uri,
    ): Result<Unit> = runCatching {
        val dataBase64 = withContext(Dispatchers.IO) { prepareAvatar(resolver, uri) }
        val upload = HttpClient.postJson(
            "$baseUrl/api/upload",
            JSONObject().put("filename", "avatar.jpg").put("dataBase64", dataBase64).toString(),
            mapOf("Authorization" to "Bearer $token"),
        )
        // A non-200 upload ends here with a message such as "HTTP 500", so setAvatar never runs.
        check(upload.code == 200) { "HTTP ${upload.code}" }
        val url = JSONObject(upload.body).getString("url")
        setAvatar(token, url)
    }.onFailure { if (it is CancellationException) throw it }

    suspend fun removePhoto(token: String): Result<Unit> = runCatching {
        setAvatar(token, "")
    }

    private suspend fun setAvatar(token: String, url: String) {
        val set = HttpClient.postJson(
            "$baseUrl/api/me/avatar",
            JSONObject().put("avatarUrl", url).toString(),
            mapOf("Authorization" to "Bearer $token"),
        )
        check(set.code == 200) { "HTTP ${set.code}" }
    }

    private fun prepareAvatar(resolver: ContentResolver, uri: Uri): String {
        // Checks the running total before each 8 KB write, so exactly 10 MB passes and one byte
        // more fails. A null stream becomes "Image unavailable".
        val raw = resolver.openInputStream(uri)?.use { stream ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var n: Int
            while (stream.read(buf).also { n = it } >= 0) {
                check(out.size() + n <= MAX_BYTES) { "Image exceeds 10 MB" }
                out.write(buf, 0, n)
            }
            out.toByteArray()
        } ?: throw IllegalStateException("Image unavailable")

        // Reads only the dimensions without allocating pixels. Unparseable bytes leave them
        // non-positive, which the check rejects.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        check(bounds.outWidth > 0 && bounds.outHeight > 0) { "Invalid image" }
        val sourcePixels = bounds.outWidth.toLong() * bounds.outHeight
        check(sourcePixels <= MAX_SOURCE_PIXELS) { "Image too large" }
        var sampleSize = 1
        // Doubles the sample size until both sides are at most 1024 px, so a 4000x3000 photo goes
        // 1, 2, 4 and decodes to about 1000x750.
        while (bounds.outWidth / sampleSize > OUT_PX * 4 || bounds.outHeight / sampleSize > OUT_PX * 4) {
            sampleSize *= 2
        }
        var bitmap = BitmapFactory.decodeByteArray(
            raw,
            0,
            raw.size,
            BitmapFactory.Options().apply { inSampleSize = sampleSize },
        ) ?: throw IllegalStateException("Invalid image")
        try {
            // Any EXIF read failure falls back to normal, so the image proceeds unrotated.
            val orientation = try {
                ExifInterface(raw.inputStream()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            } catch (_: Throwable) {
                ExifInterface.ORIENTATION_NORMAL
            }
            val matrix = Matrix().apply {
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                    // Transpose is a 90 degree rotation then a horizontal mirror, and transverse
                    // mirrors after -90.
                    ExifInterface.ORIENTATION_TRANSPOSE -> {
                        setRotate(90f)
                        postScale(-1f, 1f)
                    }
                    ExifInterface.ORIENTATION_TRANSVERSE -> {
                        setRotate(-90f)
                        postScale(-1f, 1f)
                    }
                    else -> Unit
                }
            }
            // Each step replaces the current bitmap and recycles the previous one.
            val normalized = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true,
            )
            // createBitmap can hand back the same instance when nothing changes, so recycling only
            // a new object keeps the working bitmap alive.
            if (normalized !== bitmap) {
                bitmap.recycle()
                bitmap = normalized
            }
            // For 1000x750 the edge is 750 and the centered square starts at x 125, y 0.
            val edge = minOf(bitmap.width, bitmap.height)
            val cropped = Bitmap.createBitmap(
                bitmap,
                (bitmap.width - edge) / 2,
                (bitmap.height - edge) / 2,
                edge,
                edge,
            )
            if (cropped !== bitmap) {
                bitmap.recycle()
                bitmap = cropped
            }
            val scaled = Bitmap.createScaledBitmap(bitmap, OUT_PX, OUT_PX, true)
            if (scaled !== bitmap) {
                bitmap.recycle()
                bitmap = scaled
            }
            val jpeg = ByteArrayOutputStream().also {
                // A false return from compress becomes an exception, caught by savePhoto's
                // runCatching.
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)) { "Check failed." }
            }
            // NO_WRAP keeps the text on one line for the JSON field.
            return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
        } finally {
            // Frees the current bitmap after the string is built or when a step throws, since
            // replaced ones were already recycled.
            bitmap.recycle()
        }
    }

    private companion object {
        /**
         * OUT_PX is both the output edge and, times four, the sampling bound.
         */
        const val MAX_BYTES = 10 * 1024 * 1024
        const val MAX_SOURCE_PIXELS = 100_000_000L
        const val OUT_PX = 256
    }
}
