// Stand-in for the GDT ad SDK's AdError (the ad service is not rebuilt).
package com.qq.e.comm.util;

/**
 * Carries no code or message, unlike GDT's AdError.
 */
public class AdError {
}
