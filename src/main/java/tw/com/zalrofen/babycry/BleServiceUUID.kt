/*
 * Holds a BLE service UUID, its RX and TX characteristic UUIDs, and a firmware version.
 */
package tw.com.zalrofen.babycry

import java.util.UUID

class BleServiceUUID {
    var UUID_BLE_SERVICE: UUID? = null
    var UUID_BLE_RX_CHAR: UUID? = null
    var UUID_BLE_TX_CHAR: UUID? = null
    var BLE_FIRMWARE_VERSION: Int = 0
}
