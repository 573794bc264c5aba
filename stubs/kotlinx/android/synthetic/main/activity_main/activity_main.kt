// Stand-in for what the Kotlin Android Extensions plugin generates from layout/activity_main.xml
// (the plugin can't run in this build): the views that the code reads, looked up by id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.design.widget.BottomNavigationView
import tw.com.zalrofen.babycry.R

val Activity.bottom_navigation: BottomNavigationView
    get() = findViewById<BottomNavigationView>(R.id.bottom_navigation)!!
