package com.obvenia.ostrovki.stoimost_avto;

/**
 * The app's variables: the backend's base address, from which every backend URL is built.
 * It points at this machine, where the backend stand-in (stubs/backend) listens; the system property
 * backend.url may point it elsewhere.
 */
public class ToolVars {
    public static final String SITE_URL = System.getProperty("backend.url", "http://127.0.0.1:18745");
}
