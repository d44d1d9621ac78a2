/*
 * Stand-in for the Linphone SDK's AndroidPlatformHelper (see ../Network.java). The stand-in has
 * no platform helper driving a core, so it is never ready and push recovery goes to the core.
 */
package org.linphone.core.tools;

import org.linphone.core.Core;

public class AndroidPlatformHelper {
    public static boolean isReady() { return false; }

    public static AndroidPlatformHelper instance() {
        throw new IllegalStateException("No platform helper in the stand-in");
    }

    public Core getCore() { return null; }

    public void processPushNotification(String callId, String payload, boolean isCoreStarting) {}
}
