/*
 * Lets a held-back navigation be allowed or blocked once JavaScript answers.
 */
package com.dordano.tencentwebview;

public interface ShouldStartLoadCallback {
    void onShouldStartLoad(boolean shouldStartLoad);
}
