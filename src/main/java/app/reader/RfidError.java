/*
 * Lists the errors sent to the listener, each with a numeric string code, a short message and a
 * longer description; InventoryTask passes all three to sendError. Codes 97 to 112 cover internal,
 * discovery, connection, adapter and permission problems, while reader errors use 400, 404 and
 * 500.
 */
package app.reader;

public enum RfidError {

    /**
     * Internal errors use codes 97 to 99.
     */
    APP_ASYNC_LISTENER_ERROR("97","Async channel listener error","Cannot start listening on the asyncChannel"),

    APP_SYNC_ERROR("98", "Internal task interrupted", "A internal task has been interrupted abruptly"),
    NULL_ERROR("99", "Missing reference (null exception)", "A null reference has been used inside plugin"),

    /**
     * Discovery and connection errors use codes 100 to 105.
     */
    DEVICE_SURVEY_ERROR("100", "Error while discovering", "An error has occurred during device discovering."),
    DEVICE_SURVEY_RUNNING("101", "Discovering busy", "A previous discovering is already in progress or terminating, please cancel discovering or wait the end, if already canceled."),
    DEVICE_NOT_FOUND("102", "Device not found", "Devide has not been found or not discoverable."),
    DEVICE_DISCONNECTED("103", "Device disconnected", "Device has been disconnected either by rfid device or host system."),
    DEVICE_CONNECTION_ERROR("104", "Connection error", "An error occurred during connection to reader"),
    DEVICE_DISCONNECTION_ERROR("105", "Disconnection error", "An error occurred during disconnection."),

    ADAPTER_BLUETOOTH_NOT_FOUND_ERROR("106", "Bluetooth disabled", "Bluetooth is off, please enable it."),
    ADAPTER_LOCALIZATION_NOT_FOUND_ERROR("107", "Localization disabled", "Localization is off, please enable it"),

    /**
     * Permission errors use codes 108 to 112.
     */
    PERMISSION_BLUETOOTH_DENIED("108","Bluetooth permissions missing", "Some bluetooth permissions are missing."),
    PERMISSION_USB_DENIED("109","Usb otg permission missing.","Use of USB has been denied."),
    PERMISSION_NETWORK_DENIED("110","Network access permission missing","User denied network access."),
    PERMISSION_FILE_STORAGE_DENIED("111","Storage access permission missing","User denied storage access."),
    PERMISSION_USB_SERIAL_DENIED("112","USB or Serial port access permission missing","User refused serial port access."),

    RFID_COMM_ERROR("500", "Communication error", "Communication error, cannot talk to device."),
    RFID_INVALID_PARAM("400", "Invalid or missing parameter", "Some parameter are invalid or missing. In some reader it refers to an invalid command."),
    /**
     * Two constants share "404", so the code alone does not identify the constant.
     */
    RFID_INVALID_CMD("404", "Command not found", "Command is invalid or not found"),
    PLUGIN_UNIMPLEMENTED_METHOD("404", "Plugin method not implemented", "The specified function has not been implemented yet."),



    ;

    public final String code;
    public final String message;
    public final String description;

    RfidError(String code, String message, String description) {
        this.code = code;
        this.message = message;
        this.description = description;

    }

    /**
     * Returns a new array of all twenty constants in declaration order on each call, so changing
     * it does not affect later calls.
     */
    public static RfidError[] allErrors() {
        return new RfidError[]{APP_ASYNC_LISTENER_ERROR,APP_SYNC_ERROR, NULL_ERROR, DEVICE_SURVEY_ERROR, DEVICE_SURVEY_RUNNING, DEVICE_NOT_FOUND, DEVICE_DISCONNECTED, DEVICE_CONNECTION_ERROR, DEVICE_DISCONNECTION_ERROR, ADAPTER_BLUETOOTH_NOT_FOUND_ERROR, ADAPTER_LOCALIZATION_NOT_FOUND_ERROR, PERMISSION_BLUETOOTH_DENIED, PERMISSION_USB_DENIED, PERMISSION_NETWORK_DENIED, PERMISSION_FILE_STORAGE_DENIED, PERMISSION_USB_SERIAL_DENIED, RFID_COMM_ERROR, RFID_INVALID_PARAM, RFID_INVALID_CMD, PLUGIN_UNIMPLEMENTED_METHOD};
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Joins code and message with a space, so RFID_COMM_ERROR prints "500 Communication error";
     * name() is unchanged.
     */
    @Override
    public String toString() {
        return code.concat(" ").concat(message);
    }
}
