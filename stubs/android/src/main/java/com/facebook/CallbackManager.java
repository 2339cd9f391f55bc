// Stand-in for the Facebook SDK's CallbackManager (com.facebook): no login activity returns here, so it handles no result.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** false: the result is not a login's. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
