/*
 * Declares an empty class; the tests pass instances to buleconnect.
 */
package com.example.bluetooth.prt;

public class HidConncetUtil {
}
