// Stand-in for Google Play services' Api (play-services-base, a Google Maven AAR): the key that
// GoogleApiClient.Builder.addApi takes, typed by its options.
package com.google.android.gms.common.api;

public final class Api<O> {
}
