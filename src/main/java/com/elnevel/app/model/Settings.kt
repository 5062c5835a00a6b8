package com.elnevel.app.model

/**
 * These are inner classes, so a Contact is built only through a DeviceSettings, which is built
 * through a SettingsData.
 */
class Settings {
    var data: SettingsData = SettingsData()

    inner class SettingsData {
        var data: DeviceSettings = DeviceSettings()

        inner class DeviceSettings {
            var sos: Array<String> = arrayOf()
            var contacts: Array<Contact> = arrayOf()
            var dndTimes: Array<String> = arrayOf()
            var frequency: String = ""

            inner class Contact {
                var name: String = ""
                var phone: String = ""
            }
        }
    }
}
