// Stand-in for the VK SDK's VKAuthException (com.vk:androidsdk, an AAR): a failed or cancelled
// login, with its error code.
package com.vk.api.sdk.exceptions;

public class VKAuthException extends Exception {

    /**
     * The user closed the login screen.
     */
    public static final int CANCELED = 0;

    private final int authError;

    public VKAuthException(int authError) {
        super("VK auth error " + authError);
        this.authError = authError;
    }

    public int getAuthError() {
        return authError;
    }
}
