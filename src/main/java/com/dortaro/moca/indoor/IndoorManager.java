package com.dortaro.moca.indoor;

import android.content.Context;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAIndoorClient;
import com.dortaro.moca.drivers.nao.NaoUtils;
import com.dortaro.moca.location.indoortracker.NaoClient;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.utils.logger.MLog;

/**
 * Indoor analytics service of one library context. It drives the indoor location driver (the NAO
 * client): started and stopped by the indoor analytics switch, and the factory of the indoor
 * clients an app creates.
 */
public class IndoorManager {
    private static IndoorManager instance;

    private final MOCA.LibContext libContext;
    private final IndoorLocationDriver driver;
    private boolean running = false;

    /**
     * One manager per library context: a new context gets a new manager.
     */
    public static IndoorManager getOrCreateInstance(MOCA.LibContext libContext) {
        if (instance == null || instance.libContext != libContext) {
            instance = new IndoorManager(libContext);
        }
        return instance;
    }

    private IndoorManager(MOCA.LibContext libContext) {
        this.libContext = libContext;
        this.driver = NaoClient.getOrCreateInstance(libContext);
    }

    public static boolean isIndoorLocationAvailable(Context context) {
        return NaoUtils.isNaoAvailable();
    }

    public void start() {
        driver.start();
        running = driver.isAvailable();
        if (!running) {
            MLog.w("Indoor location is not available");
        }
    }

    public void stop() {
        driver.close();
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The driver first gets the current proximity data, whose places carry the indoor access key.
     * Returns null when the manager is not started or indoor location is not available.
     */
    public MOCAIndoorClient createClient(MOCAIndoorClient.Listener listener) {
        // The NAO proximity driver also starts the driver, so its started state does not tell.
        if (!running) {
            MLog.e("Cannot create an indoor client: indoor analytics is not running");
            return null;
        }
        ProximityManager proximityManager = libContext.getProximityManager();
        if (proximityManager != null) {
            driver.update(proximityManager.getProximityData());
        }
        return driver.createIndoorLocationClient(listener, null);
    }
}
