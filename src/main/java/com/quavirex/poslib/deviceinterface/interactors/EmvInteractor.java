/*
 * Wraps a callback-driven EMV card reader in RxJava streams on one shared instance. getInstance
 * sets the reader. startEmvTransaction hands the reader the shared callback and returns a Single
 * that yields the card when the reader asks for online processing. Reader statuses flow through a
 * separate Flowable. Emitters are captured only at subscription, so callbacks that arrive before
 * anyone subscribes are dropped.
 */
package com.quavirex.poslib.deviceinterface.interactors;

import android.util.Log;

import com.quavirex.poslib.commons.emv.EmvCard;
import com.quavirex.poslib.commons.emv.EmvTransactionType;
import com.quavirex.poslib.deviceinterface.EmvCardReader;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public class EmvInteractor {

    /**
     * There is one instance for the process, so all callers share its reader, emitters and
     * streams.
     */
    private static final EmvInteractor ourInstance = new EmvInteractor();


    private EmvCardReader cardReader;
    /**
     * Each of these two emitters holds only the emitter of the most recent subscription, because
     * each new subscriber replaces the last one.
     */
    private SingleEmitter<EmvCard> emvCardEmitter;
    private FlowableEmitter<EmvCardReader.Status> statusEmitter;

    /**
     * Every subscription overwrites statusEmitter, so only the latest subscriber receives
     * statuses. BUFFER queues statuses for a slow subscriber.
     */
    private Flowable<EmvCardReader.Status> status = Flowable.create(new FlowableOnSubscribe<EmvCardReader.Status>() {
        @Override
        public void subscribe(FlowableEmitter<EmvCardReader.Status> e) throws Exception {
            statusEmitter = e;
        }
    }, BackpressureStrategy.BUFFER);

    /**
     * This replaces the reader on every call. Until it has run, cardReader is null, and
     * startEmvTransaction or processOnlineResponse would fail.
     */
    public static EmvInteractor getInstance(EmvCardReader emvCardInterface) {
        ourInstance.cardReader = emvCardInterface;
        return ourInstance;
    }

    private EmvInteractor() {

    }

    /**
     * A Single delivers one card and then terminates, so a later transaction needs a new
     * subscription.
     */
    private Single<EmvCard> emvCard = Single.create(new SingleOnSubscribe<EmvCard>() {
        @Override
        public void subscribe(SingleEmitter<EmvCard> e) throws Exception {
            emvCardEmitter = e;
        }
    });

    /**
     * The reader is started before the caller can subscribe. The card reaches the caller only if
     * the subscription is in place before onRequestOnlineProcessing fires.
     */
    public Single<EmvCard> startEmvTransaction(long amount, long extraAmount, EmvTransactionType type) {
        cardReader.startEmvTransaction(amount, extraAmount, type, emvCallback);
        return emvCard;
    }

    /**
     * Forwards the host's reply to the reader unchanged and in the same argument order.
     */
    public void processOnlineResponse(String respCode, String issuerAuthData_91, String issuerScripts_71, String issuerScripts_72) {
        cardReader.executeEmvOnlineResponse(
                respCode,
                issuerAuthData_91,
                issuerScripts_71,
                issuerScripts_72);
    }

    public Flowable<EmvCardReader.Status> observeStatus() {
        return status;
    }

    private EmvCardReader.EmvCallback emvCallback = new EmvCardReader.EmvCallback() {
        @Override
        public void onRequestOnlineProcessing(EmvCard emvCard) {
            if (emvCardEmitter != null) {
                emvCardEmitter.onSuccess(emvCard);
            }
        }

        @Override
        public void onNotifyEmvStatus(EmvCardReader.Status status) {
            // Every status is logged, even when no one is subscribed.
            Log.d("Device Callback", status.getState() + ": " + status.getMessage());
            if (statusEmitter != null) {
                statusEmitter.onNext(status);
            }
        }
    };


}
