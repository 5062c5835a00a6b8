package com.elnevel.app.model

class Settings {
    var data: SettingsData = SettingsData()

    open inner class dataa {
        open inner class data {
            inner class contacts {
                var name: String = ""
                var phone: String = ""
            }
        }
    }

    // A property may not share its name with an inner class of the same class, so the JSON fields live in subclasses
    inner class SettingsData : dataa() {
        var data: DeviceSettings = DeviceSettings()

        inner class DeviceSettings : data() {
            var sos: Array<String> = arrayOf()
            var contacts: Array<contacts> = arrayOf()
            var dndTimes: Array<String> = arrayOf()
            var frequency: String = ""
        }
    }
}
