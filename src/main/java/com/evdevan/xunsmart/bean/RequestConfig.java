package com.evdevan.xunsmart.bean;

public class RequestConfig {
    public String url;
    public String method;
    public String body;
    public int timeoutMs;
    public int retryTimes;
    public String tag;
    public int status;
    public int errorCode;
    public int state;

    /**
     * Defaults: 5000 ms timeout and one retry. status starts at -1, while errorCode and state
     * start at 0.
     */
    public RequestConfig() {
        status=-1;
        timeoutMs = 5000;
        retryTimes = 1;
        errorCode = 0;
        state = 0;
    }
}
