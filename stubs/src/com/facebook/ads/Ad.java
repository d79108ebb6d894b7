// Stand-in for the Facebook Audience Network SDK (ad service): no ad network is reachable here.
package com.facebook.ads;

/**
 * Declares no methods here, unlike the SDK's Ad, which has loadAd and destroy.
 */
public interface Ad {
}
