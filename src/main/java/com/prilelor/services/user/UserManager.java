package com.prilelor.services.user;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prilelor.AppInitializer;
import com.prilelor.ConfigKeys;
import com.prilelor.ConfigKeys.ConfigKey;
import com.prilelor.UserProfile;
import com.prilelor.api.callback.ResultCallback;
import com.prilelor.error.ResponseException;
import com.prilelor.error.ServerError;
import com.prilelor.http.ApiResponse;
import com.prilelor.http.HttpCallback;
import com.prilelor.http.HttpClient;
import com.prilelor.session.store.LifecycleHandler;
import com.prilelor.session.store.SessionHolder;
import com.prilelor.crypto.Encryptor;

import java.io.IOException;

public final class UserManager {

    private static final UserManager instance = new UserManager();
    private static User cachedUser = new User();
    private static final Object lock = new Object();

    public static UserManager getInstance() {
        return instance;
    }

    private UserManager() {

    }

    /**
     * Ensures the given user is not null.
     *
     * @throws IllegalArgumentException if the user is null
     */
    private static void requireUser(UserProfile user) {
        if (user == null) {
            throw new IllegalArgumentException("User cannot be null or empty.");
        }
    }

    /**
     * Ensures the user is not null and has a non-empty password.
     *
     * @throws IllegalArgumentException if the password validation fails
     */
    private static void validatePassword(UserProfile user) {
        requireUser(user);
        if (user.getPassword() == null || user.getPassword().equals("")) {
            throw new IllegalArgumentException("User password cannot be null or empty.");
        }
    }

    private boolean isIgnoredErrorCode(String code) {
        return code.equals("3064") ||  code.equals("3091")  ||  code.equals("3090") ||  code.equals("3023");
    }

    /**
     * Resets the UserManager to a new default state.
     */
    private void reset() {
        cachedUser = new User();
        ConfigKeys.getInstance().remove(ConfigKey.USER_TOKEN_KEY);
        SessionHolder.getInstance().getStore().setValue("");
        LifecycleHandler.getInstance().getStore().setValue("");
    }

    /**
     * Login a user on the device with the username and password.
     *
     * @param userEmail       The username.
     * @param userPassword    The password.
     * @param apackagename    App package name.
     * @param apackageversion App version.
     * @param tabletuuid      The tablet's UUID.
     * @param cip             Caller's IP.
     * @return The result code of the server, 8002 if there was no response, 1 if the request failed.
     */
    public int login(String userEmail, String userPassword, String apackagename, String apackageversion, String tabletuuid, String cip) {

        final String url = AppInitializer.primaryServerUrl + "api/nebula/user/loginnew";
        User user = new User();
        userPassword = Encryptor.encrypt(userPassword);
        user.setEmail(userEmail);
        user.setPassword(userPassword);
        String jsonbody = JSON.parseObject(user.toLoginJson(userEmail, userPassword, apackagename, apackageversion, tabletuuid, cip)).toJSONString();

        try {
            String bufferBody = HttpClient.post(url, jsonbody);
            if(bufferBody == null) {
                return 8002;
            }
            ApiResponse reply = new ApiResponse();
            reply.parse(bufferBody);
            final int ret = reply.getCode();
            user = new User();
            if(ret == 0) {
                user = user.fromJson((JSONObject)reply.getData());
                user.setPassword(userPassword);
                updateUser(user);
            }
            return ret;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return 1;
    }

    public void checkLoggedIn(ResultCallback<Boolean> callback) {
        String sessionToken = (String)SessionHolder.getInstance().getStore().getValue();
        if (sessionToken == null || sessionToken.equals("")) {
            callback.onSuccess(getUser() != null, 0);
        } else {
            callback.onSuccess(getUser() != null, 0);
        }
    }

    /**
     * Replaces the cached user's properties with those of the given user.
     *
     * @param user New user profile
     * @throws IllegalArgumentException if the user is null or has an empty id.
     */
    public void updateUser(User user) {
        requireUser(user);
        if (user.getObjectId() != null && user.getObjectId().equals("")) {
            throw new IllegalArgumentException("User not logged in or wrong user id.");
        }

        if (cachedUser != null && !cachedUser.getProperties().isEmpty()) {
            if (java.util.Objects.equals(cachedUser.getEmail(), user.getEmail()) && !java.util.Objects.equals(cachedUser.getUpdated(), user.getUpdated())) {
            }
            cachedUser.clearProperties();
        }

        cachedUser.setProperties(user.getProperties());
        AppInitializer.userPrefs.saveUser(cachedUser);
    }

    /**
     * Registers a user profile with the server.
     *
     * @param user     User profile to register.
     * @param callback Response callback.
     */
    public void register(User user, ResultCallback<User> callback) {

        final String url = AppInitializer.primaryServerUrl + "api/nebula/user/register";

        try {
            validatePassword(user);
            user.setPassword(Encryptor.encrypt(user.getPassword()));
            HttpClient.post(url, JSON.parseObject(user.toRegisterJson()).toJSONString(), new HttpCallback() {
                @Override
                public void onFailure(IOException ex) {
                    ServerError error = new ServerError();
                    error.setMessage(ex.toString());
                    error.setCode("404");
                    if (callback != null) {
                        callback.onError(error);
                    }
                }

                @Override
                public void onSuccess(String responseBody) {
                    ApiResponse reply = new ApiResponse();
                    reply.parse(responseBody);
                    int ret = reply.getCode();
                    User user = new User();
                    if(ret == 0) {
                        user = user.fromJson((JSONObject)reply.getData());
                        if (callback != null) {
                            callback.onSuccess(user);
                        }
                    } else if (callback != null) {
                        callback.onSuccess(user, ret);
                    }
                }
            });
        } catch (ResponseException ex) {
            if (callback != null) {
                callback.onError(new ServerError(ex));
            }
        }
    }

    /**
     * Gets the current user from the UserManager.
     *
     * @return Returns the cached user, or null if no user properties are cached.
     */
    public User getUser() {
        if (cachedUser != null && cachedUser.getProperties().isEmpty()) {
            return null;
        }
        return cachedUser;
    }

    /**
     * Logs out the current user.
     *
     * @throws ResponseException if resetting fails with a code that is not ignored
     */
    public void logout() {
        synchronized (lock) {
            try {
                reset();
            } catch (ResponseException e) {
                if (!isIgnoredErrorCode(e.getCode())) {
                    throw e;
                }
            }
        }
    }

    public String getToken() {
        return (String)LifecycleHandler.getInstance().getStore().getValue();
    }
}
