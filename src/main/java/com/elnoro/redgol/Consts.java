/*
 * Site address the web view loads, the suffix it appends to its user agent, and its JavaScript
 * bridge name.
 */
package com.elnoro.redgol;

public class Consts {

    public static final String DOMAIN = "sportnews.example";

    public static final String MAIN_URL = "https://" + DOMAIN;
    public static final String CUSTOM_USER_AGENT = " SPORTNEWS/Android/1.2.0.12003";
    public static final String EXPORT_VARIABLE_NAME = "Android";


}
