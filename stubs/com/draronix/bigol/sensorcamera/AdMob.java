package com.draronix.bigol.sensorcamera;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads, and its calls do
 * nothing, so the screens that hold an ad run without one.
 */
public class AdMob {

	public AdMob(Activity activity, int adViewId, boolean isBanner) {
	}

	public void initInterstitialAds() {
	}

	public void showAdvertisement() {
	}

	public void hideAdvertisement() {
	}

	public void showInterstitial() {
	}
}
