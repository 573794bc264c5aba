/*
 * Builds the about screen. It sets the activity title, inflates the layout and makes the web-site
 * text open a browser. It also fills the version view with the installed package's version name.
 */
package tw.com.zalrofen.babycry

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class AboutFragment : Fragment()
{
    private var tvWebLink: TextView? = null
    private var tvUserManualLink: TextView? = null
    private var tvVersionText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // The title is set before super.onCreate, and it is skipped when the fragment has no
        // activity yet.
        activity?.title = getString(R.string.about_fragment_title)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View?
    {
        val view: View = inflater.inflate(R.layout.fragment_about, container, false)
        initObjects(view)
        return view
    }

    private fun initObjects(view: View?)
    {
        tvWebLink = view?.findViewById(R.id.tvWebSite)
        tvWebLink?.setOnClickListener(View.OnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://" + tvWebLink?.text))
            startActivity(intent)
        })

        tvVersionText = view?.findViewById(R.id.tvVersion)
        // context!! throws when the fragment is detached; here it runs from onCreateView, so a
        // context is present.
        tvVersionText?.text = getVersionName(context!!)
    }

    companion object
    {
        val TAG = "AboutFragment"
        fun newInstance(): AboutFragment
        {
            return AboutFragment()
        }
    }

    private fun getVersionCode(context: Context): String
    {
        val pm = context.packageManager
        var versionCode = ""
        try
        {
            val pi = pm.getPackageInfo(context.packageName, 0)
            versionCode = pi.versionCode.toString()
        }
        catch (e: PackageManager.NameNotFoundException)
        {
            e.printStackTrace()
        }
        return versionCode
    }

    /**
     * Looks up this app's own package info. The result is an empty string when the package is not
     * found or the version name is unset.
     */
    private fun getVersionName(context: Context): String
    {
        val pm = context.packageManager
        var versionName = ""
        try
        {
            val pi = pm.getPackageInfo(context.packageName, 0)
            // versionName can be null, and the elvis turns that into an empty string so the caller
            // always gets a String.
            versionName = pi.versionName ?: ""
        }
        catch (e: PackageManager.NameNotFoundException)
        {
            e.printStackTrace()
        }
        return versionName
    }
}
