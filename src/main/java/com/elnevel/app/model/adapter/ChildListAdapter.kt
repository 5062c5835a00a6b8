/*
 * Shows one row per child with the name, an optional grade in brackets, one tracker entry's sno
 * and a profile photo. The tracker entry is chosen by the stored "routePosition" value, which is
 * read again on each bind. In popup mode, rows use a medium font, and tapping a row passes its
 * position to ParentMainActivity, so the context must be that activity.
 */
package com.elnevel.app.model.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.elnevel.app.R
import com.elnevel.app.activity.ParentMainActivity
import com.elnevel.app.model.UserMeta
import com.elnevel.app.model.helper.Constants
import com.elnevel.app.model.helper.DataHelper
import kotlinx.android.synthetic.main.lst_cell_child_list.view.*
import java.security.MessageDigest
import java.util.UUID

class ChildListAdapter(private val context: Context, private val arrList: Array<UserMeta.UserMetaDetails>, private val isPopup: Boolean) : RecyclerView.Adapter<ChildListAdapter.PagesViewHolder>() {
    inner class PagesViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        return arrList.size
    }

    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {

        // This value indexes trackerDetails below, so it must be within range for every child's
        // tracker list.
        val oldPosition = DataHelper.getDefaultsInt(context, "routePosition")

        if(isPopup){

            var param = holder.itemView.lytParent.layoutParams as RecyclerView.LayoutParams
            // Both branches set the same 25dp bottom margin by changing the row's existing layout
            // params object.
            param.bottomMargin = DataHelper.toDip(context, 25f).toInt()

            // The listener captures the position from bind time, not the row's later position.
            holder.itemView.lytParent.setOnClickListener {
                (context as ParentMainActivity).updateChildPosition(position)
            }

            val faceRegular = Typeface.createFromAsset(context.assets, "fonts/gotham_htf_medium.otf");
            holder.itemView.txtName.typeface = faceRegular
        }
        else{
            var param = holder.itemView.lytParent.layoutParams as RecyclerView.LayoutParams
            param.bottomMargin = DataHelper.toDip(context, 25f).toInt()
        }

        holder.itemView.txtName.text = arrList[position].userProfile.name

        // A null or empty classStd clears the text, which is needed because a recycled row would
        // otherwise show the previous child's grade.
        if(arrList[position].userProfile.classStd != null && arrList[position].userProfile.classStd.isNotEmpty()) holder.itemView.txtGrade.text = "[ " + arrList[position].userProfile.classStd + " ]"
        else holder.itemView.txtGrade.text = ""

        // For example, with routePosition 1 this shows the sno of the child's second tracker
        // entry.
        holder.itemView.txtSchoolTime.text = arrList[position].trackerDetails.get(oldPosition).sno

        // The photo URL is built from BASE_URL and the child's userid. The avatar drawable is
        // shown while the photo loads and if it fails.
        Glide.with(context).load(Constants.BASE_URL + "photo/" + arrList[position].userProfile.userid + ".png?appType=5")
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar)
                .signature(object : Key {
                    // A fresh random UUID is fed into the cache key on each bind, so the key never
                    // repeats and the photo is fetched again every time instead of coming from
                    // Glide's cache.
                    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
                        messageDigest.update(UUID.randomUUID().toString().toByteArray())
                    }
                })
                .into(holder.itemView.imgChildImage)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PagesViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.lst_cell_child_list, viewGroup, false)
        return PagesViewHolder(view)
    }
}
