package fit.cure.android.notification;

import fit.cure.android.musiccontrol.MusicControl;

/**
 * The package that MainApplication registers; as with MusicControl, nothing names a module or
 * view of it, so it registers none.
 */
public class CurefitNotificationPackage extends MusicControl {
}
