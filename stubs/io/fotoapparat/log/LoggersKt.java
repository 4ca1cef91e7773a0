// Stand-in for Fotoapparat's logger functions (Kotlin file LoggersKt): logcat() and loggers(...).
package io.fotoapparat.log;

import android.util.Log;

public final class LoggersKt {
    private LoggersKt() {
    }

    public static Logger logcat() {
        return new Logger() {
            @Override
            public void log(String message) {
                Log.d("Fotoapparat", message);
            }
        };
    }

    public static Logger loggers(final Logger... loggers) {
        return new Logger() {
            @Override
            public void log(String message) {
                for (Logger logger : loggers) {
                    logger.log(message);
                }
            }
        };
    }
}
