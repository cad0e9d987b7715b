/*
 * Holds one handpiece's settings: name, current limit, gear ratio and speeds per preset. The
 * constructor derives gearing and a name such as "20:1" from the two ratios. parseFromJson
 * overwrites the fields from saved JSON, and copy produces an independent instance.
 * availableHandpieces holds the fixed templates that menu selections copy from.
 */
package app.device

import app.presets.SpeedPresets
import org.json.JSONObject

/**
 * Handpiece with its transmission ratio and settings
 */
class Handpiece (rpmRatio: Float, rpmRatioGear: Float) {
    /**
     * Human-readable name
     */
    var name: String = ""

    /**
     * Maximum current
     */
    var maxCurrent: Float = 0.150f

    /**
     * Gear transmission, 1 - direct
     */
    var gearing: Float

    /**
     * Current speed at selected preset
     */
    var speed: Float = 10000f

    /**
     * Speeds of handpiece per preset
     */
    var speeds: Array<Float> = SpeedPresets.defaultSpeeds()

    /**
     * Restore from JSON
     */
    fun parseFromJson(handpiece: JSONObject) {
        // Missing keys make the org.json getters throw JSONException.
        name = handpiece.getString("name")
        maxCurrent = handpiece.getDouble("maxCurrent").toFloat()
        gearing = handpiece.getDouble("gearing").toFloat()
        speed = handpiece.getDouble("speed").toFloat()
        val speedsArray = handpiece.getJSONArray("speeds")
        // Overwrites entries in place. The JSON array must not be longer than speeds; a shorter
        // one leaves the later presets unchanged.
        for (i in 0..speedsArray.length() - 1) {
            speeds[i] = speedsArray.getDouble(i).toFloat()
        }
    }

    /**
     * Set speed of preset
     * @param id ID of preset
     */
    fun setSpeed(id: Int, value: Float) {
        // id must be a valid index into speeds.
        if (speeds[id] == value) return

        speeds[id] = value
    }

    /**
     * Copy object
     */
    fun copy(): Handpiece {
        // Template
        val result = Handpiece(1.0f, 1.0f)

        // Copy the values
        result.name = name
        result.maxCurrent = maxCurrent
        result.gearing = gearing
        result.speed = speed
        // speeds is cloned so the copy doesn't share its array with this instance; the
        // constructor's values are all overwritten above.
        result.speeds = speeds.clone()

        // Done
        return result
    }

    /**
     * Compute gearing and the handpiece name from the ratio
     */
    init {
        // Initialise gearing
        gearing = rpmRatioGear / rpmRatio

        // Create the name of handpiece
        // Reduce zeroes at end:

        // Initialise the strings for manipulation
        val rpmRatioString = rpmRatio.toString()
        val rpmRatioGearString = rpmRatioGear.toString()
        // Example: 20.0f prints as "20.0". The zero loop stops at the point, and the point is then
        // dropped, leaving "20". Meanwhile 2.5f stays "2.5", so Handpiece(1.0f, 2.5f) is named
        // "1:2.5" with gearing 2.5.
        var rpmRatioEndIndex = rpmRatioString.length - 1
        var rpmRatioGearEndIndex = rpmRatioGearString.length - 1

        // Reduce string length by zeros
        while (rpmRatioEndIndex >= 0 &&
            rpmRatioString[rpmRatioEndIndex] == '0') {
            --rpmRatioEndIndex
        }
        while (rpmRatioGearEndIndex >= 0 &&
            rpmRatioGearString[rpmRatioGearEndIndex] == '0') {
            --rpmRatioGearEndIndex
        }

        // Reduce one more at point, if there is any
        if (rpmRatioString[rpmRatioEndIndex] == '.') {
            --rpmRatioEndIndex
        }
        if (rpmRatioGearString[rpmRatioGearEndIndex] == '.') {
            --rpmRatioGearEndIndex
        }

        // Finish
        name = rpmRatioString.substring(0, rpmRatioEndIndex + 1) +
            ":" +
            rpmRatioGearString.substring(0, rpmRatioGearEndIndex + 1)

        // Reset speeds
        speeds = SpeedPresets.defaultSpeeds()
    }

    companion object {
        /**
         * Menu item ids index this list, so its order matters; HandpieceMenuListener copies
         * entries, so these templates stay unchanged.
         */
        val availableHandpieces = arrayListOf(
            Handpiece(20.0f, 1.0f),
            Handpiece(16.0f, 1.0f),
            Handpiece(10.0f, 1.0f),
            Handpiece(7.0f,  1.0f),
            Handpiece(6.0f,  1.0f),
            Handpiece(4.0f,  1.0f),
            Handpiece(1.0f,  1.0f),
            Handpiece(1.0f,  2.0f),
            Handpiece(1.0f,  2.5f),
            Handpiece(1.0f,  5.0f)
        )
    }
}
