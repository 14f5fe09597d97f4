// Stand-in for the Facebook SDK 3.x WebDialog (feed dialog): a plain Dialog that shows the link
// it would post; nothing is posted.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.Session;

public class WebDialog extends Dialog {

	private WebDialog(Context context, String text) {
		super(context);
		setTitle("Facebook");
		TextView view = new TextView(context);
		view.setText(text);
		setContentView(view);
	}

	public static class FeedDialogBuilder {
		private final Context mContext;
		private final Bundle mParameters;

		/**
		 * The session is ignored and only the "link" parameter is shown, as plain text rather than
		 * as the SDK's web feed page.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			mContext = context;
			mParameters = parameters == null ? new Bundle() : parameters;
		}

		public WebDialog build() {
			String link = mParameters.getString("link");
			return new WebDialog(mContext, link == null ? "" : link);
		}
	}
}
