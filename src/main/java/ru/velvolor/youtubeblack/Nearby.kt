/*
 * Links phones on one network through a shared object whose state flows feed the composables
 * below. rememberNearbyAnnouncer opens a server socket, starts Nearby.listen on it and registers
 * it with NSD; NearbyQrCard shows the resulting address. NearbyDevicesCard runs Nearby.discover
 * for as long as it is shown and calls Nearby.send for a picked video. An incoming connection
 * suspends in receive on an Offer until NearbyVideoReceiver completes its answer, then the outcome
 * is posted to received.
 */
package ru.velvolor.youtubeblack

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Phones of this app on one local network. While the Seeds window is open, a phone takes videos
 * from nearby phones, announces itself through Android's network service discovery (NSD) and shows
 * its address as a QR code; it lists the phones it finds and sends them library videos. A transfer
 * is one TCP connection: the video's info as JSON (writeUTF), then its media bytes; the receiver
 * answers true once the user has taken the video into the library.
 */
internal object Nearby {
    /**
     * Registration and discovery both use this type, so phones only find each other when it
     * matches.
     */
    const val SERVICE_TYPE = "_youtubeblack._tcp"
    /**
     * The supervisor keeps one failed listener from cancelling others, and the IO dispatcher suits
     * the blocking socket calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** The info fields a received video keeps; restriction and server fields are never taken. */
    private val infoFields = listOf("title", "uploader", "duration", "media_type", "media_file", "webpage_url")

    /**
     * Only fields present in the source are copied; keys outside the list are never carried over.
     */
    private fun JSONObject.copyInfo(from: JSONObject) = apply {
        infoFields.forEach { field -> from.opt(field)?.let { put(field, it) } }
    }

    /**
     * The name is the identity: the devices list is de-duplicated by it and the card keys its rows
     * by it.
     */
    data class Device(val name: String, val host: InetAddress, val port: Int)

    /** A video that a nearby phone offers, until the user answers. */
    class Offer(val title: String, val from: String) {
        /**
         * Completed by the Accept or Decline button; receive suspends on it until then.
         */
        val answer = CompletableDeferred<Boolean>()
    }

    /**
     * Filled by discovery callbacks and emptied when discovery stops.
     */
    val devices = MutableStateFlow<List<Device>>(emptyList())
    val offer = MutableStateFlow<Offer?>(null)
    /** What became of the last offer the user took. */
    val received = MutableStateFlow("")
    /**
     * Written on the NSD registration callback and read by discovery and send on other threads,
     * hence volatile. Discovery compares found names against it to skip this phone.
     */
    @Volatile var ownName: String = Build.MODEL

    /** Takes offers on [socket] one at a time until it is closed. */
    fun listen(context: Context, socket: ServerSocket): Job = scope.launch {
        while (true) {
            // Closing the server socket makes accept throw, which ends the loop.
            val client = runCatching { socket.accept() }.getOrElse { return@launch }
            client.use { runCatching { receive(context, it) } }
        }
    }

