/*
 * Routes SDK log calls through one static logger chosen at init time, and every call ends up in
 * Android logcat. init reads a private preference file and installs one of two loggers.
 * VerboseLogger writes every call unconditionally, while SilentLogger writes only what the SDK
 * settings allow. Both share BaseLogger's gates: plain calls check the local logging switch and
 * the local level, and location-carrying calls check the remote settings. Each gate re-reads its
 * settings from the object factory on every call. init must run before any static method, since
 * the logger field starts out null.
 */
package com.valdano.intent.sdk.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valdano.intent.sdk.api.PhonePe;
import com.valdano.intent.sdk.config.SdkSettings;

public abstract class SdkLogger {
	/**
	 * Set only by init and read by every static method without a null check, so calling any of
	 * them before init throws NullPointerException. A later init call replaces the instance.
	 */
	private static Logger logger;
	/**
	 * Preference key whose stored string init compares to choose the logger.
	 */
	private static String modeKey = "528d20fb-7629-419d-a900-c00fa9df68c3";
	/**
	 * When this matches the stored string, ignoring case, init installs VerboseLogger.
	 */
	private static String debugModeValue = "7e5586c0-3158-4c93-9065-a963788ec154";

	// Picks the logger that always writes to logcat when the stored mode value matches, otherwise the level-filtered one.
	public static void init(Context context) {
		// Private mode keeps the file to this app. The value is read only here, so changing it
		// takes effect only on the next init.
		SharedPreferences preferences = context.getSharedPreferences("041f5b3b-3c24-4c58-91f5-e86e66514541", Context.MODE_PRIVATE);
		if (debugModeValue.equalsIgnoreCase(preferences.getString(modeKey, ""))) {
			logger = new VerboseLogger();
			return;
		}
		logger = new SilentLogger();
	}

	public static void debug(String tag, String message) {
		logger.debug(tag, message);
	}

	/**
	 * The location variants pass the line number and source id along, and BaseLogger gates them on
	 * the remote settings rather than the local ones.
	 */
	public static void debugWithLocation(String tag, String message, int lineNumber, String sourceId) {
		logger.debugWithLocation(tag, message, lineNumber, sourceId);
	}

	/**
	 * The exception is handed to logcat, which prints its stack trace after the message.
	 */
	public static void errorWithException(String tag, String message, Exception exception) {
		logger.errorWithException(tag, message, exception);
	}

	public static void error(String tag, String message) {
		logger.error(tag, message);
	}

	public static void warnWithLocation(String tag, String message, int lineNumber, String sourceId) {
		logger.warnWithLocation(tag, message, lineNumber, sourceId);
	}

	public static void verbose(String tag, String message) {
		logger.verbose(tag, message);
	}

	public static void infoWithLocation(String tag, String message, int lineNumber, String sourceId) {
		logger.infoWithLocation(tag, message, lineNumber, sourceId);
	}

	public static void wtf(String tag, String message) {
		logger.wtf(tag, message);
	}

	public static void errorWithLocation(String tag, String message, int lineNumber, String sourceId) {
		logger.errorWithLocation(tag, message, lineNumber, sourceId);
	}

	public static void warn(String tag, String message) {
		logger.warn(tag, message);
	}

	public static void infoWithLocation2(String tag, String message, int lineNumber, String sourceId) {
		logger.infoWithLocation2(tag, message, lineNumber, sourceId);
	}

	public static void info(String tag, String message) {
		logger.info(tag, message);
	}

