package com.lorsatia.tbird.core.engine.platform.timer;

import android.os.Handler;

/** A timer's action: sends its message to its handler. */
public final class HandlerTask implements Runnable {
    private final Handler handler;
    private final int messageId;

    public HandlerTask(Handler handler, int messageId) {
        this.handler = handler;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        handler.sendMessage(handler.obtainMessage(messageId));
    }
}
