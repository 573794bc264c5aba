package tw.com.zalrofen.babycry

import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: Robolectric hosts MainActivity as a phone would, and this prints the page shown. */
@RunWith(RobolectricTestRunner::class)
class AppStart
{
    @Test
    fun start()
    {
        val activity = Phone.start().get()
        val menu = activity.bottom_navigation.menu
        val tab = (0 until menu.size()).map { menu.getItem(it) }.first { it.isChecked }
        println("BabyCry started: page \"${activity.title}\", tab \"${tab.title}\" of ${menu.size()}")
        activity.threadCommandObj?.Stop()
    }
}
