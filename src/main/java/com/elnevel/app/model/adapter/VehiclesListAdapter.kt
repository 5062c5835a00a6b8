package com.elnevel.app.model.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elnevel.app.R
import com.elnevel.app.activity.AdminMainActivity
import com.elnevel.app.activity.AdminMapActivity
import com.elnevel.app.model.Vehicle
import com.elnevel.app.model.helper.DataHelper
import kotlinx.android.synthetic.main.lst_cell_vehicle.view.*

class VehiclesListAdapter(private val context: AdminMainActivity, private var arrList: ArrayList<Vehicle.VehicleData>) : RecyclerView.Adapter<VehiclesListAdapter.VehicleHolder>() {

    private var arrFiltered = ArrayList(arrList)

    inner class VehicleHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): VehicleHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.lst_cell_vehicle, viewGroup, false)
        return VehicleHolder(view)
    }

    override fun onBindViewHolder(holder: VehicleHolder, position: Int) {
        val vehicleData = arrFiltered[position]
        holder.itemView.txtVehicleName.text = vehicleData.name
        holder.itemView.txtTripState.text = when (vehicleData.status) {
            "1" -> "On Trip"
            "3" -> "Yet To Start"
            "4" -> "Trip Completed"
            else -> "Off Trip"
        }

        holder.itemView.setOnClickListener {
            DataHelper.vehicleData = vehicleData
            val intent = Intent(context, AdminMapActivity::class.java)
            intent.putExtra("driverNumber", vehicleData.driverNumber)
            intent.putExtra("showCallDriver", vehicleData.showCallDriver)
            intent.putExtra("badgeCount", vehicleData.badgeCount)
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return arrFiltered.size
    }

    private fun matchesType(vehicleData: Vehicle.VehicleData, filterType: String): Boolean {
        return when (filterType) {
            "onTripProgress" -> vehicleData.status == "1" || vehicleData.status == "3"
            "onTripCompleted" -> vehicleData.status == "4"
            "offTrip" -> vehicleData.status == "2"
            else -> true
        }
    }

    fun setData(data: Array<Vehicle.VehicleData>, filterType: String) {
        arrList = ArrayList(data.toList())
        filterWithType(filterType)
    }

    fun filterWithType(filterType: String): Int {
        arrFiltered = ArrayList(arrList.filter { matchesType(it, filterType) })
        notifyDataSetChanged()
        return arrFiltered.size
    }

    fun filter(text: String, filterType: String) {
        arrFiltered = ArrayList(arrList.filter { matchesType(it, filterType) && it.name.contains(text, true) })
        notifyDataSetChanged()
        if (arrFiltered.isEmpty()) context.setNoVehicle() else context.setVehicle()
    }

    fun clearList() {
        arrList.clear()
        arrFiltered.clear()
        notifyDataSetChanged()
    }
}
