// Stand-in for Play Billing's Purchase, which no registry here serves. The stand-in client never
// makes one: nothing is ever bought.
package com.android.billingclient.api;

public class Purchase {
    private Purchase() {
    }
}
