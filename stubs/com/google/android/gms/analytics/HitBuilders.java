package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v4 hit builders: build() returns the hit parameters, keyed by
 * their Measurement Protocol names ("&t" hit type, "&ec" category, "&ea" action, "&el" label,
 * "&ev" value).
 */
public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> mParams = new HashMap<String, String>();

		public EventBuilder() {
			mParams.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			mParams.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mParams.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			mParams.put("&el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			mParams.put("&ev", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mParams);
		}
	}

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("&t", "screenview");
			return params;
		}
	}
}
