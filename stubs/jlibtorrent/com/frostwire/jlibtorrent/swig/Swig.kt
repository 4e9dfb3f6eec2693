// Stand-in for the low-level (SWIG) part of jlibtorrent 2.x (com.frostwire.jlibtorrent.swig, not
// served by Maven Central in 2.x), written from the app's callers: settings names, flag types, the
// bencoded node view, and the session handle. Bencoded data is read for real (see Bencode.kt).
package com.frostwire.jlibtorrent.swig

class settings_pack {
    enum class string_types(private val value: Int) {
        listen_interfaces(0x0003);
        fun swigValue() = value
    }

    enum class int_types(private val value: Int) {
        min_reconnect_time(0x4000 + 5),
        choking_algorithm(0x4000 + 40),
        unchoke_slots_limit(0x4000 + 41),
        num_optimistic_unchoke_slots(0x4000 + 42),
        allowed_fast_set_size(0x4000 + 43),
        max_metadata_size(0x4000 + 44);
        fun swigValue() = value
    }

    enum class bool_types(private val value: Int) {
        enable_upnp(0x8000 + 1),
        enable_natpmp(0x8000 + 2),
        enable_incoming_utp(0x8000 + 3),
        enable_outgoing_utp(0x8000 + 4),
        allow_multiple_connections_per_ip(0x8000 + 5),
        dht_restrict_routing_ips(0x8000 + 6),
        dht_restrict_search_ips(0x8000 + 7),
        dht_enforce_node_id(0x8000 + 8),
        dht_ignore_dark_internet(0x8000 + 9),
        enable_dht(0x8000 + 10),
        enable_lsd(0x8000 + 11);
        fun swigValue() = value
    }

    enum class choking_algorithm_t(private val value: Int) {
        fixed_slots_choker(0),
        rate_based_choker(2);
        fun swigValue() = value
    }
}

/** Flags given when a torrent is added to a session; the app passes none. */
class torrent_flags_t(internal val bits: Long = 0L)

/** Flags for making a torrent. */
class create_flags_t(internal val bits: Int = 0)

/** Per-file flags of a torrent (pad file, hidden, executable, symlink). */
class file_flags_t(private val bits: Int = 0) {
    fun and_(other: file_flags_t) = file_flags_t(bits and other.to_int())
    fun or_(other: file_flags_t) = file_flags_t(bits or other.to_int())
    fun to_int() = bits
}

/** A read-only view of one bencoded value; a missing value is of type none_t. */
class bdecode_node internal constructor(internal val value: Any?) {
    enum class type_t { none_t, dict_t, list_t, string_t, int_t }

    fun type(): type_t = when (value) {
        is Map<*, *> -> type_t.dict_t
        is List<*> -> type_t.list_t
        is ByteArray -> type_t.string_t
        is Long -> type_t.int_t
        else -> type_t.none_t
    }

    fun string_value_s(): String = (value as? ByteArray)?.toString(Charsets.UTF_8) ?: ""

    fun int_value(): Long = value as? Long ?: 0L

    fun list_size(): Int = (value as? List<*>)?.size ?: 0

    fun list_at(index: Int) = bdecode_node((value as? List<*>)?.getOrNull(index))

    fun dict_find_s(key: String) = bdecode_node((value as? Map<*, *>)?.get(key))
}

/** The native session behind SessionManager. This stand-in binds no sockets. */
class session internal constructor(private var port: Int) {
    fun listen_port(): Int = port

    fun reopen_network_sockets() {}

    internal fun listenOn(interfaces: String?) {
        port = interfaces?.substringBefore(',')?.substringAfterLast(':')?.toIntOrNull() ?: 0
    }
}
