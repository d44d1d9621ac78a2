/* Stand-in for the Linphone SDK's Config: keeps the values it is given (see Network.java). */
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class Config {
    private final Map<String, String> values = new HashMap<>();

    public void setInt(String section, String key, int value) { values.put(section + "." + key, String.valueOf(value)); }
    public void setString(String section, String key, String value) { values.put(section + "." + key, value); }
}
