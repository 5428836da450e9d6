package com.apple.fashion.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;

/**
 * Single thread with its own Looper that runs posted Runnables one at a time, in order.
 */
public class MuPdfWorkerThread extends Thread {
    private Handler _handler = null;
    private boolean _ready = false;
    private Object _readySignal = null;

    public MuPdfWorkerThread(Object readySignal) {
        _readySignal = readySignal;
    }

    public synchronized boolean isReady() {
        return _ready;
    }

    // Send message to worker thread's queue.
    public synchronized void post(Runnable run) {
        // A Runnable posted before the Handler exists is logged and dropped.
        if (_handler == null) {
            // This would be a logic error, since MuPdfLibrary should wait
            // until _handler is set up, before returing.
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
        } else {
            Message msg = _handler.obtainMessage();
            msg.what = 0;
            msg.obj = run;
            _handler.sendMessage(msg);
        }
    }

    @Override
    public void run() {
        setName("MuPdfWorkerThread");
        // The Handler below binds to this thread's Looper. So prepare must come first, and the
        // Handler must be built here rather than in the constructor.
        Looper.prepare();

        // This handler will dispatch all messages to worker thread.
        _handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what == 0 carries a Runnable; any other message is ignored.
                switch (msg.what) {
                    case 0: {
                        Runnable run = (Runnable)msg.obj;
                        run.run();
                    }
                    break;
                }
            }
        };

        // Notify waiting MuPdfLibrary
        _ready = true;
        // Notifies under the signal's lock. The library re-checks isReady in a loop, so a notify
        // sent before it waits is not lost.
        synchronized(_readySignal) {
            _readySignal.notify();
        }

        // Message loop
        Looper.loop();

    }
}
