/*
 * Holds per-request data for the current thread in a ThreadLocal map: token, staff, language,
 * servlet request and an auth-required flag. Request handling code stores values through the
 * setters, and code later on the same thread reads them through the static getters. getToken,
 * getStaff and the getters built on getStaff throw unless setAuthRequire(true) ran first on that
 * thread, while the OrNull variants skip that check. Because the map stays with the thread,
 * remove() is what clears it; a reused thread otherwise keeps the previous request's values.
 */
package com.prinono.dentalstation.frame.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public class SecurityContext {

    private final static String TOKEN_KEY = "Token";
    private final static String STAFF_KEY = "Staff";
    private final static String LANGUAGE_KEY = "Accept-Language";
    private final static String REQUEST_KEY = "Request";
    private final static String AUTH_REQUIRE_KEY = "Auth-Require";

    private final static ThreadLocal<Map<String, Object>> CONTEXT = new ThreadLocal<>();

    /**
     * Creates the map lazily on a thread's first access; it is a ConcurrentHashMap, so storing a
     * null token, staff, language or request throws NullPointerException.
     */
    private static Map<String, Object> getLocalMap() {
        Map<String, Object> map = CONTEXT.get();
        if (map == null) {
            map = new ConcurrentHashMap<>();
            CONTEXT.set(map);
        }
        return map;
    }

    /**
     * The cast is unchecked and clazz is never consulted, so a value of the wrong type fails with
     * ClassCastException where the caller uses it.
     */
    private static <T> T get(String key, Class<T> clazz) {
        Object obj = getLocalMap().get(key);
        return obj == null ? null : (T) obj;
    }

    public static void remove() {
        CONTEXT.remove();
    }

    public static void setLanguage(String language) {
        getLocalMap().put(LANGUAGE_KEY, language);
    }

    public static String getLanguage() {
        return get(LANGUAGE_KEY, String.class);
    }

    public static void setToken(String token) {
        getLocalMap().put(TOKEN_KEY, token);
    }

    public static String getToken() {
        checkAuthRequire();
        return get(TOKEN_KEY, String.class);
    }

    public static void setStaff(StaffModel staffModel) {
        getLocalMap().put(STAFF_KEY, staffModel);
    }

    public static StaffModel getStaff() {
        checkAuthRequire();
        return get(STAFF_KEY, StaffModel.class);
    }

    public static StaffModel getStaffOrNull() {
        return get(STAFF_KEY, StaffModel.class);
    }

    /**
     * Unlike getJobNumber and getStaffName, this throws NullPointerException when no staff was
     * stored.
     */
    public static String getStaffId() {
        return getStaff().getId();
    }

    public static String getStaffIdOrNull() {
        StaffModel staff = get(STAFF_KEY, StaffModel.class);
        return staff != null ? staff.getId() : null;
    }

    public static String getJobNumber() {
        StaffModel staff = getStaff();
        return staff != null ? staff.getJobNumber() : null;
    }

    public static String getStaffName() {
        StaffModel staff = getStaff();
        return staff != null ? staff.getStaffName() : null;
    }

    public static void setRequest(HttpServletRequest request) {
        getLocalMap().put(REQUEST_KEY, request);
    }

    public static HttpServletRequest getRequest() {
        return get(REQUEST_KEY, HttpServletRequest.class);
    }

    public static void setAuthRequire(boolean isRequire) {
        getLocalMap().put(AUTH_REQUIRE_KEY, isRequire);
    }

    public static boolean isAuthRequire() {
        // An absent flag and a stored false both give false, which makes the guarded getters
        // throw.
        return Boolean.TRUE.equals(get(AUTH_REQUIRE_KEY, boolean.class));
    }

    public static String getLocalIP() {
        HttpServletRequest request = getRequest();
        if (request == null) return null;
        return request.getLocalAddr();
    }
    public static Integer getLocalPort() {
        HttpServletRequest request = getRequest();
        if (request == null) return null;
        return request.getLocalPort();
    }

    public static String getLocalAddr(){
        return "http://"+getLocalIP() +":"+getLocalPort();
    }


    public static String getRemoteIP() {
        HttpServletRequest request = getRequest();
        if (request == null) return null;
        return request.getRemoteAddr();
    }

    public static boolean isLocalAccess() {
        String remoteIP = getRemoteIP();
        if (remoteIP == null) return false;
        // The IPv4 and IPv6 loopback literals count as local.
        return "127.0.0.1".equals(remoteIP) || "0:0:0:0:0:0:0:1".equals(remoteIP) || "::1".equals(remoteIP);
    }
    /**
     * Also true when no request is stored, since isLocalAccess then returns false.
     */
    public static boolean isRemoteAccess() {
        return ! isLocalAccess();
    }

    private static void checkAuthRequire() {
        if (!isAuthRequire()) {
            throw new RuntimeException("该接口已被NoRequireLogin修饰");
        }
    }

}
