/*
 * Posts a prepared form string of rating fields to the rating endpoint on whichever thread runs
 * it. It logs when the request returns no response and makes no retry.
 */
package com.selbevio.android.screen.appRating;

import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.utils.Utils;

class RatingUploadTask implements Runnable {
    final String postData;
    RatingUploadTask(String postData) {
        this.postData = postData;
    }
    @Override
    public void run() {
        String response = Utils.httpRequest("https://" +
                Utils.getHostAddress() + "/rating_android.php", postData);
        if (response==null) {
            GoBackend.Log("RatingAppFragment", "could not upload rating");
        }
    }
}
