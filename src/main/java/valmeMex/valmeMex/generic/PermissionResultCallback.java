/*
 * Callback for a permission request, with per-permission results and the combined status.
 */
package valmeMex.valmeMex.generic;

public interface PermissionResultCallback {
    void onPermissionResult(int[] result, Status overallResult);
}
