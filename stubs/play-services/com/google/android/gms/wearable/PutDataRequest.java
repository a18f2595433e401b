/*
 * Stand-in for Google Play services' Wearable PutDataRequest: only the type of DrawWatchFace's
 * requestToSend field.
 */
package com.google.android.gms.wearable;

/**
 * Empty here; Play services' class has create and setData.
 */
public class PutDataRequest {
}
