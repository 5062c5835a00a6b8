/*
 * Shows each child profile as an editable row (name, class, avatar) and collects the user's edits
 * so the caller can read back updated profiles. The adapter has one array, which arrUpdatingData
 * also points to. Typing in a row's EditText goes through a TextWatcher into one of two
 * position-keyed maps. Nothing changes in the array until getData copies those maps into it. The
 * caller should call getData after editing ends, because it is the only place the pending edits
 * reach the array.
 */
package com.elnevel.app.model.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.elnevel.app.R
import com.elnevel.app.model.UserMeta.UserMetaDetails
import com.elnevel.app.model.helper.Constants
import com.elnevel.app.model.helper.DataHelper
import com.elnevel.app.model.view.TimelineView

import kotlinx.android.synthetic.main.lst_cell_child_view.view.*

import java.security.MessageDigest
import java.util.UUID

class EditProfileChildListAdapter(private val arrData: Array<UserMetaDetails>?) : RecyclerView.Adapter<EditProfileChildListAdapter.EditProfileHolder>() {

    private var context: Context? = null
    private var mLayoutInflater: LayoutInflater? = null
    /**
     * Refers to the same array object as arrData, so getData's writes also change what the list
     * displays.
     */
    private var arrUpdatingData = arrData

    /**
     * Pending edits keyed by adapter position, last text wins, e.g. typing "Amy" in row 2 leaves
     * {2="Amy"}.
     */
    var arrChildNameChanges: HashMap<Int, String>? = hashMapOf()
    var arrChildClassChanges: HashMap<Int, String>? = hashMapOf()

    /**
     * The view type comes from the row's position and the total count, so it reflects where the
     * row sits in the list.
     */
    override fun getItemViewType(position: Int): Int {
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditProfileHolder {
        context = parent.context
        mLayoutInflater = LayoutInflater.from(context)
        val view = mLayoutInflater?.inflate(R.layout.lst_cell_child_view, parent, false)
        return EditProfileHolder(view!!, viewType)
    }

    override fun getItemId(position: Int): Long {
        return super.getItemId(position)
    }

    /**
     * Any exception while binding is swallowed, which can leave the row partly filled.
     */
    override fun onBindViewHolder(holder: EditProfileHolder, position: Int) {
        try {
            // A non-recyclable holder is never handed to another position, so the watchers added
            // below stay tied to this row's data.
            holder.setIsRecyclable(false)
            val itemDetail = arrData!![position]
            // The fields are filled before the watchers are attached, so on a fresh holder the
            // initial text is not recorded as an edit.
            holder.itemView.txtChildName.setText(itemDetail.userProfile.name)
            holder.itemView.txtChildClass.setText(itemDetail.userProfile.classStd)
            holder.itemView.txtChildName.isCursorVisible = true
            // The listener returns false, so the Done action is not consumed and the IME's default
            // handling still runs after the focus is cleared and the keyboard hidden.
            holder.itemView.txtChildName.setOnEditorActionListener { v, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        v.clearFocus()
                        DataHelper.hideKeyboard(v, context!!)
                    } catch (_: Exception) {
                    }
                }
                false
            }

            holder.itemView.txtChildName.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // The position is read when the text changes rather than when the row is
                    // bound, so the edit is stored under the holder's current position.
                    updateChildName(holder.itemView.txtChildName, (holder.adapterPosition))
                }

            })

            holder.itemView.txtChildClass.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    updateChildClass(holder.itemView.txtChildClass, (holder.adapterPosition))
                }

            })

            // A random UUID is mixed into the disk cache key on every bind, so no cached entry
            // ever matches and the photo is fetched again each time the row is bound.
            Glide.with(context)
                    .load("${Constants.BASE_URL}photo/${itemDetail.userProfile.userid}.png?appType=5")
                    .placeholder(R.drawable.avatar)
                    .signature(object : com.bumptech.glide.load.Key {
                        override fun updateDiskCacheKey(messageDigest: MessageDigest?) {
                            messageDigest?.update(UUID.randomUUID().toString().toByteArray())
                        }
                    })
                    .error(R.drawable.avatar).into((holder.itemView.imgChild))

        } catch (ex: Exception) {
        }
    }

    private fun updateChildClass(txtChildClass: EditText?, adapterPosition: Int) {
        try {
            arrChildClassChanges?.put(adapterPosition, txtChildClass!!.text.toString())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun updateChildName(txtChildName: EditText?, adapterPosition: Int) {
        try {
            arrChildNameChanges?.put(adapterPosition, txtChildName!!.text.toString())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Writes every pending name, then every class, into the shared array and returns it; an
     * exception stops the copying at that entry and is only printed.
     */
    fun getData(): Array<UserMetaDetails> {
        try {
            if (arrChildNameChanges != null && arrChildNameChanges!!.isNotEmpty()) {
                for ((key, value) in arrChildNameChanges!!) {
                    arrUpdatingData!![key].userProfile.name = value
                }
            }

            if (arrChildClassChanges != null && arrChildClassChanges!!.isNotEmpty()) {
                for ((key, value) in arrChildClassChanges!!) {
                    arrUpdatingData!![key].userProfile.classStd = value
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return arrUpdatingData!!
    }

    /**
     * A null array shows as an empty list.
     */
    override fun getItemCount(): Int {
        return arrData?.size ?: 0
    }

    inner class EditProfileHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view)
}
