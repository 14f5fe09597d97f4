// Stand-in for the call engine's video renderer factory (com.cybenex.api.Renderer): plain
// SurfaceViews that show no video. The remote one is made on the application context, since
// CreateRenderer takes none.
package com.cybenex.api;

import android.content.Context;
import android.view.SurfaceView;

public final class Renderer {

	private Renderer() {
	}

	public static SurfaceView CreateRenderer() {
		return new SurfaceView(currentApplication());
	}

	public static SurfaceView CreateLocalRenderer(Context context) {
		return new SurfaceView(context);
	}

	private static Context currentApplication() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("No application to create the renderer in", e);
		}
	}
}
