package com.elnevel.app.model.helper

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import com.elnevel.app.activity.AdminMainActivity
import com.elnevel.app.activity.LoginWithMobileActivity
import com.elnevel.app.activity.ParentMainActivity
import com.elnevel.app.model.ReqResponse
import com.elnevel.app.service.FirebasePerformanceImpl

import java.lang.reflect.InvocationTargetException
import java.util.HashMap

import org.json.JSONObject

object RequestManager {

    fun login(listener: Any, responseMethod: String, body: String) {
        MakeRequest(listener, responseMethod, Constants.URL_LOGIN, body, "login", Constants.POST,null)
    }
    fun loginWithCredentials(listener: Any, responseMethod: String, body: String) {
        MakeRequest(listener, responseMethod, Constants.URL_LOGIN_PHONE, body, "login", Constants.POST,null)
    }
    fun contactUs(listener: Any, responseMethod: String, timeZone: String) {
        MakeRequest(listener, responseMethod, Constants.URL_CONTACT_US+timeZone, null, "contactUs", Constants.GET,null)
    }
    fun profile(listener: Any, responseMethod: String, authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_PROFILE+"1.22", null, "profile", Constants.GET,headerData)
    }

    fun otp(listener: Any, responseMethod: String, body: String) {
        MakeRequest(listener, responseMethod, Constants.URL_OTP, body, "otp", Constants.POST,null)
    }

    fun  routeReference(listener: Any, responseMethod: String, body: String, authData: String) {
        val  headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_ROUTE_REFERENCE, body,"routeReference", Constants.POST,headerData)
    }

    fun userTracking(listener: Any, responseMethod: String, body: String, authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_USER_TRACKING, body,"userTracking", Constants.POST,headerData)
    }

    fun locationUpdateSchedule(listener: Any, responseMethod: String, body: String,authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_LOCATION_UPDATE_SCHEDULE, body,"locationUpdateSchedule", Constants.POST,headerData)
    }

    fun shutdown(listener: Any, responseMethod: String, body: String,authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_SHUTDOWN, body,"shutdown", Constants.POST,headerData)
    }

    fun finder(listener: Any, responseMethod: String, body: String,authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_FINDER, body,"finder", Constants.POST,headerData)
    }

    fun settings(listener: Any, responseMethod: String, body: String,authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_SETTINGS, body,"settings", Constants.POST,headerData)
    }

    fun sos(listener: Any, responseMethod: String, body: String,authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_SOS, body,"sos", Constants.POST,headerData)
    }
    fun restart(listener: Any, responseMethod: String, body: String,authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_RESTART, body,"restart", Constants.POST,headerData)
    }

    fun phonebook(listener: Any, responseMethod: String, body: String,authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_PHONEBOOK, body,"phonebook", Constants.POST,headerData)
    }

    fun dnd(listener: Any, responseMethod: String, body: String,authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_DND, body,"dnd", Constants.POST,headerData)
    }

    fun hearBeat(listener: Any, responseMethod: String, body: String,authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_HEARTBEAT, body,"heartBeat", Constants.POST,headerData)
    }

    fun adminTracking(listener: Any, responseMethod: String, body: String,authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_ADMIN_TRACKING, body,"adminTracking", Constants.POST,headerData)
    }

    fun saveLocation(listener: Any, responseMethod: String, body: String,authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_LOCATION_SAVE, body,"userTracking", Constants.POST,headerData)
    }

    fun geocoding(listener: Any, responseMethod: String, url: String) {
        MakeRequest(listener, responseMethod, url, null,"geocodingResponse", Constants.GET,null)
    }

    fun updateUserProfile(listener: Any, responseMethod: String, body: String,authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_UPDATE_USER_PROFILE, body,"updateUserProfile", Constants.PUT,headerData)
    }

    fun getPbpRoute(listener: Any, responseMethod: String, body: String,authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_GET_PBP, body,"getPbpRoute", Constants.POST,headerData)
    }

    fun getVehicleList(listener: Any, responseMethod: String, authData: String,userId:String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_GET_VEHICLE_LIST+userId+"?appType=5", null,"getVehicleList", Constants.GET,headerData)
    }
    fun userVehicleHistory(listener: Any, responseMethod: String, body: String,authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_GET_VEHICLE_HISTORY, body,"userVehicleHistory", Constants.POST,headerData)
    }



    fun getNotifications(listener: Any, responseMethod: String, authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_NOTIFICATIONS, "","getNotifications", Constants.GET,headerData)
    }

    fun logout(listener: Any, responseMethod: String, authData: String) {
        val headerData = HashMap<String, String>()
        headerData.put("Authorization", authData)
        MakeRequest(listener, responseMethod, Constants.URL_LOGOUT, "","logout", Constants.GET,headerData)
    }


    private class MakeRequest internal constructor(private val listener: Any, private val responseMethod: String, private val reqUrl: String
                                                   , data: String?, jsonName: String, private val type: String,private val headerData:HashMap<String,String>?) : AsyncTask<Any, Any, ReqResponse>() {
        private var body: String? = ""
        private var strJsonName: String = ""
        // this request's own answer: the shared ReqResponse is overwritten by the next request before this one is delivered
        private var json: String? = null
        private var traceKey: String? = null

        init {
            strJsonName = jsonName
            body = data
            this.execute()

        }

        override fun doInBackground(vararg voids: Any): ReqResponse? {
            val perName = FirebasePerformanceImpl.startTrace(strJsonName)
            try {
                var jsonStr: String? = null
                if (type == Constants.GET) {
                    jsonStr = HttpHandlerGET.makeServiceCall(reqUrl,headerData)
                } else if (type == Constants.POST || type == Constants.PUT) {
                    jsonStr = HttpHandlerPOST.makeServiceCall(reqUrl, body,headerData,if(type == Constants.PUT) "PUT" else "POST")
                }
                ReqResponse.json = jsonStr
                ReqResponse.key = perName
                json = jsonStr
                traceKey = perName
                return ReqResponse
            } catch (exception: Exception) {
                Log.d("ContentValues","doInBackgroundError:"+exception);
            }
            return ReqResponse
        }
        override fun onPostExecute(reqResponse: ReqResponse?) {
            super.onPostExecute(reqResponse)
            val jsonStr = json
            val per = traceKey
            FirebasePerformanceImpl.stopTrace(per)
            try {
                val obj = JSONObject(jsonStr)
                val context = DataHelper.appContext
                // Session expired: reset stored state and send the user back to login
                if(context!=null && obj.has("code") && obj.get("code") == 401 && context !is LoginWithMobileActivity){
                    Toast.makeText(context, "Please login again!!", Toast.LENGTH_LONG).show()
                    DataHelper.clearDefaults(context)
                    DataHelper.setDefaults(
                        context,
                        "DeviceId",
                        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    )
                    DatabaseHelper.clearDatabase(context)
                    (context as? AdminMainActivity)?.finishAffinity()
                    (context as? ParentMainActivity)?.finishAffinity()
                    context.startActivity(Intent(context, LoginWithMobileActivity::class.java))
                    return
                }
            } catch (ignored: Exception) {
            }
            try {
                // Deliver the response to the listener's callback method by name
                listener.javaClass.getMethod(
                    responseMethod,
                    responseMethod.javaClass,
                    strJsonName.javaClass
                ).invoke(listener, jsonStr, strJsonName)
            } catch (e: InvocationTargetException) {
                showError(listener, responseMethod)
                e.printStackTrace()
            } catch (e: Exception) {
                showError(listener, responseMethod)
                e.printStackTrace()
            }

        }

        fun showError(classObject: Any, methodName: String) {

            try {
                classObject.javaClass.getMethod(
                    methodName,
                    methodName.javaClass,
                    "".javaClass
                ).invoke(classObject, "Error", "")
            }catch (e:Exception){
                e.printStackTrace()
            }
        }



    }
}
