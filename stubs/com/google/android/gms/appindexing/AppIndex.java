/*
 * Stand-in for Play services' AppIndex, which no registry here serves: only the API token that
 * MainActivity hands to GoogleApiClient.Builder.addApi. It indexes nothing.
 */
package com.google.android.gms.appindexing;

public final class AppIndex {
	public static final Object API = new Object();

	private AppIndex() {
	}
}
