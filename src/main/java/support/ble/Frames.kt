/*
 * Collects stateless helpers, all in a companion object: it builds Android BLE scan filters from
 * AltBeacon parsers, wraps logging, coroutine-context element operations, view layout-param reads
 * and writes and edge-effect pulls, finds a table in a mapped emoji-metadata font buffer,
 * resamples a ZXing bit matrix through a perspective transform, reads a stream fully, and writes
 * parcel fields. No state is shared between calls. readAllBytes fills a deque of growing buffers
 * and hands it to concatBuffers to join. Each parcel writer brackets its payload with
 * beginObjectHeader and finishObjectHeader, which must be called in that order around the written
 * bytes.
 */
package support.ble

import android.bluetooth.le.ScanFilter
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.ParcelUuid
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EdgeEffect
import androidx.core.widget.EdgeEffectCompat
import app.overlay.BaseView
import app.overlay.FrameParams
import app.overlay.Point
import com.google.zxing.NotFoundException
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.PerspectiveTransform
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.util.ArrayDeque
import java.util.ArrayList
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.logging.LogManager

/**
 * Has no instance members, so the class is only a namespace for its nested types and companion
 * functions.
 */
abstract class Frames {
    // The data of one hardware scan filter (AltBeacon's ScanFilterUtils.ScanFilterData).
    private class ScanFilterSpec {
        /**
         * A 16-bit service UUID, expanded into the Bluetooth base UUID when the filter is built;
         * when it is set, data and mask are not used.
         */
        var serviceUuid: Long? = null
        /**
         * 128-bit service UUID bytes, used only when serviceUuid is null and this array is
         * non-empty.
         */
        var serviceUuidBytes = ByteArray(0)
        /**
         * Manufacturer id passed to setManufacturerData when neither kind of service UUID is
         * present.
         */
        var manufacturer = 0
        /**
         * Manufacturer data to match; the same length as mask.
         */
        var data = ByteArray(0)
        /**
         * Per-byte match mask: -1 (all bits set) requires the data byte to match and 0 ignores
         * that byte.
         */
        var mask = ByteArray(0)
    }

    // One flatbuffers table of the emoji metadata (emoji2's MetadataList): its buffer and offsets.
    class TableEntry {
        /**
         * A duplicate of the mapped buffer, switched to little-endian and left positioned at the
         * table's root offset.
         */
        var buffer: ByteBuffer? = null
        /**
         * Absolute position of the root table, found by adding the 32-bit offset stored at the
         * root position to that position.
         */
        var start = 0
        /**
         * Position of the table's vtable: start minus the signed 32-bit value stored at start.
         */
        var offset = 0
        /**
         * The first 16-bit value read at the vtable position.
         */
        var count = 0
    }

