/*
 * Hosts the command panel by inflating fragment_command and keeping a reference to its
 * CommandPanelProgress view. Callers start the crying state through setActive. The reference
 * exists only after onCreateView has run, so calling setActive earlier does nothing because of the
 * safe calls.
 */
package tw.com.zalrofen.babycry

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

class CommandFragment : Fragment(), AdapterView.OnItemSelectedListener
{
    companion object
    {
        val TAG: String = CommandFragment::class.java.simpleName

        fun newInstance(): CommandFragment
        {
            return CommandFragment()
        }
    }

    private var progressGUI : CommandPanelProgress? = null

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

    }

    override fun onNothingSelected(parent: AdapterView<*>?)
    {

    }

    private fun initObjects(view: View?)
    {
        // This stays null if the view is null or the layout has no cmdProgressObj, and setActive
        // then has no effect.
        progressGUI = view?.findViewById(R.id.cmdProgressObj)
    }

    fun setActive()
    {
        // This restarts the looping sound from the beginning and makes the panel's onDraw rotate
        // the flower image until the baby is touched.
        progressGUI?.setBabyCry(true)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View?
    {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_command, container, false)

        initObjects(view)

        return view
    }
}
