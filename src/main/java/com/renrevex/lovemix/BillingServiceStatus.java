package com.renrevex.lovemix;

/**
 * Current state of the billing service.
 */
public class BillingServiceStatus {
    /**
     * Plain ints, not an enum; the values 0 to 3 are what callers compare against.
     */
    public static int NOT_INITIALIZED = 0;
    public static int AVAILABLE = 1;
    public static int NOT_AVAILABLE = 2;
    public static int PENDING = 3;
}