    companion object {
        /**
         * When cause is null, an exception from close propagates. Otherwise it is attached to
         * cause as suppressed so that cause stays the primary error, and the caller still has to
         * rethrow cause itself.
         */
        fun closeFinally(closeable: Closeable, cause: Throwable?) {
            if (cause == null) {
                closeable.close()
            } else {
                try {
                    closeable.close()
                } catch (closeException: Throwable) {
                    cause.addSuppressed(closeException)
                }
            }
        }

        /**
         * Makes one ScanFilter per ScanFilterSpec. Each parser yields one spec per hardware-assist
         * manufacturer, or a single identifier-based spec. Filters come back in parser order, so a
         * parser with no hardware-assist manufacturers contributes none.
         */
        fun createScanFilters(records: ArrayList<BeaconParser>): ArrayList<ScanFilter> {
            // Only a single null source is used, so no identifier-based filter is built.
            val sources = ArrayList<Region?>()
            sources.add(null)
            val filters = ArrayList<ScanFilter>()
            for (source in sources) {
                for (record in records) {
                    // Null when the source region is null, which skips the identifier-based branch
                    // below.
                    val identifiers: List<Identifier?>? =
                        if (source == null) null else ArrayList<Identifier?>(source.identifiers)
                    val specs = ArrayList<ScanFilterSpec>()
                    // Missing type-code fields default to -1, which makes the data length below
                    // non-positive, so data and mask stay empty.
                    val typeCode: Long = record.matchingBeaconTypeCode ?: -1L
                    val typeCodeStart: Int = record.matchingBeaconTypeCodeStartOffset
                    val typeCodeEnd: Int = record.matchingBeaconTypeCodeEndOffset
                    // Type code as a byte array of typeCodeEnd - typeCodeStart + 1 bytes; for
                    // example, offsets 2 to 3 give two bytes.
                    val typeCodeBytes =
                        BeaconParser.longToByteArray(typeCode, typeCodeEnd - typeCodeStart + 1, true)
                    var identifierSpecAdded = false
                    if (identifiers != null && identifiers.size > 0 && identifiers[0] != null) {
                        val code: Long = record.matchingBeaconTypeCode ?: -1L
                        // Only a parser whose matching type code equals 533 gets the
                        // identifier-based layout; any other code falls through to the
                        // per-manufacturer specs.
                        if (code == 533L) {
                            val manufacturerIds = record.hardwareAssistManufacturers
                            if (manufacturerIds.size > 0) {
                                val manufacturer = manufacturerIds[0]
                                val spec = ScanFilterSpec()
                                spec.manufacturer = manufacturer
                                // Layout: bytes 0 to 1 hold the type code, the first identifier
                                // starts at byte 2, the second at 18 and the third at 20. The
                                // total is 18 bytes for one identifier, 20 for two and 22 for
                                // three; any other count gets 18.
                                var length = if (identifiers.size == 2) 20 else 18
                                if (identifiers.size == 3) {
                                    length = 22
                                }
                                val data = ByteArray(length)
                                spec.data = data
                                data[0] = typeCodeBytes[0]
                                data[1] = typeCodeBytes[1]
                                val first = identifiers[0]!!.toByteArray()
                                for (index in first.indices) {
                                    data[index + 2] = first[index]
                                }
                                if (identifiers.size > 1 && identifiers[1] != null) {
                                    val second = identifiers[1]!!.toByteArray()
                                    for (index in second.indices) {
                                        data[index + 18] = second[index]
                                    }
                                }
                                if (identifiers.size > 2 && identifiers[2] != null) {
                                    val third = identifiers[2]!!.toByteArray()
                                    for (index in third.indices) {
                                        data[index + 20] = third[index]
                                    }
                                }
                                // Every byte is masked with -1, so the whole identifier block has
                                // to match exactly.
                                spec.mask = ByteArray(length) { -1 }
                                spec.serviceUuid = null
                                spec.serviceUuidBytes = ByteArray(0)
                                specs.add(spec)
                                identifierSpecAdded = true
                            }
                        }
                    }
                    // Fallback: one spec per hardware-assist manufacturer, with the type code
                    // placed at its advertised offsets.
                    if (!identifierSpecAdded) {
                        for (manufacturer in record.hardwareAssistManufacturers) {
                            val spec = ScanFilterSpec()
                            val serviceUuid = record.serviceUuid
                            // Data covers advertisement offsets 2 through typeCodeEnd, because the
                            // first two bytes are not included in the manufacturer data. Example:
                            // start 2 and end 3 give length 2, with both bytes copied and masked
                            // -1. Start 4 and end 5 give length 4, where offsets 2 and 3 stay 0
                            // with mask 0 and offsets 4 and 5 hold the type code.
                            val length = typeCodeEnd - 1
                            var data = ByteArray(0)
                            var mask = ByteArray(0)
                            if (length > 0) {
                                data = ByteArray(length)
                                mask = ByteArray(length)
                                for (offset in 2..typeCodeEnd) {
                                    val index = offset - 2
                                    // Bytes before the type code are wildcards. Bytes from
                                    // typeCodeStart on are taken from typeCodeBytes at offset -
                                    // typeCodeStart.
                                    if (offset < typeCodeStart) {
                                        data[index] = 0
                                        mask[index] = 0
                                    } else {
                                        data[index] = typeCodeBytes[offset - typeCodeStart]
                                        mask[index] = -1
                                    }
                                }
                            }
                            spec.manufacturer = manufacturer
                            spec.data = data
                            spec.mask = mask
                            spec.serviceUuid = serviceUuid
                            spec.serviceUuidBytes = record.serviceUuid128Bit
                            specs.add(spec)
                        }
                    }
                    // Choice per spec: a 16-bit service UUID first, then 128-bit UUID bytes, and
                    // only then manufacturer data and mask. A service-UUID filter therefore never
                    // matches on manufacturer bytes.
                    for (spec in specs) {
                        val builder = ScanFilter.Builder()
                        val serviceUuid = spec.serviceUuid
                        if (serviceUuid != null) {
                            // Inserts the 16-bit value into the Bluetooth base UUID; for example,
                            // 0x1234 becomes 00001234-0000-1000-8000-00805f9b34fb. The all-F mask
                            // requires an exact UUID match.
                            val uuidString = String.format("0000%04X-0000-1000-8000-00805f9b34fb", serviceUuid)
                            val uuid = ParcelUuid.fromString(uuidString)
                            val uuidMask = ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")
                            if (LogManager.isVerboseLoggingEnabled()) {
                                LogManager.d("ScanFilterUtils", "making scan filter for service: $uuidString $uuid")
                                LogManager.d(
                                    "ScanFilterUtils",
                                    "making scan filter with service mask: FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF $uuidMask"
                                )
                            }
                            builder.setServiceUuid(uuid, uuidMask)
                        } else {
                            val uuidBytes = spec.serviceUuidBytes
                            if (uuidBytes.size != 0) {
                                // Reads bytes 0 through 15 as the UUID; the true flag asks
                                // AltBeacon to read them in little-endian order.
                                val uuidString = Identifier.fromBytes(uuidBytes, 0, 16, true).toString()
                                val uuid = ParcelUuid.fromString(uuidString)
                                val uuidMask = ParcelUuid.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")
                                if (LogManager.isVerboseLoggingEnabled()) {
                                    LogManager.d("ScanFilterUtils", "making scan filter for service: $uuidString $uuid")
                                    LogManager.d(
                                        "ScanFilterUtils",
                                        "making scan filter with service mask: FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF $uuidMask"
                                    )
                                }
                                builder.setServiceUuid(uuid, uuidMask)
                            } else {
                                builder.setServiceUuid(null)
                                builder.setManufacturerData(spec.manufacturer, spec.data, spec.mask)
                                if (LogManager.isVerboseLoggingEnabled()) {
                                    LogManager.d(
                                        "ScanFilterUtils",
                                        "making scan filter for manufacturer: ${spec.manufacturer} ${spec.data}"
                                    )
                                }
                            }
                        }
                        val filter = builder.build()
                        if (LogManager.isVerboseLoggingEnabled()) {
                            LogManager.d("ScanFilterUtils", "Set up a scan filter: $filter")
                        }
                        filters.add(filter)
                    }
                }
            }
            return filters
        }

        /**
         * Formats the message only after isLoggable passes, so a disabled tag costs no
         * String.format call; fmt is given exactly one argument.
         */
        fun logDebug(
            tag: String,
            fmt: String,
            arg: Any?
        ) {
            val realTag = "TRuntime.$tag"
            // The tag is checked with the "TRuntime." prefix, which is also the tag written.
            if (Log.isLoggable(realTag, Log.DEBUG)) Log.d(realTag, String.format(fmt, arg))
        }

        /**
         * Writes with the same prefixed tag as logDebug, and only when ERROR is loggable for that
         * tag.
         */
        fun logError(
            tag: String,
            msg: String?,
            e: Exception?
        ) {
            val realTag = "TRuntime.$tag"
            if (Log.isLoggable(realTag, Log.ERROR)) Log.e(realTag, msg, e)
        }

        /**
         * Works like CoroutineContext.Element.get: the element answers only for its own key and
         * gives null for any other.
         */
        fun getElementForKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? {
            return if (element.key == key) element
            else null
        }

        /**
         * The rectangle always starts at 0,0. Width and height are copied as stored, so
         * MATCH_PARENT or WRAP_CONTENT come through as their negative constants, not as pixel
         * sizes.
         */
        @JvmStatic
        fun getLayoutRect(view: View): FrameParams {
            val lp: ViewGroup.LayoutParams? = view.layoutParams
            return if (lp == null) emptyRect()
            else FrameParams(0, 0, lp.width, lp.height)
        }

        /**
         * Centre equals margin plus half the size, using integer division: leftMargin 10 with
         * width 101 gives x = 60. Views without margin layout params give null.
         */
        @JvmStatic
        fun getMarginCenter(view: View?): Point? {
            return if (view == null) null
            else if (view.layoutParams !is ViewGroup.MarginLayoutParams) null
            else {
                val lp: ViewGroup.MarginLayoutParams =
                    view.layoutParams as ViewGroup.MarginLayoutParams
                Point(
                    lp.leftMargin + lp.width / 2,
                    lp.topMargin + lp.height / 2
                )
            }
        }

        /**
         * Below API 31 the platform has no pull distance, so 0 is returned; from 31 on, a null
         * edgeEffect throws.
         */
        fun getEdgeDistance(edgeEffect: EdgeEffect?): Float {
            return if (Build.VERSION.SDK_INT >= 31) edgeEffect!!.distance
            else 0.0f
        }

        /**
         * Margins are copied only from MarginLayoutParams; for plain LayoutParams they keep their
         * values from the four-zero constructor.
         */
        @JvmStatic
        fun getLayoutBounds(view: View): FrameParams {
            val layoutParams: ViewGroup.LayoutParams? = view.layoutParams
            return if (layoutParams != null) {
                FrameParams(0, 0, 0, 0).apply {
                    width = layoutParams.width
                    height = layoutParams.height
                    if (layoutParams is ViewGroup.MarginLayoutParams) {
                        leftMargin = layoutParams.leftMargin
                        topMargin = layoutParams.topMargin
                    }
                }
            } else {
                FrameParams.UNSET
                emptyRect()
            }
        }

        @JvmStatic
        fun emptyRect() = FrameParams(0, 0, 0, 0)

        fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
            // Removing the element's own key leaves EmptyCoroutineContext; any other key leaves the element
            // as is.
            return if (element.key == key) EmptyCoroutineContext
            else element
        }

