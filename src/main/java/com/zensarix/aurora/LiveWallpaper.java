package com.zensarix.aurora;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;

/**
 * The wallpaper service that Android binds: it hands MyWallpaperListener to libGDX's backend.
 */
public class LiveWallpaper extends AndroidLiveWallpaperService {
	@Override
	public void onCreateApplication() {
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		// A wallpaper engine gets no touches otherwise, and the touch effect needs them.
		config.getTouchEventsForLiveWallpaper = true;
		initialize(new MyWallpaperListener(), config);
	}
}
