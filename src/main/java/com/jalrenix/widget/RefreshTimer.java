package com.jalrenix.widget;

import android.os.CountDownTimer;

final class RefreshTimer extends CountDownTimer {

    private WidgetService service;

    public RefreshTimer(WidgetService service, long totalTime) {
        // Ticks once per 60,000 ms; e.g. a 5-minute total gives about five ticks before onFinish.
        super(totalTime, 60*1000);
        this.service = service;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        service.updateCountdownCards();
    }

    @Override
    public final void onFinish() {
        // The finished timer is cleared before the final update and countdown check, so a new one
        // can be started.
        WidgetService.clearCountdownTimer(service, null);
        service.updateCountdownCards();
        service.checkCountdownTimer();

    }

}
