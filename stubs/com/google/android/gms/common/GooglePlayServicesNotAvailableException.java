package com.google.android.gms.common;

/**
 * Stands in for Google Play services' exception: Play services are missing on the device.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