    /**
     * Order: read the JSON header, validate it, offer it, wait for the answer, stage the info and
     * bytes, commit, then acknowledge. A declined offer returns without writing anything, so the
     * sender sees the connection close.
     */
    private suspend fun receive(context: Context, client: Socket) {
        val input = DataInputStream(client.getInputStream().buffered())
        val info = JSONObject(input.readUTF())
        val id = info.getString("id")
        val size = info.getLong("size")
        // A failed require throws before any offer is shown, and listen drops the connection.
        require(TorrentProtocol.validMediaId(id) && size > 0)
        // Examples: "video.mp4" and "audio.webm" pass; "clip.mp4", "video.m" and "../video.mp4"
        // fail.
        require(info.optString("media_file").matches(Regex("(?:video|audio)\\.[a-z0-9]{2,4}")))
        val title = info.optString("title", "Видео")
        val current = Offer(title, info.optString("from"))
        offer.value = current
        // The finally clears the offer even on cancellation, and compareAndSet leaves a newer
        // offer in place.
        val accepted = try {
            current.answer.await()
        } finally {
            offer.compareAndSet(current, null)
        }
        if (!accepted) return
        // The staging folder is wiped first so files from an earlier attempt with the same id
        // cannot mix in.
        val staging = File(context.cacheDir, "nearby/$id").apply { deleteRecursively(); mkdirs() }
        try {
            // A fresh object keeps only the listed fields, so id, size and sender name are not
            // saved.
            val meta = JSONObject().copyInfo(info)
            File(staging, "video.info.json").writeText(meta.toString())
            File(staging, meta.getString("media_file")).outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                // Exactly size bytes are read. Example: size 150000 reads 65536, 65536, then
                // 18928.
                var left = size
                while (left > 0) {
                    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                    // read returns -1 at end of stream; the check throws, and the catch below
                    // reports the message.
                    check(read > 0) { "Передача прервана" }
                    output.write(buffer, 0, read)
                    left -= read
                }
            }
            // Runs only after every byte is written and the info file exists.
            VideoLibrary.commit(staging, id)
            received.value = "«$title» в библиотеке"
            // The acknowledgement is sent only after a successful commit.
            DataOutputStream(client.getOutputStream()).writeBoolean(true)
        } catch (error: Exception) {
            received.value = "Не удалось принять «$title»: ${error.message ?: "ошибка"}"
        } finally {
            // The staging folder is removed whether the commit succeeded or not.
            staging.deleteRecursively()
        }
    }

    /** Sends [video] to [device] and returns once that phone has taken it. */
    suspend fun send(device: Device, video: LocalVideo) = withContext(Dispatchers.IO) {
        val stored = JSONObject(File(video.file.parentFile, "video.info.json").readText())
        // The stored info is copied after id, size and sender, which are not among the copied
        // fields, and media_file is then overwritten with the real file name.
        val info = JSONObject().put("id", video.id).put("size", video.file.length()).put("from", ownName)
            .copyInfo(stored).put("media_file", video.file.name)
        Socket(device.host, device.port).use { socket ->
            val output = DataOutputStream(socket.getOutputStream().buffered())
            output.writeUTF(info.toString())
            // Exactly the file's length follows the header, which must match the size the receiver
            // counts down.
            video.file.inputStream().use { it.copyTo(output) }
            output.flush()
            // Blocks until the receiver's acknowledgement. A decline or failed transfer closes the
            // connection instead, so readBoolean throws and send fails.
            check(DataInputStream(socket.getInputStream()).readBoolean())
        }
    }

    /** Lists the phones NSD finds until the returned stop is called. */
    fun discover(context: Context): () -> Unit {
        val nsd = context.getSystemService(NsdManager::class.java)!!
        // Older Android versions resolve one service at a time, so found phones wait their turn.
        val pending = ArrayDeque<NsdServiceInfo>()
        // Read and written only under the pending lock.
        var resolving = false
        // Checking the flag and taking the head happen in one lock, so two callbacks cannot start
        // two resolves at once.
        fun resolveNext() {
            val next = synchronized(pending) {
                if (resolving) return
                pending.removeFirstOrNull()?.also { resolving = true }
            } ?: return
            // Runs after success and failure alike, so the queue keeps draining one service at a
            // time.
            fun done() {
                synchronized(pending) { resolving = false }
                resolveNext()
            }
            nsd.resolveService(next, object : NsdManager.ResolveListener {
                override fun onServiceResolved(resolved: NsdServiceInfo) {
                    val device = Device(resolved.serviceName, resolved.host, resolved.port)
                    // An entry with the same name is replaced, so a re-resolved phone updates its
                    // host and port without appearing twice.
                    devices.update { list -> list.filter { it.name != device.name } + device }
                    done()
                }

                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                    done()
                }
            })
        }
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                // This phone sees its own announcement too; it is skipped by name.
                if (info.serviceName == ownName) return
                synchronized(pending) { pending.addLast(info) }
                resolveNext()
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                devices.update { list -> list.filter { it.name != info.serviceName } }
            }

            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        // The same listener object is kept so the returned stop can end this discovery.
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        // A failed stop is ignored, and the list is cleared so stale phones do not show up next
        // time.
        return {
            runCatching { nsd.stopServiceDiscovery(listener) }
            devices.value = emptyList()
        }
    }
}

/** This phone as nearby phones reach it: its NSD name and its address on the local network. */
internal class NearbyAnnouncer(val name: String, val address: String)

