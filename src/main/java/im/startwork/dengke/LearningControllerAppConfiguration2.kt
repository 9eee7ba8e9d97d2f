/*
 * Calls applicationConfigurationChanged on the stored controller each time it is invoked.
 */
package im.startwork.dengke

class LearningControllerAppConfiguration2(
    private val controller: LearningController,
) : () -> Unit {
    override fun invoke() {
        controller.applicationConfigurationChanged()
    }
}
