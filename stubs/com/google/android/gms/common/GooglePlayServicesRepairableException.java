package com.google.android.gms.common;

/**
 * Stands in for Google Play services' exception: Play services need an update or to be enabled.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
