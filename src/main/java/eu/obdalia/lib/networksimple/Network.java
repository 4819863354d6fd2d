package eu.obdalia.lib.networksimple;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for a singleton that sends NetworkActions as JSON through Volley, tracks pending and failed
 * actions, and signals changes as timestamps in LiveData. Subclasses supply the URL, the device id
 * and the handling of response data.
 */
public abstract class Network {

    public static final String IDENTIFICATION_PARAM = "i";
    public static final String ACTION_PARAM = "a";
    public static final String DATA_PARAM = "d";
    /**
     * Same key as DATA_PARAM, but used only inside the identification object. DATA_PARAM is read
     * from the top level of the response.
     */
    public static final String ID_DEVICE_PARAM = "d";
    public static final String RESPONSE_STATUS_PARAM = "r";

    /**
     * Values of the "r" field in the response. -1 is also the value used when that field is
     * missing or not an int.
     */
    public static final int RESP_NO_RESPONSE_CODE = -1;
    public static final int RESP_OK = 1;
    public static final int RESP_INVALID_SYNTAX = 2;
    public static final int RESP_CLIENT_UPGRADE_NEEDED = 9;
    public static final int RESP_SERVER_ERROR = 6;

    private volatile static Network INSTANCE = null;

    protected Context applicationContext;
    private String session = null;

    protected RequestQueue requestQueue;
    ArrayList<NetworkAction> queue = new ArrayList<>();

    ArrayList<NetworkAction> failed = new ArrayList<>();

    MutableLiveData<Long> queueUpdated = new MutableLiveData<>();
    MutableLiveData<Long> failedUpdated = new MutableLiveData<>();

    MutableLiveData<Boolean> clientUpdateRequired = new MutableLiveData<>();

    /**
     * Get singleton instance.
     * @param context Context object
     * @param type Class to create
     * @param <T> Type
     * @return Instance object
     */
    public static <T extends Network>T getInstance(Context context, Class type) {
        // Only the application context is handed to the subclass, so the singleton does not hold
        // an activity.
        Context applicationContext = context.getApplicationContext();

        if (INSTANCE == null) {
            synchronized (Network.class) {
                if (INSTANCE == null) {
                    try {
                        // The subclass must declare a constructor taking Context. Once created,
                        // later calls return the same instance whatever type or context is passed.
                        Constructor constructor = type.getDeclaredConstructor(Context.class);
                        INSTANCE = (Network) constructor.newInstance(applicationContext);
                    } catch (InstantiationException | InvocationTargetException
                            | NoSuchMethodException | IllegalAccessException e) {
                        e.printStackTrace();
                        throw new RuntimeException(
                                "Can not set up class extending BaseNetwork.", e);
                    }
                }
            }
        }
        return (T) INSTANCE;
    }

    /**
     * Get instance. Only call if we are sure that instance has been created by getInstance(Context).
     * While this is not null check it can be used by decedents to known they type.
     * @param type Class to create
     * @param <T> Type
     */
    public static <T extends Network>T getInstance(Class type) {
        // Returns null if getInstance(Context, Class) has not run yet; type is not used.
        return (T) INSTANCE;
    }

    public Network(Context applicationContext) {
        this.applicationContext = applicationContext.getApplicationContext();
        requestQueue = Volley.newRequestQueue(this.applicationContext);
    }

    public void clearCache() {
        this.requestQueue.getCache().clear();
    }

    protected abstract String getDeviceId();

    public void addAction(NetworkAction action) {
        // contains compares with equals, so an action equal to one already pending is dropped
        // without sending a request.
        if (queue.contains(action)) return;
        queue.add(action);

        String url = getServerUrl(action);

        // Make action request json object
        final JSONObject jo = new JSONObject();
        try {
            // Create identifier
            jo.put(IDENTIFICATION_PARAM, getIdentifier(action));
            // Example body: {"i":{"d":{"i":deviceId,"v":versionCode}},"a":actionJson}.
            jo.put(ACTION_PARAM, action.toJSON());
        } catch (JSONException e) {
            throw new RuntimeException("Error while creating an action request:"+e);
        }

        // Create response listener
        MyJsonObjectRequest jsonObjectRequest = new MyJsonObjectRequest(
                action.getRequestMethod(),
                url, jo,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Always remove action from queue.
                int status = RESP_NO_RESPONSE_CODE;
                // status stays -1 when "r" is missing or not an int, and is then handled like
                // RESP_NO_RESPONSE_CODE.
                try {
                    status = response.getInt(RESPONSE_STATUS_PARAM);
                } catch (JSONException e) {
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    } catch (Exception e2) {
                        // Firebase have not been set up.
                    }
                }
                queue.remove(action);
                switch (status) {
                    case RESP_NO_RESPONSE_CODE: /// fall through
                    case RESP_SERVER_ERROR:
                        // If invalid response, add unless action should silently fail.
                        if (!(action instanceof NetworkActionSilentFail)) {
                            failed.add(action);
                            // setValue is allowed here because Volley delivers listener callbacks
                            // on the main thread by default.
                            failedUpdated.setValue(System.currentTimeMillis());
                        }
                        queueUpdated.setValue(System.currentTimeMillis());
                        break;
                    case RESP_OK:
                        try {
                            if (response.has(DATA_PARAM)) {
                                JSONObject jdata = response.getJSONObject(DATA_PARAM);
                                // Response data is applied before handleActionResponse runs for
                                // the same response.
                                setData(applicationContext, jdata);
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(
                                    "Error parsing data from server:"+
                                            jo.toString()+" -> "+response.toString(), e);
                        }
                        try {
                            if (response.has(ACTION_PARAM)) {
                                JSONObject joa = response.getJSONObject(ACTION_PARAM);
                                handleActionResponse(applicationContext, action.setResult(joa));
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(
                                    "Error parsing action result from server:"+
                                            jo.toString()+" -> "+response.toString(), e);
                        }
                        queueUpdated.setValue(System.currentTimeMillis());
                        break;
                    case RESP_INVALID_SYNTAX:
                        // Invalid syntax and unknown codes throw rather than moving the action to
                        // failed, and the action has already left the queue.
                        throw new RuntimeException(
                                "Error client sent invalid data:"+action.getClass().getName()+
                                        jo.toString()+" -> "+response.toString());
                    case RESP_CLIENT_UPGRADE_NEEDED:
                        // The action is not added to failed; it is only removed from the pending
                        // queue.
                        clientUpdateRequired.setValue(true);
                        queueUpdated.setValue(System.currentTimeMillis());
                        break;
                    default:
                        throw new RuntimeException(
                                "Resp:"+status+" Action:"+action.getText(applicationContext));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.remove(action);
                // If invalid response, add unless action should silently fail.
                if (!(action instanceof NetworkActionSilentFail)) {
                    failed.add(action);
                    failedUpdated.setValue(System.currentTimeMillis());
                }
                queueUpdated.setValue(System.currentTimeMillis());
            }
        });

        // Avoid multiple retries we manage this our self instead.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));

        requestQueue.add(jsonObjectRequest);

        // Inform queue updated.
        Looper mainLooper = applicationContext.getMainLooper();
        // Posted to the main looper because setValue may only be called on the main thread, and
        // addAction does not require the caller to be on it.
        new Handler(mainLooper).post(()-> {
            queueUpdated.setValue(System.currentTimeMillis());
        });
    }

