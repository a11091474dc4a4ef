package com.evdevan.xunsmart.bean;

public class RequestConfig {
    public String id;
    public String imgUrl;
    public String expirationTime;
    public int showTime;
    public int showNum;
    public String targetUrl;
    public int type;
    public int count;
    public int isShow;

    /**
     * Defaults: 5000 ms show time and a show count of one. type starts at -1, while count and
     * isShow start at 0.
     */
    public RequestConfig() {
        type=-1;
        showTime = 5000;
        showNum = 1;
        count = 0;
        isShow = 0;
    }
}
