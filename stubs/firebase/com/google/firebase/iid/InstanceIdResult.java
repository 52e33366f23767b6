// Stand-in for Firebase Instance ID (not served): the token of this installation.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
