/*
 * Shows each contact as a row with editable name and number fields and a pick button that calls
 * back into PhonebookActivity with the row's position. Typed edits are not written into the
 * contacts as they happen; they are recorded per position in two change maps. getData later copies
 * those maps onto the array and returns it. returnContractValues writes a picked contact straight
 * into the array and rebinds that row.
 */
package com.elnevel.app.model.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import com.elnevel.app.R
import com.elnevel.app.activity.PhonebookActivity
import com.elnevel.app.model.Settings

class PhonebookAdapter(
        private val context: Context,
        private val contacts: Array<Settings.SettingsData.DeviceSettings.Contact>
    ) : RecyclerView.Adapter<PhonebookAdapter.PagesViewHolder>() {

        /**
         * This is the same array object as contacts, not a copy, so writes made by getData also
         * change what onBindViewHolder shows.
         */
        var arrUpdatingData = contacts
        var position = 0
        /**
         * Keys are row positions and values are the latest full text of that row's name field; a
         * later edit to the same row overwrites the earlier entry.
         */
        var arrNameChanges: kotlin.collections.HashMap<Int, String>? = kotlin.collections.HashMap<Int, String>()
        var arrNumberChanges: kotlin.collections.HashMap<Int, String>? = kotlin.collections.HashMap<Int, String>()

        inner class PagesViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView)

        /**
         * A holder created for one view type is only reused for that type, so no holder is ever
         * shared between two positions.
         */
        override fun getItemViewType(position: Int): Int {
            // Every row gets its own view type
            return position
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PagesViewHolder {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.contact_list_array_adapter, viewGroup, false)
            return PagesViewHolder(view, viewType)
        }

        override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {
            // The holder is never recycled, so the watchers below, which capture this holder, are
            // not carried into another row's binding.
            holder.setIsRecyclable(false)

            holder.itemView.findViewById<EditText>(R.id.name).setText(contacts[position].name)
            holder.itemView.findViewById<EditText>(R.id.number).setText(contacts[position].phone)
            // adapterPosition is read when the button is clicked, not when the row is bound; the
            // cast throws if the adapter was built with a context that is not a PhonebookActivity.
            holder.itemView.findViewById<View>(R.id.pickContact).setOnClickListener { (context as PhonebookActivity).pickContact(holder.adapterPosition) }
            holder.itemView.findViewById<EditText>(R.id.name).addTextChangedListener(object :
                TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // Each keystroke stores the whole current text of the field, so the map always
                // holds the latest value and not a diff.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    updateName(holder.adapterPosition, holder.itemView.findViewById(R.id.name))

                }

                override fun afterTextChanged(s: Editable) {}
            })


            holder.itemView.findViewById<EditText>(R.id.number).addTextChangedListener(object :
                TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    updateNumber(holder.adapterPosition, holder.itemView.findViewById(R.id.number))

                }

                override fun afterTextChanged(s: Editable) {}
            })
        }

        /**
         * Bypasses the change maps; if a typed name or number is still recorded for this position,
         * getData will later overwrite the picked value with it.
         */
        fun returnContractValues(nameContact: String, numberContact: String, position: Int) {
            contacts[position].name = nameContact
            contacts[position].phone = numberContact
            notifyItemChanged(position, contacts[position])
        }

        /**
         * Applies all name edits, then all number edits, onto the array. For example, after typing
         * "Ann" in row 2 the map holds {2="Ann"}, and this sets element 2's name to "Ann". The
         * maps are never cleared, so every call reapplies the same edits. An out-of-range key is
         * caught and printed, which also skips the rest of both loops.
         */
        public fun getData() : Array<Settings.SettingsData.DeviceSettings.Contact> {
            try {
                if (arrNameChanges != null && arrNameChanges!!.isNotEmpty()) {
                    for (key in arrNameChanges!!.keys)
                        arrUpdatingData[key].name = arrNameChanges!![key].toString()
                }

                if (arrNumberChanges != null && arrNumberChanges!!.isNotEmpty()) {
                    for (key in arrNumberChanges!!.keys)
                        arrUpdatingData[key].phone = arrNumberChanges!![key].toString()
                }
            }catch (ex:Exception){
                ex.printStackTrace()
            }

            return arrUpdatingData
        }

        override fun getItemCount(): Int {
            return contacts.size
        }

        override fun getItemId(position: Int): Long {

            return super.getItemId(position)
        }


        /**
         * Stores the field's full text under the given position; the name txtNumber is used here
         * for the name field.
         */
        private fun updateName(position: Int, txtNumber: EditText) {
            try {
                arrNameChanges?.put(position, txtNumber.text.toString())
            }catch (ex:Exception){
                ex.printStackTrace()
            }
        }

        private fun updateNumber(position: Int, txtNumber: EditText) {
            try {
                arrNumberChanges?.put(position, txtNumber.text.toString())
            }catch (ex:Exception){
                ex.printStackTrace()
            }
        }
}
