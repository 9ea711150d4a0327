/*
 * Turns a text command into one of the Commander actions and runs it against the library context
 * given at creation. executeCommand drops null or empty input. It also catches any Exception
 * thrown by the dispatch or by the command itself and logs it, so the caller never sees the
 * failure.
 */
package com.dortaro.moca.admin;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.logger.MLog;

public class RemoteAdmin {

    private MOCA.LibContext _ctx;

    /**
     * Builds a new RemoteAdmin on every call; nothing is cached between calls, and each one holds
     * only the context it was given.
     */
    public static RemoteAdmin getInstance(MOCA.LibContext ctx) {
        return new RemoteAdmin(ctx);
    }

    private RemoteAdmin(MOCA.LibContext ctx) {
        _ctx = ctx;
    }

    public void executeCommand(String command) {
        if (command == null || command.length() == 0) {
            return;
        }
        try {
            execute(command);
        } catch (Exception e) {
            MLog.e("Remote command '" + command + "' failed. Ignore", e);
        }
    }

    private void execute(String command) {
        // Matching is exact and case-sensitive, so "Sync" or " sync" falls to the default branch
        // and is only logged as unknown. The null check in executeCommand matters here because a
        // switch on a null String throws.
        switch (command) {
            case "reset_events":
                execute(new Commander.ResetDatabase());
                break;
            case "start_proximity":
                execute(new Commander.StartProximity());
                break;
            case "stop_proximity":
                execute(new Commander.StopProximity());
                break;
            case "start_geo":
                execute(new Commander.StartGeoTracking());
                break;
            case "stop_geo":
                execute(new Commander.StopGeoTracking());
                break;
            case "start_tracking":
                execute(new Commander.StartTracking());
                break;
            case "stop_tracking":
                execute(new Commander.StopTracking());
                break;
            case "sync":
                execute(new Commander.Sync());
                break;
            case "upload":
                execute(new Commander.UploadInstance());
                break;
            case "sync_reco":
                execute(new Commander.SyncReco());
                break;
            case "vibrate":
                execute(new Commander.VibrateCommand());
                break;
            default:
                MLog.w("[MocaAdmin] Unknown command " + command);
                break;
        }
    }

    private void execute(Commander.Command cmd) {
        cmd.execute(_ctx);
    }
}
