package billing;

/**
 * Stand-in for the operator's billing service, which the shop asks when the player buys money
 * with key 0. The real service cannot be had here, so this one takes no payment and always
 * answers unpaid.
 */
public final class OperatorBilling {
    private OperatorBilling() {}

    /**
     * Asks the operator to charge the player for the product; true once it is paid.
     */
    public static boolean pay(String product) {
        return false;
    }
}
