package com.dortaro.moca.utils.reflection;

/**
 * Class constants used on reflection.
 */
public class ReflectionConsts {
    /**
     * NAO Sdk Class
     */
    public static final String NAO_SDK_CLASS = "com.polestar.naosdk.api.external.NAOLocationHandle";

    /**
     * NAO Helper Class for MOCA helper.
     */
    public static final String NAO_HELPER_CLASS = "com.dortaro.moca.drivers.nao.NaoHelperService";

}
