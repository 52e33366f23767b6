/*
 * Reads the status and error fields that every server reply shares. Each subclass calls this
 * constructor first and then checks getStatus() == 0 before reading its own payload. A status of
 * "0" means success and clears the error fields.
 */
package app.api.response;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse {

	public int status;
	public int errCode;
	public String errDesc;

	public BaseResponse(JSONObject jResponse) throws JSONException {
		if ("0".equals(jResponse.getString("status"))) {
			setStatus(0);
			setErrCode(0);
			setErrDesc("");
		} else {
			// A non-numeric status string throws NumberFormatException here, not JSONException.
			setStatus(Integer.valueOf(jResponse.getString("status")));

			// Three error layouts are tried in order: errCode/errDesc, then errno/errdesc, then
			// message with the status reused as the code. When none is present, the code falls
			// back to 0 and the description to "".
			if (jResponse.has("errCode")) {
				setErrCode(jResponse.getInt("errCode"));
				setErrDesc(jResponse.getString("errDesc"));
			} else if (jResponse.has("errno")) {
				setErrCode(jResponse.getInt("errno"));
				setErrDesc(jResponse.getString("errdesc"));
			} else if (jResponse.has("message")) {
				setErrCode(jResponse.getInt("status"));
				setErrDesc(jResponse.getString("message"));
			} else {
				setErrCode(0);
				setErrDesc("");
			}
		}
	}

    public int getErrCode() {
        return errCode;
    }

    public String getErrDesc() {
        return errDesc;
    }

    public int getStatus() {
        return status;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public void setErrDesc(String errDesc) {
        this.errDesc = errDesc;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
