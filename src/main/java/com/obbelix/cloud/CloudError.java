/*
 * Carries an error code and message. It comes either from one of the fixed constants for local and
 * connection failures or from a server error body.
 */
package com.obbelix.cloud;

import com.alibaba.fastjson.JSONObject;

public class CloudError {
    protected int errCode;

    protected String errMsg, info;

    public static final CloudError LOCAL_UNKNOWN = new CloudError(-1, "Local unknow error.");

    public static final CloudError INTERNAL_ERROR = new CloudError(1, "Internal server error. No information available.");
    public static final CloudError CONNECTION_FAILED = new CloudError(100, "The connection to the MeCloud servers failed.");
    public static final CloudError USERNAME_MISSING = new CloudError(200, "Username is missing or empty");
    public static final CloudError PASSWORD_MISSING = new CloudError(201, "Password is missing or empty.");

    public CloudError(int errCode, String errMsg) {
        super();
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     * Reads errCode, errMsg and info from the response object. The constant errors leave info
     * null.
     */
    public CloudError(JSONObject data) {
        this.errCode = data.getInteger("errCode");
        this.errMsg = data.getString("errMsg");
        this.info = data.getString("info");
    }

    public String getErrMsg() {
        return errMsg;
    }
}
