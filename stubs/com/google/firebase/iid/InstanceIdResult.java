// Stand-in for the Firebase instance id: the result of getInstanceId().
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
