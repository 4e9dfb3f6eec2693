/*
 * Holds one reading of storage sizes in bytes, and every field defaults to zero.
 */
package ru.velvolor.youtubeblack

data class StorageSnapshot(
    val video:Long=0, val music:Long=0, val partial:Long=0, val previews:Long=0,
    val temporary:Long=0, val model:Long=0, val free:Long=0, val removable:Int=0,
    val modelInstalled:Boolean=false
){
    /**
     * Cache is recomputed on each read, so it always equals previews plus temporary.
     */
    val cache: Long get() = previews + temporary
}
