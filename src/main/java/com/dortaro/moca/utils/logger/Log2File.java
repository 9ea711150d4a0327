/*
 * Sends every logging call to a LogStackTrace delegate and, when the log file could be opened,
 * also appends a line to MOCALog.log in app-private storage. The constructor opens the file in
 * append mode; if that fails, out stays null and only the delegate logs. Each level method calls
 * the delegate first, then builds a line with a Date timestamp and level tag, using String.format
 * when args are given, and hands it to write, which flushes every line. The wtf and st methods
 * write their lines without a timestamp.
 */
package com.dortaro.moca.utils.logger;

import android.content.Context;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.util.Arrays;

class Log2File implements MOCALogger {

    /**
     * Null when the file could not be opened; every logging method checks it, so file output is
     * skipped while the delegate still logs.
     */
    private OutputStreamWriter out;

    private MOCALogger defaultLogger = new LogStackTrace();

    Log2File(Context context){
        try{
            // MODE_APPEND keeps entries from earlier runs instead of truncating the file each time
            // a Log2File is built.
            out = new OutputStreamWriter(context.openFileOutput(
                    "MOCALog.log", Context.MODE_APPEND));

            Log.e("Writer", context.getCacheDir().getAbsolutePath());
        }catch (java.io.FileNotFoundException e){
            e.printStackTrace();
        }
    };



    @Override
    public void i(String message) {
        defaultLogger.i(message);

        if(out != null) {
            String now = new java.util.Date().toString();
            write(now + " MOCA/i : " + message);
        }
    }

    @Override
    public void i(String message, Object... args) {
        defaultLogger.i(message, args);

        if(out != null) {
            String now = new java.util.Date().toString();
            // The delegate has already run at this point; if the pattern doesn't match args,
            // String.format throws here and no file line is written.
            write(now + " MOCA/i : " + String.format(message, args));
        }
    }

    @Override
    public void w(String message, Object... args) {
        defaultLogger.w(message, args);

        if(out != null) {
            String now = new java.util.Date().toString();
            write(now + " MOCA/w : " + String.format(message, args));
        }
    }

    @Override
    public void w(String message) {
        defaultLogger.w(message);

        if(out != null) {
            String now = new java.util.Date().toString();
            write(now + " MOCA/w : " + message);
        }
    }

    @Override
    public void d(String message, Object... args) {
        defaultLogger.d(message, args);

        if(out != null) {
            String now = new java.util.Date().toString();
            write(now + " MOCA/d : " + String.format(message, args));
        }
    }

    @Override
    public void d(String message) {
        defaultLogger.d(message);

        if(out != null) {
            String now = new java.util.Date().toString();
            write(now + " MOCA/d : " + message);
        }
    }

    @Override
    public void v(String message, Object... args) {
        defaultLogger.v(message, args);

        if(out != null) {
            String now = new java.util.Date().toString();
            write(now + " MOCA/v : " + String.format(message, args));
        }
    }

    @Override
    public void v(String message) {
        defaultLogger.v(message);

        if(out != null) {
            String now = new java.util.Date().toString();
            write(now + " MOCA/v : " + message);
        }
    }

    @Override
    public void e(String message, Object... args) {
        defaultLogger.e(message, args);

        if(out != null) {
            String now = new java.util.Date().toString();
            write(now + " MOCA/e : " + String.format(message, args));
        }
    }

    @Override
    public void e(String message) {
        defaultLogger.e(message);

        if(out != null) {
            String now = new java.util.Date().toString();
            write(now + " MOCA/e : " + message);
        }
    }

    @Override
    public void ex(String message, Exception ex) {
        defaultLogger.ex(message, ex);

        if(out != null) {
            String now = new java.util.Date().toString();
            // The exception message follows on its own line; unlike wtf, no stack frames are
            // written to the file.
            write(now + " MOCA/e : " + message, ex);
        }
    }

    @Override
    public void wtf(String message, Throwable t) {
        defaultLogger.wtf(message, t);

        if(out != null) {
            // Tag and message are joined without a space, e.g. wtf("boom") writes MOCA/wtfboom.
            write("MOCA/wtf" + message);
            write(t.getMessage());
            // Arrays.toString puts all frames on one bracketed, comma-separated line.
            write(Arrays.toString(t.getStackTrace()));
        }
    }

    @Override
    public void wtf(String message) {
        defaultLogger.wtf(message);

        if(out != null) {
            write("MOCA/wtf" + message);
        }
    }

    @Override
    public void st() {
        // frame of the code that called the logging facade
        StackTraceElement currStackElement = Thread.currentThread()
                .getStackTrace()[4];
        // Index 4 assumes the call arrives through MLog.st; the result, e.g. com.example.Foo->
        // bar, goes to the file and then to the delegate at error level, not to its st.
        String message = currStackElement.getClassName() + "-> "
                + currStackElement.getMethodName();
        if(out != null) {
            write("MOCA/st" + message);
        }
        defaultLogger.e(message);
    }

    /**
     * IOException is printed and swallowed, so logging never throws to the caller. Each line is
     * flushed, since the writer is never closed.
     */
    private void write(String s){
        try {
            out.write(s + "\n");
            out.flush();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the entry, then the exception message on the next line; a null message is written as
     * the text null.
     */
    private void write(String s, Exception ex) {
        write(s);
        write(ex.getMessage());
    }
}
