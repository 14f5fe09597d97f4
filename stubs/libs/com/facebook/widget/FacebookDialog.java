// Stand-in for the Facebook SDK 3.x FacebookDialog (native share dialog): it needs the Facebook
// app, which the "device" does not have, so canPresentShareDialog is false and present() fails.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;

public class FacebookDialog {

	/** The result callback the app passes (always null) to UiLifecycleHelper.onActivityResult. */
	public interface Callback {
	}

	private FacebookDialog() {
	}

	public static boolean canPresentShareDialog(Context context) {
		return false;
	}

	public void present() {
		throw new IllegalStateException("Unable to present the share dialog: the Facebook app is not installed");
	}

	public static class ShareDialogBuilder {

		public ShareDialogBuilder(Activity activity) {
		}

		/**
		 * The link is dropped, since the dialog built here can never be presented.
		 */
		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}
}
