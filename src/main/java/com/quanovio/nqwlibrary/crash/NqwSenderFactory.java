/*
 * Supplies ACRA with its crash-report sender: create ignores the context and configuration and
 * returns a new NqwReportSender on every call, while enabled keeps the interface's default answer.
 */
package com.quanovio.nqwlibrary.crash;

import org.acra.config.CoreConfiguration;

import crashreport.NqwReportSender;

import org.acra.sender.ReportSender;

import android.content.Context;

import androidx.annotation.NonNull;

import org.acra.sender.ReportSenderFactory;

public class NqwSenderFactory
        implements ReportSenderFactory {

    @NonNull
    @Override
    public ReportSender create(
            @NonNull Context context,
            @NonNull CoreConfiguration config
    ) {

        return new NqwReportSender();
    }

    @Override
    public boolean enabled(@NonNull CoreConfiguration config) {


        // Defers to ReportSenderFactory's default instead of adding a condition of its own.
        return ReportSenderFactory.super.enabled(
                config
        );
    }
}
