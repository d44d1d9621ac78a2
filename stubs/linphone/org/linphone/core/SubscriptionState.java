/* Stand-in for the Linphone SDK's SubscriptionState (see Network.java). */
package org.linphone.core;

public enum SubscriptionState { None, Active, Terminated, Error }