        /**
         * From API 31 on, returns the distance the platform reports as consumed. Below that, it
         * applies the pull through EdgeEffectCompat and returns x unchanged, treating the whole
         * pull as consumed.
         */
        fun onEdgePull(edge: EdgeEffect?, x: Float, y: Float) =
            if (Build.VERSION.SDK_INT >= 31) edge!!.onPullDistance(
                x,
                y
            )
            else {
                EdgeEffectCompat.onPull(edge!!, x, y)
                x
            }

        /**
         * Follows CoroutineContext.plus: an element in context with the same key replaces this
         * element.
         */
        fun plusContext(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext {
            return element.plus(context)
        }

        /**
         * Works on a duplicate, so the caller's buffer position and byte order stay untouched. The
         * big-endian header skips 4 bytes, then reads a 16-bit table count and skips 6. Each
         * 16-byte record holds a tag, 4 skipped bytes, an offset and 4 more skipped bytes. At the
         * record with the wanted tag it jumps to that offset, skips 12 bytes and reads a group
         * count, then scans 12-byte group entries for either of two accepted tags. Any miss throws
         * IOException.
         */
        @Throws(IOException::class)
        fun readMetadataTable(data: MappedByteBuffer?): TableEntry {
            val duplicate: ByteBuffer? = (data as MappedByteBuffer).duplicate()
            duplicate!!.order(ByteOrder.BIG_ENDIAN)
            duplicate.position(duplicate.position() + 4)
            // Masking makes the count unsigned: bytes FF FF read as 65535, not -1, and then fail
            // the 100 limit.
            val tableCount = duplicate.getShort().toInt() and '\uffff'.code
            if (tableCount > 100) throw IOException("Cannot read metadata.")
            duplicate.position(duplicate.position() + 6)
            // -1 marks "not found"; the offsets read are masked to 0 through 2^32-1, so a real
            // offset cannot equal it.
            var metaOffset: Long = -1
            var tableIndex = 0
            while (true) {
                if (tableIndex >= tableCount) {
                    metaOffset = -1
                    break
                }
                val tag = duplicate.getInt()
                duplicate.position(duplicate.position() + 4)
                metaOffset = duplicate.getInt().toLong() and 0xffffffffL
                duplicate.position(duplicate.position() + 4)
                if (1835365473 == tag) break
                tableIndex++
            }
            if (metaOffset == -1L) throw IOException("Cannot read metadata.")
            // Moves to metaOffset as an absolute position, written as a relative step from the
            // current position.
            duplicate.position(duplicate.position() + (metaOffset - duplicate.position()).toInt())
            duplicate.position(duplicate.position() + 12)
            val groupCount = duplicate.int.toLong() and 0xffffffffL
            var groupIndex: Long = 0
            while (groupIndex < groupCount) {
                val groupTag = duplicate.int
                val groupOffset = duplicate.int.toLong() and 0xffffffffL
                // The third field of each group entry is read and dropped so the next read starts
                // at the next 12-byte entry.
                duplicate.int
                if (1164798569 == groupTag || 1701669481 == groupTag) {
                    // Group offsets are relative to metaOffset, so both are added to reach the
                    // table.
                    duplicate.position((groupOffset + metaOffset).toInt())
                    return TableEntry().also { tbl ->
                        duplicate.order(ByteOrder.LITTLE_ENDIAN)
                        val position = duplicate.position()
                        val start = position + duplicate.getInt(position)
                        tbl.buffer = duplicate
                        tbl.start = start
                        tbl.offset = start - duplicate.getInt(start)
                        tbl.count = (tbl.buffer!!.getShort(tbl.offset)).toInt()
                    }
                }
                groupIndex++
            }
            throw IOException("Cannot read metadata.")
        }

        /**
         * For each output row it places points at pixel centres, maps them into the source, pulls
         * points that sit exactly one pixel outside onto the edge, and copies the sampled bits.
         * Any point farther out throws NotFoundException.
         */
        @Throws(NotFoundException::class)
        fun transformBitMatrix(
            matrix: BitMatrix?,
            outputWidth: Int,
            outputHeight: Int,
            transform: PerspectiveTransform
        ): BitMatrix {
            if (outputWidth <= 0 || outputHeight <= 0) throw NotFoundException.getNotFoundInstance()
            val output = BitMatrix(outputWidth, outputHeight)
            // Two floats per output column, x then y; for example, width 3 gives 6 entries: 0.5,
            // 1.5 and 2.5 for x, each paired with y + 0.5.
            val dstPoints = FloatArray(outputWidth * 2)
            for (y in 0 until outputHeight) {
                val dstY = y.toFloat() + 0.5f
                var x = 0
                while (x < dstPoints.size) {
                    // x / 2 is integer division, so the entry pair at index 4 becomes column 2,
                    // placed at 2.5.
                    dstPoints[x] = x / 2 + 0.5f
                    dstPoints[x + 1] = dstY
                    x += 2
                }
                // Map every point through the perspective transform in place.
                // A zero denominator yields Infinity or NaN. toInt() turns these into
                // Int.MAX_VALUE/MIN_VALUE or 0, so they either fail the bounds test or sample
                // column 0.
                transform.transformPoints(dstPoints)
                // Quickly check to see if all points are in bounds, and if not, handle more intensive
                // bounds checking.
                var outOfBounds = true
                // The scan goes on only while points need correcting and stops at the first point
                // with no correction, so inner points are not checked here. toInt truncates toward
                // zero: -0.7 becomes 0 and passes, while -1.5 becomes -1 and is pulled to 0.
                x = 0
                while (x < dstPoints.size) {
                    if (outOfBounds) {
                        val srcX = dstPoints[x].toInt()
                        val srcY = dstPoints[x + 1].toInt()
                        // A null matrix fails here with NullPointerException, not NotFoundException.
                        if (srcX < -1 || srcX > matrix!!.width || srcY < -1 || srcY > matrix.height) {
                            throw NotFoundException.getNotFoundInstance()
                        } else if (srcX == -1) {
                            dstPoints[x] = 0.0f
                            outOfBounds = true
                        } else if (srcX == matrix.width) {
                            dstPoints[x] = (matrix.width - 1).toFloat()
                            outOfBounds = true
                        } else {
                            outOfBounds = false
                        }
                        if (srcY == -1) {
                            dstPoints[x + 1] = 0.0f
                            outOfBounds = true
                        } else if (srcY == matrix.height) {
                            dstPoints[x + 1] = (matrix.height - 1).toFloat()
                            outOfBounds = true
                        }
                    }
                    x += 2
                }
                // Check from the other direction.
                outOfBounds = true
                // Starts at the last x,y pair, so points past the right edge of the row are
                // corrected by the same rules.
                x = dstPoints.size - 2
                while (x >= 0) {
                    if (outOfBounds) {
                        val srcX = dstPoints[x].toInt()
                        val srcY = dstPoints[x + 1].toInt()
                        if (srcX < -1 || srcX > matrix!!.width || srcY < -1 || srcY > matrix.height) {
                            throw NotFoundException.getNotFoundInstance()
                        } else if (srcX == -1) {
                            dstPoints[x] = 0.0f
                            outOfBounds = true
                        } else if (srcX == matrix.width) {
                            dstPoints[x] = (matrix.width - 1).toFloat()
                            outOfBounds = true
                        } else {
                            outOfBounds = false
                        }
                        if (srcY == -1) {
                            dstPoints[x + 1] = 0.0f
                            outOfBounds = true
                        } else if (srcY == matrix.height) {
                            dstPoints[x + 1] = (matrix.height - 1).toFloat()
                            outOfBounds = true
                        }
                    }
                    x -= 2
                }
                // Samples every point; points that neither scan reached are caught by the index
                // check below.
                x = 0
                while (x < dstPoints.size) {
                    try {
                        if (matrix!!.get(dstPoints[x].toInt(), dstPoints[x + 1].toInt())) {
                            output.set(x / 2, y)
                        }
                    } catch (aioobe: ArrayIndexOutOfBoundsException) {
                        // A sampled point outside the source matrix fails the decode.
                        throw NotFoundException.getNotFoundInstance()
                    }
                    x += 2
                }
            }
            return output
        }

        /**
         * A BaseView gets the rectangle as its frame. Any other view gets it as its layout params,
         * which requires FrameParams to be a LayoutParams type. Passing null for either argument
         * does nothing.
         */
        @JvmStatic
        fun setLayoutRect(
            view: View?,
            rect: FrameParams?
        ) {
            if (view != null && rect != null) {
                if (view is BaseView) view.frame = rect
                else view.setLayoutParams(rect)
            }
        }

        /**
         * Buffer sizes grow from 128 bytes: highestOneBit(0) is 0, which is raised to 128 and then
         * stays under the 8192 ceiling. Sizes are multiplied by 4 while below 4096 and by 2 after
         * that: 128, 512, 2048, 8192, 16384. Total input is capped at 2147483639 bytes, which is
         * Int.MAX_VALUE minus 8.
         */
        @Throws(IOException::class)
        fun readAllBytes(inputStream: InputStream): ByteArray {
            val bufs = ArrayDeque<ByteArray>(20)
            var bufSize = 8192.coerceAtMost(128.coerceAtLeast(Integer.highestOneBit(0) * 2))
            var totalRead = 0
            while (totalRead < 2147483639) {
                val bytesToRead = bufSize.coerceAtMost(2147483639 - totalRead)
                val buf = ByteArray(bytesToRead)
                bufs.add(buf)
                var bytesRead = 0
                // Each buffer is filled completely before the next one is made; short reads just
                // continue the loop.
                while (bytesRead < bytesToRead) {
                    val result: Int = inputStream.read(buf, bytesRead, bytesToRead - bytesRead)
                    if (result == -1) {
                        // On end of stream, only the first totalRead bytes across the buffers are
                        // valid; the last buffer may be partly filled.
                        return concatBuffers(bufs, totalRead)
                    }
                    bytesRead += result
                    totalRead += result
                }
                // The multiplication is done in Long and clamped, so doubling a size near the top
                // of the Int range cannot overflow.
                val nextBufSize = bufSize.toLong() *
                        if (bufSize < 4 shl 10) 4 else 2
                bufSize = when {
                    nextBufSize > Int.MAX_VALUE -> Int.MAX_VALUE
                    nextBufSize < Int.MIN_VALUE -> Int.MIN_VALUE
                    else -> nextBufSize.toInt()
                }
            }
            // At the cap, a one-byte probe tells an input of exactly the cap size apart from one
            // that is larger.
            if (inputStream.read() == -1) {
                return concatBuffers(bufs, totalRead)
            }
            // input is larger than the maximum array size
            throw OutOfMemoryError("input is too large to fit in a byte array")
        }

        /**
         * Reuses the first buffer without copying when it holds exactly totalLen bytes. Otherwise
         * copyOf resizes it to totalLen and later buffers are appended. Example: 300 bytes read
         * into buffers of 128 and 512 gives a 300-byte array with 172 bytes from the second
         * buffer. EOF after 50 bytes in the first 128-byte buffer truncates it to 50, and the
         * negative remainder skips the loop.
         */
        fun concatBuffers(
            bufs: ArrayDeque<ByteArray>?,
            totalLen: Int
        ): ByteArray {
            if (bufs!!.isEmpty()) return ByteArray(0)
            val result: ByteArray = bufs.remove()
            if (result.size == totalLen) return result
            var remaining: Int = totalLen - result.size
            val newResult: ByteArray = result.copyOf(totalLen)
            while (remaining > 0) {
                val buf: ByteArray = bufs.remove()
                val bytesToCopy = remaining.coerceAtMost(buf.size)
                System.arraycopy(buf, 0, newResult, totalLen - remaining, bytesToCopy)
                remaining -= bytesToCopy
            }
            return newResult
        }

        /**
         * Accepts radixes 2 through 36 inclusive and throws IllegalArgumentException otherwise.
         */
        fun checkRadix(radix: Int) {
            require(!(2 > radix || radix >= 37)) {
                "radix ${radix} was not in valid range ${
                    IntRange(2, 36)
                }"
            }
        }

