/* Stand-in for the Linphone SDK's AccountParams (see Network.java). */
package org.linphone.core;

public class AccountParams implements Cloneable {
    private Address identityAddress;
    private Address serverAddress;
    private Address mwiServerAddress;
    private Address[] routes = new Address[0];
    private boolean registerEnabled;
    private boolean publishEnabled;
    private boolean pushNotificationAllowed;
    private boolean remotePushNotificationAllowed;
    private boolean unregisterAtStopEnabled = true;
    private int expires = 3600;
    private String contactUriParameters;

    public Address getIdentityAddress() { return identityAddress; }
    public void setIdentityAddress(Address value) { identityAddress = value; }
    public Address getServerAddress() { return serverAddress; }
    public void setServerAddress(Address value) { serverAddress = value; }
    public Address getMwiServerAddress() { return mwiServerAddress; }
    public void setMwiServerAddress(Address value) { mwiServerAddress = value; }
    /**
     * The routes are stored, but nothing here reads them, so they change no registration or call
     * path, unlike the SDK, which sends through the given routes.
     */
    public int setRoutesAddresses(Address[] value) { routes = value.clone(); return 0; }
    public boolean isRegisterEnabled() { return registerEnabled; }
    public void setRegisterEnabled(boolean value) { registerEnabled = value; }
    public boolean isPublishEnabled() { return publishEnabled; }
    public void setPublishEnabled(boolean value) { publishEnabled = value; }
    public boolean isPushNotificationAllowed() { return pushNotificationAllowed; }
    public void setPushNotificationAllowed(boolean value) { pushNotificationAllowed = value; }
    public boolean isRemotePushNotificationAllowed() { return remotePushNotificationAllowed; }
    public void setRemotePushNotificationAllowed(boolean value) { remotePushNotificationAllowed = value; }
    public void setUnregisterAtStopEnabled(boolean value) { unregisterAtStopEnabled = value; }
    public int getExpires() { return expires; }
    public void setExpires(int value) { expires = value; }
    public String getContactUriParameters() { return contactUriParameters; }
    public void setContactUriParameters(String value) { contactUriParameters = value; }

    @Override
    public AccountParams clone() {
        try {
            return (AccountParams) super.clone();
        } catch (CloneNotSupportedException error) {
            throw new AssertionError(error);
        }
    }
}
