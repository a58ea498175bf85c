// Plain stand-in for Google's consent SDK (an ad service, not served here): no status is ever reported.
package com.google.ads.consent;

public enum ConsentStatus {
}
