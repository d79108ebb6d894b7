// Stand-in for the Facebook Audience Network SDK (ad service): the error every load reports.
package com.facebook.ads;

/**
 * Holds no code or message here, unlike the SDK's AdError with getErrorCode and getErrorMessage.
 */
public class AdError {
}
