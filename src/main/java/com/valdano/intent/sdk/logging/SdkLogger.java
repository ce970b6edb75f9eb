package com.valdano.intent.sdk.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valdano.intent.sdk.api.PhonePe;
import com.valdano.intent.sdk.config.SdkSettings;

/**
 * Static facade over one shared Logger chosen by init. Any call before init throws
 * NullPointerException because logger is still null.
 */
public abstract class SdkLogger {
	private static Logger logger;
	private static String modeKey = "528d20fb-7629-419d-a900-c00fa9df68c3";
	private static String debugModeValue = "7e5586c0-3158-4c93-9065-a963788ec154";

	// Picks the logger that always writes to logcat when the stored mode value matches, otherwise the level-filtered one.
	public static void init(Context paramContext) {
		// Mode 0 opens a private preferences file. A missing mode entry falls back to the empty
		// default. Only a stored value equal to debugModeValue, ignoring case, selects
		// VerboseLogger.
		SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("041f5b3b-3c24-4c58-91f5-e86e66514541", 0);
		if (debugModeValue.equalsIgnoreCase(localSharedPreferences.getString(modeKey, ""))) {
			logger = new VerboseLogger();
			return;
		}
		// Calling init again replaces the logger, so a changed stored value takes effect on the
		// next init.
		logger = new SilentLogger();
	}

	public static void debug(String paramString1, String paramString2) {
		logger.debug(paramString1, paramString2);
	}

	public static void debugWithLocation(String paramString1, String paramString2, int paramInt, String paramString3) {
		logger.debugWithLocation(paramString1, paramString2, paramInt, paramString3);
	}

	public static void errorWithException(String paramString1, String paramString2, Exception paramException) {
		logger.errorWithException(paramString1, paramString2, paramException);
	}

	public static void error(String paramString1, String paramString2) {
		logger.error(paramString1, paramString2);
	}

	public static void warnWithLocation(String paramString1, String paramString2, int paramInt, String paramString3) {
		logger.warnWithLocation(paramString1, paramString2, paramInt, paramString3);
	}

	public static void verbose(String paramString1, String paramString2) {
		logger.verbose(paramString1, paramString2);
	}

	public static void infoWithLocation(String paramString1, String paramString2, int paramInt, String paramString3) {
		logger.infoWithLocation(paramString1, paramString2, paramInt, paramString3);
	}

	public static void wtf(String paramString1, String paramString2) {
		logger.wtf(paramString1, paramString2);
	}

	public static void errorWithLocation(String paramString1, String paramString2, int paramInt, String paramString3) {
		logger.errorWithLocation(paramString1, paramString2, paramInt, paramString3);
	}

	public static void warn(String paramString1, String paramString2) {
		logger.warn(paramString1, paramString2);
	}

	public static void infoWithLocation2(String paramString1, String paramString2, int paramInt, String paramString3) {
		logger.infoWithLocation2(paramString1, paramString2, paramInt, paramString3);
	}

	public static void info(String paramString1, String paramString2) {
		logger.info(paramString1, paramString2);
	}

