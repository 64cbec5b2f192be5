// Stand-in: the OAID comes from the phone maker's identifier service, a device part absent here,
// so no OAID is known and an empty string is sent.
package com.sollarix.utils.oaid;

public class DeviceIdentifier {

    /**
     * Returns the same constant on every call, without querying the device.
     */
    public static String getOAID() {
        return "";
    }
}
