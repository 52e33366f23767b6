/*
 * Holds the key and sign-in values of the location services as plain serializable data, each
 * passed through its getter and setter unchanged.
 */
package app.api.model;

import java.io.Serializable;

/**
 * Keys of the location services, built by HospitalInfoResponse
 */
public class ZaltarenConfig implements Serializable {

    /**
     * Fixed serialization version; changing it breaks reading earlier serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Locationbox service key
     */
    private String lbKey;
    /**
     * Indoor SDK user
     */
    private String zaltarenUser;
    /**
     * Indoor SDK password
     */
    private String zaltarenPass;

    /**
     * Null for any value never set.
     */
    public String getLbKey() {
        return lbKey;
    }

    public void setLbKey(String lbKey) {
        this.lbKey = lbKey;
    }

    public String getZaltarenUser() {
        return zaltarenUser;
    }

    public void setZaltarenUser(String zaltarenUser) {
        this.zaltarenUser = zaltarenUser;
    }

    public String getZaltarenPass() {
        return zaltarenPass;
    }

    public void setZaltarenPass(String zaltarenPass) {
        this.zaltarenPass = zaltarenPass;
    }
}
