/* Stand-in for the Linphone SDK's Reason (see Network.java). */
package org.linphone.core;

public enum Reason { None, Declined, Busy, NotFound, Unauthorized }
