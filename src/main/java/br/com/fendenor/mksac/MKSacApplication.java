package br.com.fendenor.mksac;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts ACRA, so that ACRA.getErrorReporter() can report the errors the app catches.
 */
@ReportsCrashes
public class MKSacApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
    }
}
