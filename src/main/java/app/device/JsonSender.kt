package app.device

object JsonSender {
    /**
     * Formats the first count args into format and sends the JSON to the unit.
     */
    fun send(args: Array<Any>, count: Int, format: String, how: String, usb: FirmwareAccessoryService) {
        usb.sendJson(String.format(format, *args.copyOf(count)))
    }
}
