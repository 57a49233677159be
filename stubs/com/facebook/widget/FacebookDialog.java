// Stand-in for the Facebook Android SDK 3.x FacebookDialog: a share dialog; present() records it in
// lastShared instead of opening the Facebook app.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class FacebookDialog {
	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
	}

	// The last dialog presented, for a run to read what was shared.
	public static FacebookDialog lastShared;

	private final ShareDialogBuilder _builder;

	private FacebookDialog(ShareDialogBuilder builder) {
		_builder = builder;
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return true;
	}

	public PendingCall present() {
		lastShared = this;
		return new PendingCall();
	}

	public String getName() {
		return _builder._name;
	}

	public static class ShareDialogBuilder {
		private String _name;

		public ShareDialogBuilder(Activity activity) {
		}

		public ShareDialogBuilder setApplicationName(String applicationName) {
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			_name = name;
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(this);
		}
	}
}
