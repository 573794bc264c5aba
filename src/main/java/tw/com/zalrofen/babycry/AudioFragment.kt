/*
 * Reads the BabyCry folder on external storage and keeps each file that
 * SongInfo.CreateSongInfoObject accepts. It shows those songs in a list. Tapping a song resets the
 * player panel and stops the main activity's sending thread. It then re-initialises that thread in
 * FILE_ACA mode with the song's unit size, starts it, and starts chip playback. updateGUI turns
 * the thread's Index into a progress position for the panel.
 */
package tw.com.zalrofen.babycry

import android.os.Bundle
import android.os.Environment
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import java.io.File

class AudioFragment : Fragment()
{
    private var listViewSongs: ListView? = null
    private var playerPanel: AudioPlayerPanel? = null
    private var currentSongInfo: SongInfo? = null
    private var mainActivity: MainActivity? = null
    private var songFileListAdapter: SongFileListAdapter = SongFileListAdapter()
    private var listSongInfo: ArrayList<SongInfo> = ArrayList<SongInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This cast throws a ClassCastException if the fragment is hosted by any activity other
        // than MainActivity.
        mainActivity = activity as MainActivity
        activity?.title = getString(R.string.audio_fragment_title)

        val view: View = inflater.inflate(R.layout.fragment_audio, container, false)
        initObjects(view)
        return view
    }

    private fun initObjects(view: View?) {
        playerPanel = view?.findViewById(R.id.audioPlayerPanel)

        // getAcaFiles must run first, because updateSongListView fills the adapter from
        // listSongInfo.
        getAcaFiles()
        updateSongListView(view)
    }

    private fun updateSongListView(view: View?) {
        // Clearing the adapter first stops a recreated view from showing every song twice.
        songFileListAdapter.clear()
        for (aSongInfo in listSongInfo) {
            songFileListAdapter.addSong(aSongInfo)
        }

        listViewSongs = view?.findViewById(R.id.lvSongs)
        listViewSongs?.adapter = songFileListAdapter

        listViewSongs?.setOnItemClickListener({ _, _, position, _ ->
            currentSongInfo = listSongInfo[ position]
            // position indexes listSongInfo directly; this holds because the adapter was filled
            // from that list in the same order.
            playerPanel!!.resetPlaySong(currentSongInfo!!)
            mainActivity?.threadSendoutAudioData?.stop()
            try {
                // Pauses 300 ms between stop and re-initialising the thread; an interrupt is only
                // logged, and the restart still goes ahead.
                Thread.sleep(300)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            mainActivity?.threadSendoutAudioData?.initial(AUDIOMODE.FILE_ACA, currentSongInfo!!.UnitSize, 10)
            mainActivity?.threadSendoutAudioData?.start(currentSongInfo!!)
            mainActivity?.chipStartPlay(currentSongInfo!!)
        })

        listViewSongs?.deferNotifyDataSetChanged()
    }

    private fun getAcaFiles() {
        // A new view reads the folder again, so the songs of the last one go first.
        listSongInfo.clear()
        var dir = Environment.getExternalStorageDirectory()
        if (dir.absolutePath != null) {
            dir = File(dir.absolutePath)
        }
        val rootPath: String = dir.path
        // For example, a root of /storage/emulated/0 gives /storage/emulated/0/BabyCry.
        val path = "$rootPath/BabyCry"

        val directory = File(path)
        if (directory.exists())
        {
            // null when the folder can't be listed, which leaves the list empty.
            val files = directory.listFiles() ?: return
            for (file in files)
            {
                // Files the factory rejects with null are skipped, and the list keeps the order
                // that listFiles returns.
                val songInfo = SongInfo.CreateSongInfoObject(file)
                if (songInfo != null)
                    listSongInfo.add(songInfo)
            }
        }
    }

    fun updateGUI() {
        var index = mainActivity!!.threadSendoutAudioData!!.Index
        // Index minus 16, divided by the unit size, gives the number of units played; for example,
        // Index 1040 with UnitSize 256 gives (1040 - 16) / 256 = 4.
        index -= 16
        // currentSongInfo!! throws if this runs before any song has been tapped.
        index /= currentSongInfo!!.UnitSize
        playerPanel!!.setTimeProgress( index)
    }

    companion object {
        val TAG = "AudioFragment"
        fun newInstance(): AudioFragment {
            return AudioFragment()
        }
    }
}
