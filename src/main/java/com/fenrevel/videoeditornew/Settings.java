package com.fenrevel.videoeditornew;

import android.content.Context;
import android.content.SharedPreferences;

/** Values kept across launches: launch counter, rating flag, purchase flag and video count. */
public class Settings {
	private final SharedPreferences preferences;

	private Settings(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences("settings",
				Context.MODE_PRIVATE);
	}

	public static Settings getSettings(Context context) {
		return new Settings(context);
	}

	public int getCounter() {
		return preferences.getInt("counter", 0);
	}

	public void setCounter(int counter) {
		preferences.edit().putInt("counter", counter).apply();
	}

	public boolean getRatingFlag() {
		return preferences.getBoolean("ratingFlag", false);
	}

	public void setRatingFlag(boolean flag) {
		preferences.edit().putBoolean("ratingFlag", flag).apply();
	}

	/** Nothing in the app sells the upgrade, so this stays false. */
	public boolean getPurchaseFlag() {
		return preferences.getBoolean("purchaseFlag", false);
	}

	public void setVideoCount(int count) {
		preferences.edit().putInt("videoCount", count).apply();
	}
}
