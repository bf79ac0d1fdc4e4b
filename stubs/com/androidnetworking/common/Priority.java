/*
 * A stand-in for Fast Android Networking's Priority, written for this project.
 * It replaces com.amitshekhar.android:android-networking, which no registry here serves. The stand-in ignores it.
 */
package com.androidnetworking.common;

public enum Priority {
    HIGH
}
