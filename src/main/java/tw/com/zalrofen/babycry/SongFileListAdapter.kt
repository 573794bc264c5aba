/*
 * Holds SongInfo entries for a list view and shows each one's file name and time in the
 * device-list row layout. Equal entries are kept once, and rows are recycled through a ViewHolder
 * kept in each row's tag.
 */
package tw.com.zalrofen.babycry

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import java.util.ArrayList

class SongFileListAdapter : BaseAdapter() {
    private val songArray: ArrayList<SongInfo> = ArrayList()


    fun addSong(si: SongInfo) {
        // An entry equal to one already held is skipped. Neither this nor clear notifies the view,
        // so changes show only after the caller calls notifyDataSetChanged.
        if(!songArray.contains(si)) {
            songArray.add(si)
        }
    }

    /**
     * ArrayList.get throws for a position outside 0 until getCount.
     */
    fun getSong(position: Int):SongInfo {
        return songArray.get(position)
    }

    fun clear() {
        songArray.clear()
    }

    override fun getCount(): Int {
        return songArray.size
    }

    override fun getItem(i: Int): Any {
        return songArray.get(i)
    }

    /**
     * The id is just the position, so it changes after a clear.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView: View
        val holder: ViewHolder

        // A new row is inflated only when there is no recycled view. The name goes in device_name
        // and the time in device_address.
        if (convertView == null) {
            val inflater = LayoutInflater.from(parent.context)
            rowView = inflater.inflate(R.layout.listitem_device, null)
            holder = ViewHolder()
            holder.songTime = rowView.findViewById<TextView>(R.id.device_address)
            holder.songName = rowView.findViewById<TextView>(R.id.device_name)
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = convertView.tag as ViewHolder
        }

        // Size and color are set on every bind, since a recycled row may come from any position.
        holder.songName!!.text = songArray[position].FileName
        holder.songName!!.setTextSize(18f)
        holder.songName!!.setTextColor(Color.RED)


        holder.songTime!!.text = songArray[position].Time
        holder.songTime!!.setTextSize(14f)
        holder.songTime!!.setTextColor(Color.WHITE)

        return rowView
    }

    class ViewHolder {
        var songName: TextView? = null
        var songTime: TextView? = null
    }

}