    /**
     * Subclasses can override this to add fields; the default sends only the device info under
     * "d".
     */
    protected JSONObject getIdentifier(NetworkAction action) throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put(ID_DEVICE_PARAM, getDeviceInfo());
        return ret;
    }

    /**
     * Get info about device, e.g. app version
     * @return Device info
     */
    JSONObject getDeviceInfo() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("i", getDeviceId());
        int version = 0;
        try {
            PackageInfo pInfo = applicationContext
                    .getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            // version stays 0 if the package lookup fails. The error goes to Crashlytics when it
            // is set up.
            version = pInfo.versionCode;
        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception e2) {
                // Firebase not set up.
            }
        }
        ret.put("v", version);
        return ret;
    }

    /**
     * Get queue updated live data object.
     * @return Live data containing system time of last queue update.
     */
    public LiveData<Long> getQueueUpdated() {
        return queueUpdated;
    }

    /**
     * Get failed updated live data object.
     * @return Live data containing system time of last failed update.
     */
    public LiveData<Long> getFailedUpdated() {
        return failedUpdated;
    }

    /**
     * Get first in the failed queue
     * @return Failed action, or null if none failed.
     */
    public NetworkAction getFirstFailed() {
        if (failed.isEmpty()) return null;
        return failed.get(0);
    }

    /**
     * Remove and return first in the failed queue.
     * @return Failed action, or null if none failed.
     */
    public NetworkAction removeFirstFailed() {
        if (failed.isEmpty()) return null;
        NetworkAction ret = failed.remove(0);
        // postValue, unlike the setValue calls elsewhere, can be called from any thread.
        failedUpdated.postValue(System.currentTimeMillis());
        return ret;
    }

    /**
     * LiveData<Boolean> with value true if update in client is required.
     * @return Client update required live data
     */
    public LiveData<Boolean> getClientUpdateRequired() {
        return clientUpdateRequired;
    }

    protected abstract String getServerUrl(NetworkAction action);
    public void resetUseSpecificData() {
        this.session = null;
    }

    /**
     * Get pending queue where {@link NetworkAction}s are waiting to be executed.
     * @return pending queue
     */
    public ArrayList<NetworkAction> getQueue() {
        // This is the live list, so changes by the caller affect duplicate checks in addAction and
        // what listeners see.
        return queue;
    }

    /**
     * Get pending queue where {@link NetworkAction}s are waiting to be executed. Using this method
     * should be avoided as it does not protect the queue against external changes.
     * @return pending queue
     */
    public ArrayList<NetworkAction> getPending() {
        return getQueue();
    }

    /**
     * Return the first action found in pending queue.
     * @param cls Class extending {@link NetworkAction}
     * @return First pending action of the class, or null if none found.
     */
    public NetworkAction getFirstPendingAction(Class cls) {
        if (queue == null) return null;
        for (NetworkAction a : queue) {
            if (cls.isInstance(a)) return a;
        }
        return null;
    }

    protected abstract void handleActionResponse(Context applicationContext, NetworkAction action) throws JSONException;
    protected abstract void setData(Context app, JSONObject jsonData) throws JSONException;

    /**
     * Extend {@link JsonObjectRequest} to allow to modify the raw network response.
     */
    private class MyJsonObjectRequest extends JsonObjectRequest {

        @Deprecated
        public MyJsonObjectRequest(String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(url, jsonRequest, listener, errorListener);
        }

        public MyJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            return super.parseNetworkResponse(response);
        }
    }
}
