// Stand-in for Huawei push: the error a Huawei API call reports.
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