	/**
	 * Gates each message on SdkSettings read at call time, then passes the tag and message
	 * straight to android.util.Log. Plain methods use the local gate and the WithLocation methods
	 * use the remote gate, but both only write to logcat here.
	 */
	private static abstract class BaseLogger
			implements SdkLogger.Logger {
		/**
		 * Holds the settings object fetched by the latest gate check. It is overwritten on every
		 * check.
		 */
		SdkSettings config;

		/**
		 * Passes only when local logging is switched on (default off) and the stored local level
		 * is at most paramInt1. With no stored level the threshold is LEVEL_ERROR. A missing
		 * object factory or any exception while reading settings means no output, so a log call
		 * never throws from here.
		 */
		private boolean isEnabledLocal(int paramInt1) {
			try {
				if (PhonePe.getObjectFactory() != null) {
					this.config = ((SdkSettings) PhonePe.getObjectFactory().get(SdkSettings.class));
					if ((this.config.preferences.getBoolean(SdkSettings.KEY_LOCAL_LOGGING_ENABLED, false)) && (this.config.preferences.getInt(SdkSettings.KEY_LOCAL_LOG_LEVEL, SdkSettings.LEVEL_ERROR) <= paramInt1)) {
						return true;
					}
				}
			} catch (Exception localException) {
			}
			return false;
		}

		/**
		 * Same rule as the local gate, but on/off comes from isRemoteLoggingEnabled and the
		 * threshold from the remote level key, again defaulting to LEVEL_ERROR.
		 */
		private boolean isEnabledRemote(int paramInt1) {
			try {
				if (PhonePe.getObjectFactory() != null) {
					this.config = ((SdkSettings) PhonePe.getObjectFactory().get(SdkSettings.class));
					if ((this.config.isRemoteLoggingEnabled()) && (this.config.preferences.getInt(SdkSettings.KEY_REMOTE_LOG_LEVEL, SdkSettings.LEVEL_ERROR) <= paramInt1)) {
						return true;
					}
				}
			} catch (Exception localException) {
			}
			return false;
		}

		@Override
		public void verbose(String paramString1, String paramString2) {
			// There is no verbose level, so verbose messages share the debug threshold.
			if (isEnabledLocal(SdkSettings.LEVEL_DEBUG)) {
				Log.v(paramString1, paramString2);
			}
		}

		@Override
		public void debugWithLocation(String paramString1, String paramString2, int paramInt, String paramString3) {
			if (isEnabledRemote(SdkSettings.LEVEL_DEBUG)) {
				Log.d(paramString1, "Message: " + paramString2 + "\nLine Number: " + paramInt + "\nSourceId: " + paramString3);
			}
		}

		@Override
		public void errorWithException(String paramString1, String paramString2, Exception paramException) {
			if (isEnabledLocal(SdkSettings.LEVEL_ERROR)) {
				Log.e(paramString1, paramString2, paramException);
			}
		}

		@Override
		public void debug(String paramString1, String paramString2) {
			if (isEnabledLocal(SdkSettings.LEVEL_DEBUG)) {
				Log.d(paramString1, paramString2);
			}
		}

		@Override
		public void warnWithLocation(String paramString1, String paramString2, int paramInt, String paramString3) {
			if (isEnabledRemote(SdkSettings.LEVEL_WARN)) {
				Log.w(paramString1, "Message: " + paramString2 + "\nLine Number: " + paramInt + "\nSourceId: " + paramString3);
			}
		}

		@Override
		public void info(String paramString1, String paramString2) {
			if (isEnabledLocal(SdkSettings.LEVEL_INFO)) {
				Log.i(paramString1, paramString2);
			}
		}

		@Override
		public void infoWithLocation(String paramString1, String paramString2, int paramInt, String paramString3) {
			if (isEnabledRemote(SdkSettings.LEVEL_INFO)) {
				Log.i(paramString1, "Message: " + paramString2 + "\nLine Number: " + paramInt + "\nSourceId: " + paramString3);
			}
		}

		@Override
		public void warn(String paramString1, String paramString2) {
			if (isEnabledLocal(SdkSettings.LEVEL_WARN)) {
				Log.w(paramString1, paramString2);
			}
		}

		@Override
		public void errorWithLocation(String paramString1, String paramString2, int paramInt, String paramString3) {
			if (isEnabledRemote(SdkSettings.LEVEL_ERROR)) {
				Log.e(paramString1, "Message: " + paramString2 + "\nLine Number: " + paramInt + "\nSourceId: " + paramString3);
			}
		}

		@Override
		public void error(String paramString1, String paramString2) {
			if (isEnabledLocal(SdkSettings.LEVEL_ERROR)) {
				Log.e(paramString1, paramString2);
			}
		}

		@Override
		public void infoWithLocation2(String paramString1, String paramString2, int paramInt, String paramString3) {
			if (isEnabledRemote(SdkSettings.LEVEL_INFO)) {
				// Same gate and output as infoWithLocation.
				Log.i(paramString1, "Message: " + paramString2 + "\nLine Number: " + paramInt + "\nSourceId: " + paramString3);
			}
		}

		@Override
		public void wtf(String paramString1, String paramString2) {
			// wtf is gated at the error threshold, the same as error.
			if (isEnabledLocal(SdkSettings.LEVEL_ERROR)) {
				Log.wtf(paramString1, paramString2);
			}
		}
	}