/** Takes videos and announces this phone while the caller is composed. */
@Composable
internal fun rememberNearbyAnnouncer(): NearbyAnnouncer? {
    val context = LocalContext.current
    /**
     * Null until the effect below runs; setting it recomposes the caller.
     */
    var announcer by remember { mutableStateOf<NearbyAnnouncer?>(null) }
    DisposableEffect(Unit) {
        // Port 0 lets the system pick a free port, which is then used both for NSD and for the QR
        // address.
        val socket = ServerSocket(0)
        // The application context keeps the listener from holding the activity.
        val job = Nearby.listen(context.applicationContext, socket)
        val nsd = context.getSystemService(NsdManager::class.java)!!
        val registration = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                // NSD may rename the phone when the name is taken on the network.
                Nearby.ownName = info.serviceName
            }

            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        val service = NsdServiceInfo().apply {
            serviceName = Build.MODEL
            serviceType = Nearby.SERVICE_TYPE
            port = socket.localPort
        }
        nsd.registerService(service, NsdManager.PROTOCOL_DNS_SD, registration)
        val host = NetworkMonitor.state.value.addresses.firstOrNull { '.' in it } ?: "127.0.0.1"
        announcer = NearbyAnnouncer(Build.MODEL, "$host:${socket.localPort}")
        // Unregistering stops new phones finding this one, and closing the socket ends the accept
        // loop before the job is cancelled.
        onDispose {
            runCatching { nsd.unregisterService(registration) }
            socket.close()
            job.cancel()
        }
    }
    return announcer
}

/** This phone's name and address, with the address as a QR code. */
@Composable
internal fun NearbyQrCard(announcer: NearbyAnnouncer?) {
    // Nothing is drawn before the announcer effect has run.
    if (announcer == null) return
    // Remembered per address so the code is not re-encoded on every recomposition.
    val matrix = remember(announcer.address) { QRCodeWriter().encode(announcer.address, BarcodeFormat.QR_CODE, 0, 0) }
    SettingsSection("Рядом") {
        Row(
            Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Dark modules on white in every theme, as QR readers expect.
            Canvas(Modifier.size(96.dp).background(Color.White)) {
                // The canvas is square, so one cell size serves both axes; example: 288 px across
                // 32 modules gives 9 px cells.
                val cell = size.width / matrix.width
                for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
                    if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(announcer.name, style = MaterialTheme.typography.titleSmall)
                Text(
                    "Телефоны рядом видят этот телефон и могут отправить ему видео",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(announcer.address, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** A video a nearby phone offers, to take or decline, then what became of it. */
@Composable
internal fun NearbyVideoReceiver(onReceive: () -> Unit) {
    val offer by Nearby.offer.collectAsState()
    val received by Nearby.received.collectAsState()
    // A local copy lets the null check smart-cast the delegated state.
    val current = offer
    // The section disappears when there is neither a pending offer nor a result to show.
    if (current == null && received.isEmpty()) return
    SettingsSection {
        // A pending offer is shown in place of the previous result.
        if (current != null) {
            SettingsRow(
                "«${current.title}»",
                Glyph.Download,
                subtitle = "Отправляет ${current.from}",
                trailing = {
                    Row {
                        // Completing the answer resumes receive, which clears the offer; a second
                        // tap is ignored because a deferred completes only once.
                        TextButton({ current.answer.complete(false) }) { Text("Отклонить") }
                        TextButton({ current.answer.complete(true) }) { Text("Принять") }
                    }
                },
            )
        } else {
            // A tap clears the message, which hides the section, then runs onReceive.
            SettingsItem(received, Glyph.Library, subtitle = "Открыть библиотеку") {
                Nearby.received.value = ""
                onReceive()
            }
        }
    }
}

/** The phones found nearby; a tap on one picks a library video to send it. */
@Composable
internal fun NearbyDevicesCard() {
    val context = LocalContext.current
    val devices by Nearby.devices.collectAsState()
    val library by VideoLibrary.videos.collectAsState()
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf("") }
    DisposableEffect(Unit) {
        // Discovery runs only while this card is composed and stops when it leaves.
        val stop = Nearby.discover(context.applicationContext)
        onDispose { stop() }
    }
    SettingsSection("Устройства рядом") {
        if (devices.isEmpty()) SettingsItem("Ищем телефоны рядом…", Glyph.Wifi)
        devices.forEach { device ->
            key(device.name) {
                var open by remember { mutableStateOf(false) }
                Box {
                    SettingsItem(device.name, Glyph.Phone, subtitle = "Отправить видео") { open = true }
                    DropdownMenu(open, { open = false }) {
                        // Only videos that canSeed accepts are offered for sending.
                        library.filter(TorrentProtocol::canSeed).forEach { video ->
                            DropdownMenuItem(
                                text = { Text(video.title) },
                                onClick = {
                                    open = false
                                    status = "Отправляем «${video.title}»…"
                                    scope.launch {
                                        // The outcome of send, success or any failure, is folded
                                        // into the status line.
                                        status = runCatching { Nearby.send(device, video) }.fold(
                                            { "«${video.title}» отправлено" },
                                            { "Не удалось отправить «${video.title}»" },
                                        )
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
        // The status shows the latest send; a new pick overwrites it.
        if (status.isNotEmpty()) {
            Text(
                status,
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
