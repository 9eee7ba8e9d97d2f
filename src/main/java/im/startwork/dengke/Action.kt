/*
 * Bundles a command's label and icon with its enablement check and handler.
 */
package im.startwork.dengke

class Action(val label: String, val icon: String, val enabled: () -> Boolean, val run: () -> Unit)
