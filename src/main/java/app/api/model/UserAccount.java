/*
 * Holds the signed-in subscriber's account as plain serializable data: id, names, language, phone,
 * birth date, mail, gender, session id, account state and profile image name. Getters and setters
 * pass values through unchanged; the one derived value is the upload file name, built from the
 * subscriber id. The session id travels with the account, so whatever serializes this object also
 * writes that id.
 */
package app.api.model;

import java.io.Serializable;

import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EAccountState;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EGender;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;

/**
 * Account of the signed-in subscriber, built by SubscriberResponse
 */
public class UserAccount implements Serializable {

    /**
     * Fixed serialization version; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Subscriber id given by the hospital service
     */
    private Long subscriberId;
    /**
     * First name
     */
    private String name;
    /**
     * Last name
     */
    private String lastname;
    /**
     * Preferred language
     */
    private ELanguage language;
    /**
     * Phone number
     */
    private String phone;
    /**
     * Birth date (dd-MM-yyyy)
     */
    private String birthDate;
    /**
     * E-mail address
     */
    private String mail;
    /**
     * Gender
     */
    private EGender gender;
    /**
     * Session id of the sign-in
     */
    private String sessionId;
    /**
     * State of the account
     */
    private EAccountState accountState;
    /**
     * File name of the profile image, null when there is none
     */
    private String profile;

    /**
     * A boxed Long, so it is null until set, unlike a primitive that would default to 0.
     */
    public Long getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(Long subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public ELanguage getLanguage() {
        return language;
    }

    public void setLanguage(ELanguage language) {
        this.language = language;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Kept as a string in the format noted on the field; nothing here parses or checks it.
     */
    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public EGender getGender() {
        return gender;
    }

    public void setGender(EGender gender) {
        this.gender = gender;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public EAccountState getAccountState() {
        return accountState;
    }

    public void setAccountState(EAccountState accountState) {
        this.accountState = accountState;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    /**
     * @return File name under which the profile image is uploaded
     */
    public String getImageFileName() {
        // Concatenation writes the id in decimal, so subscriber 42 gives "42.jpg"; the result
        // depends only on the id, not on the profile field.
        return subscriberId + ".jpg";
    }
}
