/*
 * Four activation states; this enum attaches no behaviour or data to them.
 */
package hu.renvilio.bookrcore2.common;

public enum ActivationStatus {
    ACTIVATED_BEFORE,
    ACTIVATED_NOW,
    ACTIVATION_AVAILABLE,
    ACTIVATION_UNAVAILABLE
}
