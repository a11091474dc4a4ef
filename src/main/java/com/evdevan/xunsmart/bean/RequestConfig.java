package com.evdevan.xunsmart.bean;

public class RequestConfig {
    public String id;
    public String imgUrl;
    public String expirationTime;
    public int showTime;
    public int showNum;
    public String targetUrl;
    public int type;
    public int isShow;
    public int count;

    /**
     * Defaults: 5000 ms show time and one showing. type starts at -1, while isShow and count
     * start at 0.
     */
    public RequestConfig() {
        type=-1;
        showTime = 5000;
        showNum = 1;
        isShow = 0;
        count = 0;
    }
}
