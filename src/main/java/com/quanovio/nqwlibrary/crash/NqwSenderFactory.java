package com.quanovio.nqwlibrary.crash;

import config.ConfigSource;

import crashreport.NqwReportSender;

import sender.ReportSender;

import plugin.SenderUtils;

import android.content.Context;

import androidx.annotation.NonNull;

import org.acra.sender.ReportSenderFactory;

public class NqwSenderFactory
        implements ReportSenderFactory {

    @NonNull
    @Override
    public ReportSender create(
            @NonNull Context context,
            @NonNull ConfigSource config
    ) {

        return new NqwReportSender();
    }

    @Override
    public boolean enabled(@NonNull ConfigSource config) {


        return SenderUtils.isEnabled(
                this,
                config
        );
    }
}
