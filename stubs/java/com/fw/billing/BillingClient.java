// Stand-in for the payment service: no payment is taken here, and pay() answers unpaid.
package com.fw.billing;

public class BillingClient {

    private static boolean paid;

    /** For tests only: makes pay() answer paid (true) or unpaid (false). */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    /** Recharges the given device. Answers false (unpaid) unless a test has said otherwise. */
    public boolean pay(int deviceId) {
        return paid;
    }
}
