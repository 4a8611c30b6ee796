// Stand-in for the carrier billing service: billing is off and a purchase answers unpaid unless a test sets paid.
package com.fs.arpg;

public final class Payment {

    public static boolean enabled;
    public static boolean paid;

    static String getPriceText() {
        return " (2.000 đồng)";
    }

    // Asks the billing service to charge one purchase; true when it was paid.
    static boolean buy() {
        return paid;
    }
}