	/**
	 * Adds nothing to BaseLogger, so its output depends wholly on the stored settings.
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
		public final void verbose(String paramString1, String paramString2) {
			// The base output comes first. When its gate also passes, the same message appears in
			// logcat twice.
			super.verbose(paramString1, paramString2);
			Log.v(paramString1, paramString2);
		}

		@Override
		public final void debugWithLocation(String paramString1, String paramString2, int paramInt, String paramString3) {
			super.debugWithLocation(paramString1, paramString2, paramInt, paramString3);
			Log.d(paramString1, "Message: " + paramString2 + "\nLine Number: " + paramInt + "\nSourceId: " + paramString3);
		}

		@Override
		public final void errorWithException(String paramString1, String paramString2, Exception paramException) {
			super.errorWithException(paramString1, paramString2, paramException);
			Log.e(paramString1, paramString2, paramException);
		}

		@Override
		public final void debug(String paramString1, String paramString2) {
			super.debug(paramString1, paramString2);
			Log.d(paramString1, paramString2);
		}

		@Override
		public final void warnWithLocation(String paramString1, String paramString2, int paramInt, String paramString3) {
			super.warnWithLocation(paramString1, paramString2, paramInt, paramString3);
			Log.w(paramString1, "Message: " + paramString2 + "\nLine Number: " + paramInt + "\nSourceId: " + paramString3);
		}

		@Override
		public final void info(String paramString1, String paramString2) {
			super.info(paramString1, paramString2);
			Log.i(paramString1, paramString2);
		}

		@Override
		public final void infoWithLocation(String paramString1, String paramString2, int paramInt, String paramString3) {
			super.infoWithLocation(paramString1, paramString2, paramInt, paramString3);
			Log.i(paramString1, "Message: " + paramString2 + "\nLine Number: " + paramInt + "\nSourceId: " + paramString3);
		}

		@Override
		public final void warn(String paramString1, String paramString2) {
			super.warn(paramString1, paramString2);
			Log.w(paramString1, paramString2);
		}

		@Override
		public final void errorWithLocation(String paramString1, String paramString2, int paramInt, String paramString3) {
			super.errorWithLocation(paramString1, paramString2, paramInt, paramString3);
			Log.e(paramString1, "Message: " + paramString2 + "\nLine Number: " + paramInt + "\nSourceId: " + paramString3);
		}

		@Override
		public final void error(String paramString1, String paramString2) {
			super.error(paramString1, paramString2);
			Log.e(paramString1, paramString2);
		}

		@Override
		public final void infoWithLocation2(String paramString1, String paramString2, int paramInt, String paramString3) {
			super.infoWithLocation2(paramString1, paramString2, paramInt, paramString3);
			Log.i(paramString1, "Message: " + paramString2 + "\nLine Number: " + paramInt + "\nSourceId: " + paramString3);
		}

		@Override
		public final void wtf(String paramString1, String paramString2) {
			super.wtf(paramString1, paramString2);
			Log.wtf(paramString1, paramString2);
		}
	}

	/**
	 * Both loggers implement this through BaseLogger. Each facade method forwards to the method of
	 * the same name.
	 */
	private static abstract interface Logger {
		public abstract void verbose(String paramString1, String paramString2);

		public abstract void debugWithLocation(String paramString1, String paramString2, int paramInt, String paramString3);

		public abstract void errorWithException(String paramString1, String paramString2, Exception paramException);

		public abstract void debug(String paramString1, String paramString2);

		public abstract void warnWithLocation(String paramString1, String paramString2, int paramInt, String paramString3);

		public abstract void info(String paramString1, String paramString2);

		public abstract void infoWithLocation(String paramString1, String paramString2, int paramInt, String paramString3);

		public abstract void warn(String paramString1, String paramString2);

		public abstract void errorWithLocation(String paramString1, String paramString2, int paramInt, String paramString3);

		public abstract void error(String paramString1, String paramString2);

		public abstract void infoWithLocation2(String paramString1, String paramString2, int paramInt, String paramString3);

		public abstract void wtf(String paramString1, String paramString2);
	}
}
