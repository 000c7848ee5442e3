/*
 * A _User record that tags itself with device details and can log in by username alone.
 */
package com.obbelix.cloud;

public class CloudUser extends CloudObject {

    public CloudUser() {
        super("_User");
        // Uses the overriding put, so these fields land in data and go out with the login. It
        // needs CloudClient.init for the context.
        setDeviceInfo();
    }

    private void setDeviceInfo() {
        put("package", CloudClient.context.getPackageName());
        put("device", "Android " + android.os.Build.MODEL);
        put("system", android.os.Build.VERSION.RELEASE);
        put("manufacturer", android.os.Build.MANUFACTURER);
    }
    public void loginWithoutPassword(String username, UserCallback callback) {
        put("username", username);
        String api = CloudClient.getUserUrl() + "loginWithoutPwd";
        Callback cb = new LoginCallback(this, callback);
        CloudClient.get(api, data.toJSONString(), cb);
    }
}
