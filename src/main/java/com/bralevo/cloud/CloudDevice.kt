/*
 * Holds a device's id, device string and MAC text from the constructor.
 */
package com.bralevo.cloud

class CloudDevice (id: String, device: String, mac: String){
    var id: String = ""
    var device: String = ""
    var mac = ""
    init {
        this.id = id
        this.device = device
        this.mac = mac
    }
}