        /**
         * A null bundle writes nothing, so the field is simply absent from the parcel.
         */
        fun writeBundle(
            parcel: Parcel,
            fieldId: Int,
            bundle: Bundle?
        ) {
            if (bundle != null) {
                val header: Int = beginObjectHeader(parcel, fieldId)
                parcel.writeBundle(bundle)
                finishObjectHeader(parcel, header)
            }
        }

        fun writeParcelable(
            parcel: Parcel,
            fieldId: Int,
            parcelable: Parcelable?,
            flags: Int
        ) {
            if (parcelable != null) {
                val header: Int = beginObjectHeader(parcel, fieldId)
                parcelable.writeToParcel(parcel, flags)
                finishObjectHeader(parcel, header)
            }
        }

        fun writeString(
            parcel: Parcel,
            fieldId: Int,
            string: String?
        ) {
            if (string != null) {
                val header: Int = beginObjectHeader(parcel, fieldId)
                parcel.writeString(string)
                finishObjectHeader(parcel, header)
            }
        }

        fun writeParcelableArray(
            parcel: Parcel,
            fieldId: Int,
            array: Array<Parcelable?>?,
            flags: Int
        ) {
            if (array != null) {
                val header: Int = beginObjectHeader(parcel, fieldId)
                val length: Int = array.size
                // Element count first; each element then follows with an int prefix holding 0 for
                // null, or otherwise its byte size.
                parcel.writeInt(length)
                for (i in 0 until length) {
                    val parcelable: Parcelable? = array[i]
                    if (parcelable == null) {
                        parcel.writeInt(0)
                    } else {
                        // Write a placeholder, then replace it with the element's size.
                        val sizePosition = parcel.dataPosition()
                        parcel.writeInt(1)
                        val dataStart = parcel.dataPosition()
                        parcelable.writeToParcel(parcel, flags)
                        val dataEnd = parcel.dataPosition()
                        parcel.setDataPosition(sizePosition)
                        parcel.writeInt(dataEnd - dataStart)
                        parcel.setDataPosition(dataEnd)
                    }
                }
                finishObjectHeader(parcel, header)
            }
        }

