package com.quavirex.poslib.commons.emv;

/**
 * The payment types an EMV transaction can be started with.
 */
public enum EmvTransactionType {
    PURCHASE,
    CASH,
    REFUND,
    PRE_AUTH,
    CASH_ADVANCE
}
