/*
 * Checked exception without a message, raised when the provider returns no usable cached fix.
 */
package fit.cure.android.locationSettings;

class LocationNotFoundException extends Exception {
  public LocationNotFoundException() {
    super();
  }
}
