/*
 * Two-valued outcome shared by downloads, permissions and other callbacks.
 */
package valmeMex.valmeMex.generic;

public enum Status {
    Success,
    Failure
}
