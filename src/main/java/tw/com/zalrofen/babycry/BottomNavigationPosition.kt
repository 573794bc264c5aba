/*
 * Ties each bottom-navigation tab to its menu index, menu id, fragment tag and fragment factory.
 * It also adds two BottomNavigationView extensions: one forces non-shifting tabs through
 * reflection, and one checks a tab by index. findNavigationPositionById turns a selected menu id
 * back into a tab, and getTag and createFragment then give the fragment to find or build.
 */
package tw.com.zalrofen.babycry

import android.annotation.SuppressLint
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment

/**
 * The bottom navigation's tabs, in menu order; position is the tab's index in the menu.
 */
enum class BottomNavigationPosition(val position: Int, val id: Int)
{
    BLE_LIST(0, R.id.navigation_ble_list),
    COMMAND(1, R.id.navigation_command),
    AUDIO(2, R.id.navigation_audio),
    ABOUT(3, R.id.navigation_about)
}

fun findNavigationPositionById(id: Int): BottomNavigationPosition
{
    // first throws NoSuchElementException for an id that belongs to no tab.
    return BottomNavigationPosition.values().first { it.id == id }
}

fun getTag(position: BottomNavigationPosition): String = when (position)
{
    BottomNavigationPosition.BLE_LIST -> BleListFragment.TAG
    BottomNavigationPosition.COMMAND -> CommandFragment.TAG
    BottomNavigationPosition.AUDIO -> AudioFragment.TAG
    BottomNavigationPosition.ABOUT -> AboutFragment.TAG
}

fun createFragment(position: BottomNavigationPosition): Fragment = when (position)
{
    BottomNavigationPosition.BLE_LIST -> BleListFragment.newInstance()
    BottomNavigationPosition.COMMAND -> CommandFragment.newInstance()
    BottomNavigationPosition.AUDIO -> AudioFragment.newInstance()
    BottomNavigationPosition.ABOUT -> AboutFragment.newInstance()
}

// Keeps every tab's label shown: the 27.0.2 menu view has no public switch for shifting mode.
@SuppressLint("RestrictedApi")
fun BottomNavigationView.disableShiftMode()
{
    val menuView = getChildAt(0) as BottomNavigationMenuView
    // Reads a private field by name through reflection; if the menu view has no mShiftingMode,
    // this throws NoSuchFieldException.
    val shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
    shiftingMode.isAccessible = true
    shiftingMode.setBoolean(menuView, false)
    for (i in 0 until menuView.childCount)
    {
        val item = menuView.getChildAt(i) as BottomNavigationItemView
        item.setShiftingMode(false)
        // Setting the checked state again makes each item lay itself out under the changed mode.
        item.setChecked(item.itemData.isChecked)
    }
}

fun BottomNavigationView.active(position: Int)
{
    // position is a menu index, the same as BottomNavigationPosition.position; an index past the
    // menu throws.
    menu.getItem(position).isChecked = true
}
