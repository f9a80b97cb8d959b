/*
 * Callback for one request code's activity result, with the request code already matched.
 */
package valmeMex.valmeMex.generic;

import android.content.Intent;

public interface ActivityResultHandler {
    void onActivityResult(int resultCode, Intent data);
}
