/*
 * Package-private enum naming five start, finish, failure and sensor-activation states.
 */
package fit.cure.android.abottCgm;

enum VoiceMessageType {
    STARTED,
    FINISHED,
    FAILED,
    SENSOR_ACTIVATED,
    SENSOR_ACTIVATION_FAILED
}
