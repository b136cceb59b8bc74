/*
 * Maps RTK proxy status codes to constants grouped by hundreds, with 2xx good, 3xx idle and 4xx
 * error. The range checks work on the code, not on the constant's name.
 */
package nl.zendefen.mms.core.protocol.enums.rtk_proxy;

/**
 * Enum that represents status codes of the RTK proxy
 */
public enum RTKProxyStatus {
    //normal
    Running_Good(200),
    Running_PoorQuality(201),

    //idle
    Idle_AwaitingInputData(301),
    Idle_AwaitingConnection(302),
    Idle_AwaitingWorkerHandshake(303),

    //connection errors
    Error_BrokenConnection(400),
    Error_ProtocolError(401),

    //configuration errors
    Error_Malconfigured(402),

    //unspecified error
    Error_Unspecified(403);


    public final int value;

    RTKProxyStatus(int value) {
        this.value = value;
    }


    /**
     * Scans all constants in declaration order. An unknown code such as 404 throws
     * IllegalArgumentException instead of returning null.
     */
    public static RTKProxyStatus fromInt(int status) {
        for(RTKProxyStatus t : RTKProxyStatus.values())
            if(t.value == status)
                return t;

        throw new IllegalArgumentException("Illegal RTKProxyStatus value!");
    }

    /**
     * Covers 400 to 499, so all four error constants, 400 to 403, count as errors.
     */
    public boolean isError(){ return value >= 400 && value < 500; }

    public boolean isGood(){ return value >= 200 && value < 300; }

    public boolean isIdle(){ return value >= 300 && value < 400; }
}
