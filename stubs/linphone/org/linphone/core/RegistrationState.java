/* Stand-in for the Linphone SDK's RegistrationState (see Network.java). */
package org.linphone.core;

public enum RegistrationState { None, Progress, Ok, Cleared, Failed }