        fun writeParcelableList(
            parcel: Parcel,
            fieldId: Int,
            list: MutableList<Parcelable?>?
        ) {
            if (list != null) {
                val header: Int = beginObjectHeader(parcel, fieldId)
                val size: Int = list.size
                parcel.writeInt(size)
                for (i in 0 until size) {
                    val parcelable: Parcelable? = list.get(i)
                    if (parcelable == null) {
                        parcel.writeInt(0)
                    } else {
                        // Write a placeholder, then replace it with the element's size.
                        val sizePosition = parcel.dataPosition()
                        parcel.writeInt(1)
                        val dataStart = parcel.dataPosition()
                        // List elements are always written with flags 0, whatever the caller
                        // wants; only the array variant passes flags through.
                        parcelable.writeToParcel(parcel, 0)
                        val dataEnd = parcel.dataPosition()
                        parcel.setDataPosition(sizePosition)
                        parcel.writeInt(dataEnd - dataStart)
                        parcel.setDataPosition(dataEnd)
                    }
                }
                finishObjectHeader(parcel, header)
            }
        }

        /**
         * Writes fieldId in the low 16 bits with 0xFFFF in the high bits (fieldId 3 gives
         * 0xFFFF0003), which marks that an explicit int length follows. It then writes a zero
         * length placeholder and returns the payload start, which finishObjectHeader needs.
         */
        fun beginObjectHeader(
            parcel: Parcel,
            fieldId: Int
        ): Int {
            parcel.writeInt(fieldId or -0x10000)
            parcel.writeInt(0)
            return parcel.dataPosition()
        }

        /**
         * The length slot sits 4 bytes before start. It is overwritten with the payload byte
         * count, then the position goes back to the end so later writes append. Nested headers
         * work because each one keeps its own start.
         */
        fun finishObjectHeader(
            parcel: Parcel,
            start: Int
        ) {
            val current: Int = parcel.dataPosition()
            parcel.setDataPosition(start - 4)
            parcel.writeInt(current - start)
            parcel.setDataPosition(current)
        }

        /**
         * Packs value into the high 16 bits beside fieldId; fieldId 2 with value 4 gives
         * 0x00040002. Value must fit in 16 bits and must not be 0xFFFF, which would look like an
         * object header.
         */
        fun writeSmallValueHeader(
            parcel: Parcel,
            fieldId: Int,
            value: Int
        ) {
            parcel.writeInt(fieldId or (value shl 16))
        }
    }
}
