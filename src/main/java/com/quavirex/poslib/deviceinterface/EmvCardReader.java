package com.quavirex.poslib.deviceinterface;

import com.quavirex.poslib.commons.emv.EmvCard;
import com.quavirex.poslib.commons.emv.EmvTransactionType;

/**
 * The EmvCardReader is an interface that makes transaction request and notifies transaction result
 */
public interface EmvCardReader {
    /**
     * Start the EMV transaction with the specified amount and any other information required to process
     * the transaction by the terminal. EMV will then begin to allow users place cards or remove card
     * and other relevant interactions of the device.
     *
     * @param amount the payment amount
     * @param transactionType the payment type i.e Purchase, Cash, Refund, Pre-auth, Cash-advance
     * @param emvCallback callback that receives emv notification such as on request for online
     *                    processing, or when the emv status changes. see {@link EmvCallback}
     */
    void startEmvTransaction(long amount, long otherAmount, EmvTransactionType transactionType, EmvCallback emvCallback);

    /**
     * The device waits for this method to be called from the POS lib before it continues processing
     * the EMV transaction
     */
    void executeEmvOnlineResponse(String hostResponseCode, String issuerAuthData, String issuerScripts, String postIssuerAuthResponseData);

    /**
     * Represents the Status results of the EMV processing. Consists of a {@link DeviceState} and a
     * friendly message that can be used to display feedback to the user.
     */
    class Status {
        /**
         * The fields are package-private and have no setters, so code outside this package can
         * only read a Status.
         */
        DeviceState state;
        String message;

        public Status(DeviceState state, String message) {
            this.state = state;
            this.message = message;
        }

        public DeviceState getState() {
            return state;
        }

        public String getMessage() {
            return message;
        }


    }
    /**
     * onRequestOnlineProcessing hands the card data up for the host request. The device then waits
     * for executeEmvOnlineResponse. onNotifyEmvStatus can fire several times, once per state
     * change.
     */
    interface EmvCallback{

        void onRequestOnlineProcessing(EmvCard card);

        void onNotifyEmvStatus(Status status);
    }
}
