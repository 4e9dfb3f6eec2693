/*
 * Function object that simply calls the wrapped onSeeds callback when invoked.
 */
package ru.velvolor.youtubeblack

private class RunOnSeeds(
    private val onSeeds: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSeeds()
    }
}
