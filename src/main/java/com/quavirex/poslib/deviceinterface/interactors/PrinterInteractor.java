/*
 * Exposes a printer's callback-based status updates as an RxJava stream on one shared instance.
 * print hands the printables to the printer with the shared callback and returns the state
 * Flowable. The callback pushes each PrinterState into the emitter from the latest subscription
 * and drops states when no one has subscribed. observePrinterStatus instead reads the status once.
 */
package com.quavirex.poslib.deviceinterface.interactors;

import com.quavirex.poslib.deviceinterface.Printer;
import com.quavirex.poslib.deviceinterface.printer.Printable;
import com.quavirex.poslib.deviceinterface.printer.PrinterState;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Emitter;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import java.util.List;

public class PrinterInteractor {

    private static final PrinterInteractor ourInstance = new PrinterInteractor();

    private Emitter<PrinterState> printerStateEmitter;

    private Printer printer;
    /**
     * BUFFER queues states for a slow subscriber. The emitter is never completed here, so the same
     * stream stays open across print jobs.
     */
    private Flowable<PrinterState> state = Flowable.create(new FlowableOnSubscribe<PrinterState>() {
        @Override
        public void subscribe(FlowableEmitter<PrinterState> e) throws Exception {
            printerStateEmitter = e;
        }
    }, BackpressureStrategy.BUFFER);

    public static PrinterInteractor getInstance(Printer printer) {
        ourInstance.printer = printer;
        return ourInstance;
    }

    private PrinterInteractor() {
    }

    /**
     * The printer is started before the caller subscribes, so states reported before the
     * subscription are lost.
     */
    public Flowable<PrinterState> print(List<Printable> printables) {
        printer.print(printables, printerCallback);

        return state;
    }

    public Flowable<PrinterState> observePrinterStatus() {
        // Flowable.just evaluates its argument now, so the status is read when this method is
        // called, not at subscription. The stream emits that one value and completes.
        return Flowable.just(printer.getPrinterStatus());
    }

    private Printer.PrinterCallback printerCallback = new Printer.PrinterCallback() {
        @Override
        public void onNotifyPrinterStatus(PrinterState state) {
            if (printerStateEmitter != null){
                printerStateEmitter.onNext(state);
            }
        }
    };
}
