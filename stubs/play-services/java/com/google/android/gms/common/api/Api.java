// Stand-in for Google Play services (Api), written for running the app and its tests here: this
// host has no Play services. Only a token passed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public class Api {
}
