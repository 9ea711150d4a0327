/*
 * Wraps each remote administration action in a Command object that receives the library context
 * and makes one call through it. The start and stop commands switch event tracking, proximity and
 * geo tracking through the switchboard. The two sync commands ask the reco or proximity manager
 * for an asynchronous fetch, and the rest upload the instance, clear stored events or vibrate the
 * device. None of the implementations keeps state, so creating a fresh instance per call behaves
 * the same as reusing one.
 */
package com.dortaro.moca.admin;

import android.content.Context;
import android.os.Vibrator;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.reco.core.RecoManager;

public class Commander {

    /**
     * Single entry point that every action implements; the context passed in is the only source of
     * the managers, storage and application a command touches.
     */
    public interface Command {
        void execute(MOCA.LibContext ctx);
    }

    public static class StopTracking implements  Command {
        @Override
        public void execute(MOCA.LibContext ctx) {
            ctx.switchboard().eventTracking().safeStop();
        }
    }

    public static class StartTracking implements Command {
        @Override
        public void execute(MOCA.LibContext ctx) {
            ctx.switchboard().eventTracking().safeStart();
        }
    }

    public static class StartProximity implements  Command {
        @Override
        public void execute(MOCA.LibContext ctx) {
            ctx.switchboard().proximity().safeStart();
        }
    }

    public static class StopProximity implements  Command {
        @Override
        public void execute(MOCA.LibContext ctx) {
            ctx.switchboard().proximity().safeStop();
        }
    }

    public static class StopGeoTracking implements  Command {
        @Override
        public void execute(MOCA.LibContext ctx) {
            ctx.switchboard().geoTracking().safeStop();
        }
    }

    public static class StartGeoTracking implements Command {
        @Override
        public void execute(MOCA.LibContext ctx) {
            ctx.switchboard().geoTracking().safeStart();
        }
    }

    public static class SyncReco implements Command {
        @Override
        public void execute(MOCA.LibContext ctx) {
            final RecoManager manager = ctx.getRecoManager();
            // A fetch is requested only while the manager reports running; otherwise the command
            // returns without doing anything, so a sync sent to a stopped component is dropped
            // silently.
            if (!manager.isRunning()) {
                return;
            }
            manager.fetchAsync();
        }
    }

    public static class Sync implements Command {
        @Override
        public void execute(MOCA.LibContext ctx) {
            final ProximityManager manager = ctx.getProximityManager();
            // Same guard as the reco sync, applied to the proximity manager.
            if (!manager.isRunning()) {
                return;
            }
            manager.fetchAsync();
        }
    }

    public static class UploadInstance implements Command {
        @Override
        public void execute(MOCA.LibContext ctx) {
            ctx.getInstance().uploadAsync();
        }
    }

    public static class ResetDatabase implements Command {
        @Override
        public void execute(MOCA.LibContext ctx) {
            ctx.getStorageManager().edit().clearEvents();
        }
    }

    public static class VibrateCommand implements Command {
        @Override
        public void execute(MOCA.LibContext ctx) {
            Vibrator v = (Vibrator) ctx.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrator.vibrate(long) takes milliseconds, so the device vibrates for half a second.
            v.vibrate(500);
        }
    }
}
