/*
 * Holds a static in-memory paid flag, false until setAppPaid changes it.
 */
package com.pelvetor.sharepointconnector;

public class PaidVersionHandler {

    private static boolean IS_PAID = false;

    public static boolean isAppPaid() {
        return IS_PAID;
    }

    public static void setAppPaid(boolean isPaid) {
        IS_PAID = isPaid;
    }
}