	/**
	 * Supplies the level-gated behaviour for every Logger method. It writes nothing unless the SDK
	 * object factory exists and its settings allow the level, and it swallows any failure that
	 * occurs while checking.
	 */
	private static abstract class BaseLogger
			implements SdkLogger.Logger {
		/**
		 * Overwritten on each gate check with the settings object fetched from the factory, so a
		 * settings change applies to the next log call without another init.
		 */
		SdkSettings config;

		/**
		 * Passes only when local logging is switched on (default off) and the stored local level
		 * is at most the given level. With no stored level the threshold is LEVEL_ERROR. A missing
		 * object factory or any exception while reading settings means no output, so a log call
		 * never throws from here.
		 */
		private boolean isEnabledLocal(int level) {
			try {
				if (PhonePe.getObjectFactory() != null) {
					this.config = ((SdkSettings) PhonePe.getObjectFactory().get(SdkSettings.class));
					if ((this.config.preferences.getBoolean(SdkSettings.KEY_LOCAL_LOGGING_ENABLED, false)) && (this.config.preferences.getInt(SdkSettings.KEY_LOCAL_LOG_LEVEL, SdkSettings.LEVEL_ERROR) <= level)) {
						return true;
					}
				}
			} catch (Exception e) {
			}
			return false;
		}

		/**
		 * Same shape as isEnabledLocal, but the switch comes from isRemoteLoggingEnabled and the
		 * threshold from the remote level key. The threshold again defaults to LEVEL_ERROR, and a
		 * missing factory or any exception yields false.
		 */
		private boolean isEnabledRemote(int level) {
			try {
				if (PhonePe.getObjectFactory() != null) {
					this.config = ((SdkSettings) PhonePe.getObjectFactory().get(SdkSettings.class));
					if ((this.config.isRemoteLoggingEnabled()) && (this.config.preferences.getInt(SdkSettings.KEY_REMOTE_LOG_LEVEL, SdkSettings.LEVEL_ERROR) <= level)) {
						return true;
					}
				}
			} catch (Exception e) {
			}
			return false;
		}

		@Override
		public void verbose(String tag, String message) {
			// Verbose has no level of its own and shares the debug threshold.
			if (isEnabledLocal(SdkSettings.LEVEL_DEBUG)) {
				Log.v(tag, message);
			}
		}

		@Override
		public void debugWithLocation(String tag, String message, int lineNumber, String sourceId) {
			if (isEnabledRemote(SdkSettings.LEVEL_DEBUG)) {
				Log.d(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
			}
		}

		@Override
		public void errorWithException(String tag, String message, Exception exception) {
			if (isEnabledLocal(SdkSettings.LEVEL_ERROR)) {
				Log.e(tag, message, exception);
			}
		}

		@Override
		public void debug(String tag, String message) {
			if (isEnabledLocal(SdkSettings.LEVEL_DEBUG)) {
				Log.d(tag, message);
			}
		}

		@Override
		public void warnWithLocation(String tag, String message, int lineNumber, String sourceId) {
			if (isEnabledRemote(SdkSettings.LEVEL_WARN)) {
				Log.w(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
			}
		}

		@Override
		public void info(String tag, String message) {
			if (isEnabledLocal(SdkSettings.LEVEL_INFO)) {
				Log.i(tag, message);
			}
		}

		@Override
		public void infoWithLocation(String tag, String message, int lineNumber, String sourceId) {
			if (isEnabledRemote(SdkSettings.LEVEL_INFO)) {
				Log.i(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
			}
		}

		@Override
		public void warn(String tag, String message) {
			if (isEnabledLocal(SdkSettings.LEVEL_WARN)) {
				Log.w(tag, message);
			}
		}

		@Override
		public void errorWithLocation(String tag, String message, int lineNumber, String sourceId) {
			if (isEnabledRemote(SdkSettings.LEVEL_ERROR)) {
				Log.e(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
			}
		}

		@Override
		public void error(String tag, String message) {
			if (isEnabledLocal(SdkSettings.LEVEL_ERROR)) {
				Log.e(tag, message);
			}
		}

		@Override
		public void infoWithLocation2(String tag, String message, int lineNumber, String sourceId) {
			// Same gate, level and format as infoWithLocation.
			if (isEnabledRemote(SdkSettings.LEVEL_INFO)) {
				Log.i(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
			}
		}

		@Override
		public void wtf(String tag, String message) {
			// wtf shares the error threshold.
			if (isEnabledLocal(SdkSettings.LEVEL_ERROR)) {
				Log.wtf(tag, message);
			}
		}
	}

	/**
	 * Adds nothing to BaseLogger, so its output depends only on the SDK settings checks.
	 */
	private static final class SilentLogger
			extends SdkLogger.BaseLogger {
		private SilentLogger() {
			super();
		}
	}

	// Logs every message unconditionally, on top of whatever the base logger writes.
	private static final class VerboseLogger
			extends SdkLogger.BaseLogger {
		private VerboseLogger() {
			super();
		}

		@Override
		public final void verbose(String tag, String message) {
			// super runs first, so when the base gate also passes, the same message reaches logcat
			// twice. This pattern is repeated in every override below.
			super.verbose(tag, message);
			Log.v(tag, message);
		}

		@Override
		public final void debugWithLocation(String tag, String message, int lineNumber, String sourceId) {
			super.debugWithLocation(tag, message, lineNumber, sourceId);
			Log.d(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
		}

		@Override
		public final void errorWithException(String tag, String message, Exception exception) {
			super.errorWithException(tag, message, exception);
			Log.e(tag, message, exception);
		}

		@Override
		public final void debug(String tag, String message) {
			super.debug(tag, message);
			Log.d(tag, message);
		}

		@Override
		public final void warnWithLocation(String tag, String message, int lineNumber, String sourceId) {
			super.warnWithLocation(tag, message, lineNumber, sourceId);
			Log.w(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
		}

		@Override
		public final void info(String tag, String message) {
			super.info(tag, message);
			Log.i(tag, message);
		}

		@Override
		public final void infoWithLocation(String tag, String message, int lineNumber, String sourceId) {
			super.infoWithLocation(tag, message, lineNumber, sourceId);
			Log.i(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
		}

		@Override
		public final void warn(String tag, String message) {
			super.warn(tag, message);
			Log.w(tag, message);
		}

		@Override
		public final void errorWithLocation(String tag, String message, int lineNumber, String sourceId) {
			super.errorWithLocation(tag, message, lineNumber, sourceId);
			Log.e(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
		}

		@Override
		public final void error(String tag, String message) {
			super.error(tag, message);
			Log.e(tag, message);
		}

		@Override
		public final void infoWithLocation2(String tag, String message, int lineNumber, String sourceId) {
			super.infoWithLocation2(tag, message, lineNumber, sourceId);
			Log.i(tag, "Message: " + message + "\nLine Number: " + lineNumber + "\nSourceId: " + sourceId);
		}

		@Override
		public final void wtf(String tag, String message) {
			super.wtf(tag, message);
			Log.wtf(tag, message);
		}
	}

	/**
	 * Contract that both concrete loggers implement. The static methods forward each call to the
	 * single instance installed by init.
	 */
	private static abstract interface Logger {
		public abstract void verbose(String tag, String message);

		public abstract void debugWithLocation(String tag, String message, int lineNumber, String sourceId);

		public abstract void errorWithException(String tag, String message, Exception exception);

		public abstract void debug(String tag, String message);

		public abstract void warnWithLocation(String tag, String message, int lineNumber, String sourceId);

		public abstract void info(String tag, String message);

		public abstract void infoWithLocation(String tag, String message, int lineNumber, String sourceId);

		public abstract void warn(String tag, String message);

		public abstract void errorWithLocation(String tag, String message, int lineNumber, String sourceId);

		public abstract void error(String tag, String message);

		public abstract void infoWithLocation2(String tag, String message, int lineNumber, String sourceId);

		public abstract void wtf(String tag, String message);
	}
}
