/*
 * Builds a UserAccount from the top-level fields of a successful reply, and the account stays null
 * for any other status. toString writes the status, the error fields and the account fields into a
 * JSON string under the reply's key names. When no account exists, it writes the error-only form.
 */
package app.api.response;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.model.UserAccount;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EAccountState;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EGender;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;
import app.media.util.AppUtils;

public class SubscriberResponse extends BaseResponse {
	
	private UserAccount userAccount;

	public SubscriberResponse(JSONObject jResponse) throws JSONException {
		super(jResponse);
		
		if (getStatus() == 0) {
			
			userAccount = new UserAccount();
			
			// When AppUtils.isEmptyOrNull reports the id as blank, no parse is attempted. A
			// non-numeric id is printed and skipped, so the rest of the account still loads.
			String subscriberId = jResponse.getString("subscriberId");
			if (!AppUtils.isEmptyOrNull(subscriberId))
			try {
				getUserAccount().setSubscriberId(Long.parseLong(subscriberId));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			String name = jResponse.getString("name");
			// Only the first character is upper-cased, and the rest is kept as sent: "abc" becomes
			// "Abc". The name must be non-empty, since substring(0,1) on "" throws
			// StringIndexOutOfBoundsException.
			name = name.substring(0,1).toUpperCase() + name.substring(1);
			getUserAccount().setName(name);

			String lastname = jResponse.getString("lastname");
			lastname = lastname.substring(0,1).toUpperCase() + lastname.substring(1);
			getUserAccount().setLastname(lastname);
			
			// valueOf needs the exact constant name, and any other text throws
			// IllegalArgumentException, which the JSONException signature does not declare. The
			// same applies to sex and accountState below.
			getUserAccount().setLanguage(ELanguage.valueOf(jResponse.getString("language")));
			getUserAccount().setPhone(jResponse.getString("phone"));
			getUserAccount().setBirthDate(jResponse.getString("birthDate"));
			getUserAccount().setMail(jResponse.getString("mail"));
			getUserAccount().setGender(EGender.valueOf(jResponse.getString("sex")));
			getUserAccount().setSessionId(jResponse.getString("sessionId"));
			getUserAccount().setAccountState(EAccountState.valueOf(jResponse.getString("accountState")));
			// profile is optional, and when it is absent the account keeps the value it started
			// with.
			if (jResponse.has("profile"))
				getUserAccount().setProfile(jResponse.getString("profile"));
		}
	}

	public UserAccount getUserAccount() {
		return userAccount;
	}
	
	@Override
	public String toString() {

		// Any JSONException from put makes toString return null instead of a string.
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("status", getStatus());
			jObj.put("errCode", getErrCode());
			jObj.put("errDesc", getErrDesc());
			// An error response carries no account.
			if (getUserAccount() == null)
				return jObj.toString();
			jObj.put("subscriberId", getUserAccount().getSubscriberId());
			jObj.put("name", getUserAccount().getName());
			jObj.put("lastname", getUserAccount().getLastname());
			jObj.put("phone", getUserAccount().getPhone());
			jObj.put("birthDate", getUserAccount().getBirthDate());
			jObj.put("mail", getUserAccount().getMail());
			// These toString calls need gender, account state and language to be non-null. The
			// constructor always sets all three for a successful reply.
			jObj.put("sex", getUserAccount().getGender().toString());
			jObj.put("profile", getUserAccount().getProfile());
			jObj.put("sessionId", getUserAccount().getSessionId());
			jObj.put("accountState", getUserAccount().getAccountState().toString());
			jObj.put("language", getUserAccount().getLanguage().toString());
			return jObj.toString();

		} catch (JSONException e) {
			return null;
		}
	}

}
