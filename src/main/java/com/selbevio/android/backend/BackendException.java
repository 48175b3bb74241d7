package com.selbevio.android.backend;

import com.selbevio.util.NonNullForAll;

import java.util.Arrays;

/**
 * A failure of the backend to bring a tunnel up, with its reason and the values that go with it.
 */
@NonNullForAll
public final class BackendException extends Exception {
    public enum Reason {
        VPN_NOT_AUTHORIZED,
        UNABLE_TO_START_VPN,
        TUN_CREATION_ERROR,
        GO_ACTIVATION_ERROR_CODE
    }

    public BackendException(Reason reason, Object... format) {
        super(reason + (format.length > 0 ? " " + Arrays.toString(format) : ""));
    }
}
