/*
 * Holds the fixed, user-facing Chinese error texts, one for each failure point in the scan,
 * connect and discovery sequence.
 */
package quasato.yuxi.com.bluelab.services;

/**
 * Error texts BluetoothService logs and broadcasts under the "info" extra of its ERROR action;
 * screens show them to the user as they are.
 */
public class BluetoothError {

    public static final String ERROR_BLUETOOTH_ADAPTER_NULL = "本机不支持蓝牙";
    public static final String ERROR_BLUETOOTH_DISABLED = "蓝牙未开启";
    /**
     * For a connected state reported while no gatt object is at hand.
     */
    public static final String ERROR_GATT_IS_NULL_WHEN_STATUS_CONNECTED = "蓝牙已连接，但连接对象为空";
    public static final String ERROR_BluetoothGattServiceIS_NULL = "未找到车锁的蓝牙服务";
    public static final String ERROR_BluetoothGattCharacteristic_READ_IS_NULL = "未找到车锁的读取特征";
    public static final String ERROR_BluetoothGattCharacteristic_WHRITE_IS_NULL = "未找到车锁的写入特征";
    public static final String ERROR_DISCOVER_FAILED = "蓝牙服务发现失败";
    public static final String ERROR_BLUETOOTH_GATT_IS_NULL_FROM_DEVICE = "蓝牙连接失败";
    /**
     * Distinguishes a refused connect request from a connect that produced no gatt.
     */
    public static final String ERROR_BLUETOOTH_GATT_CONNECT_RETURN_FALSE = "蓝牙连接请求被拒绝";
}
