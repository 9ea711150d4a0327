package com.dortaro.moca.drivers.nao;

import com.polestar.naosdk.managers.NaoServiceManager;

/**
 * The Android service the NAO handles bind to while they run (declared in the manifest). The NAO
 * SDK's service manager does the work; MOCA passes this class to every handle it creates.
 * NaoUtils.isNaoAvailable() looks it up by name, so it exists only when the NAO SDK is present.
 */
public class NaoHelperService extends NaoServiceManager {
}
