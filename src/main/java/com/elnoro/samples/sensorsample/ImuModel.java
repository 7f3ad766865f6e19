/*
 * Plain holder that Gson fills by reflection from one notification's JSON. Fields are private with
 * getters only, so callers only read it. Keys missing from the JSON leave arrays null and numbers
 * zero, so callers must check for null.
 */
package com.elnoro.samples.sensorsample;

import com.google.gson.annotations.SerializedName;

/**
 * One IMU9 notification of a sensor, read with Gson:
 * {"Body": {"Timestamp": ms, "ArrayAcc": [{"x", "y", "z"}, ...], "ArrayGyro": [...], "ArrayMagnl": [...]}}.
 * The timestamp belongs to the first sample; the three arrays hold one entry per sample.
 */
public class ImuModel {

    /**
     * Null when the JSON has no "Body" key.
     */
    @SerializedName("Body")
    private Body body;

    public Body getBody() {
        return body;
    }

    public static class Body {
        @SerializedName("Timestamp")
        private long timestamp;

        @SerializedName("ArrayAcc")
        private Array[] arrayAcc;

        @SerializedName("ArrayGyro")
        private Array[] arrayGyro;

        @SerializedName("ArrayMagnl")
        private Array[] arrayMagnl;

        public long getTimestamp() {
            return timestamp;
        }

        public Array[] getArrayAcc() {
            return arrayAcc;
        }

        public Array[] getArrayGyro() {
            return arrayGyro;
        }

        public Array[] getArrayMagnl() {
            return arrayMagnl;
        }
    }

    /**
     * One three-axis sample. The same type serves the accelerometer, gyroscope and magnetometer
     * arrays.
     */
    public static class Array {
        @SerializedName("x")
        private double x;

        @SerializedName("y")
        private double y;

        @SerializedName("z")
        private double z;

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getZ() {
            return z;
        }
    }
}
