/*
 * Wraps the bus guide web service and caches each downloaded list in the local database through
 * DatabaseAdapter. Each public method builds a JSON POST body when the endpoint needs one and
 * enqueues the call asynchronously. On a 200 response it reads the body as a JSON array, turns
 * each element into a model object, stores the whole list, and then notifies the listener. Results
 * reach the caller only through OnRequestFinishedListener: onSuccess, or onError with the HTTP
 * code, UNKNOWN_RESPONSE_FORMAT when reading or parsing fails, or NETWORK_ERROR when the call
 * itself fails. One shared instance is handed out by getInstance.
 */
package com.miraren.ygnbusguide.util;

import android.content.Context;
import android.util.Log;

import com.miraren.ygnbusguide.database.DatabaseAdapter;
import com.miraren.ygnbusguide.model.BusLine;
import com.miraren.ygnbusguide.model.BusStop;
import com.miraren.ygnbusguide.model.Route;
import com.miraren.ygnbusguide.model.RouteData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class BusGuideAPIClient {

    private static final String TAG = BusGuideAPI.class.getSimpleName();
    /**
     * Created on the first getInstance call; later calls return it unchanged.
     */
    private static BusGuideAPIClient instance;
    private BusGuideAPI busGuideAPI;
    private DatabaseAdapter dbAdapter;

    /**
     * No converter factory is added, so Retrofit can only exchange raw RequestBody and
     * ResponseBody values, and every response is parsed by hand with org.json.
     */
    private BusGuideAPIClient(Context context) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.busguide.example/busguide/")
                .build();
        busGuideAPI = retrofit.create(BusGuideAPI.class);
        // The adapter keeps the Context from whichever caller first reached getInstance.
        dbAdapter = new DatabaseAdapter(context);
    }

    /**
     * Only the first call's Context is used; the Context argument of every later call is ignored.
     */
    public static BusGuideAPIClient getInstance(Context context) {
        if (instance == null) {
            instance = new BusGuideAPIClient(context);
        }
        return instance;
    }

    /**
     * Takes no parameters, so the request carries no body.
     */
    public void getAllBusLine(final OnRequestFinishedListener listener) {
        Call<ResponseBody> getAllBusLinesCall = busGuideAPI.getAllBusLine();
        getAllBusLinesCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(TAG, "Status Code - " + response.code());
                // Only exactly 200 counts as success; any other status, including other 2xx codes
                // such as 204, is passed to onError unchanged.
                if (response.code() == Status.SUCCESS) {
                    try {
                        // The OkHttp body can be consumed only once, so the text is kept in
                        // resultBody for both the log line and the parser.
                        String resultBody = response.body().string();
                        Log.e(TAG, "Result - " + resultBody);
                        List<BusLine> busLines = new ArrayList<BusLine>();
                        // The response must be a top-level JSON array; an object or plain text
                        // throws JSONException and ends in UNKNOWN_RESPONSE_FORMAT. An empty array
                        // "[]" yields an empty list, which is still stored, and onSuccess is still
                        // called.
                        JSONArray responseObj = new JSONArray(resultBody);
                        for (int i = 0; i < responseObj.length(); i++) {
                            busLines.add(new BusLine(responseObj.getJSONObject(i)));
                        }
                        // Reached only after every element has parsed, so one malformed element
                        // means nothing is stored. The insert runs before onSuccess, so a listener
                        // can read the new rows straight away.
                        dbAdapter.insertBusLines(busLines);
                        if (listener != null) listener.onSuccess();
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, "Can't parse response object.", e);
                        if (listener != null ) listener.onError(Status.UNKNOWN_RESPONSE_FORMAT);
                    }

                } else {
                    if (listener != null ) listener.onError(response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Called when no HTTP response arrived at all, for example when the connection
                // fails, so there is no status code to report.
                Log.e("Lottery Result", "Fail", t);
                if (listener != null ) listener.onError(Status.NETWORK_ERROR);
            }
        });
    }

    /**
     * Sends a body such as {"bus_line_id":5} for busLineId 5.
     */
    public void getRoutesByBusLine(final int busLineId, final OnRequestFinishedListener listener) {
        JSONObject param = new JSONObject();
        try {
            // The key is a non-null literal and the value an int, so this put is not expected to
            // throw.
            param.put("bus_line_id", busLineId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The media type sets the request's Content-Type header to application/json.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), param.toString());
        Call<ResponseBody> getRoutesByBusLineCall = busGuideAPI.getRoutesByBusLine(requestBody);
        getRoutesByBusLineCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(TAG, "Status Code - " + response.code());
                if (response.code() == Status.SUCCESS) {
                    try {
                        String resultBody = response.body().string();
                        Log.e(TAG, "Result - " + resultBody);
                        List<Route> routes = new ArrayList<Route>();
                        JSONArray responseObj = new JSONArray(resultBody);
                        for (int i = 0; i < responseObj.length(); i++) {
                            routes.add(new Route(responseObj.getJSONObject(i)));
                        }
                        // The routes are stored under the busLineId argument captured by the
                        // callback, not under any id read from the response.
                        dbAdapter.insertRoutes(busLineId, routes);
                        if (listener != null) listener.onSuccess();
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, "Can't parse response object.", e);
                        if (listener != null ) listener.onError(Status.UNKNOWN_RESPONSE_FORMAT);
                    }

                } else {
                    if (listener != null ) listener.onError(response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("Lottery Result", "Fail", t);
                if (listener != null ) listener.onError(Status.NETWORK_ERROR);
            }
        });
    }

    /**
     * Same request and response handling as getRoutesByBusLine, but each element becomes a
     * BusStop.
     */
    public void getBusStopsByBusLine(final int busLineId, final OnRequestFinishedListener listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("bus_line_id", busLineId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), param.toString());
        Call<ResponseBody> getBusStopsByBusLineCall = busGuideAPI.getBusStopsByBusLine(requestBody);
        getBusStopsByBusLineCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(TAG, "Status Code - " + response.code());
                if (response.code() == Status.SUCCESS) {
                    try {
                        String resultBody = response.body().string();
                        Log.e(TAG, "Result - " + resultBody);
                        List<BusStop> busStops = new ArrayList<BusStop>();
                        JSONArray responseObj = new JSONArray(resultBody);
                        for (int i = 0; i < responseObj.length(); i++) {
                            busStops.add(new BusStop(responseObj.getJSONObject(i)));
                        }
                        // As with routes, the stops are filed under the requested busLineId.
                        dbAdapter.insertBusStops(busLineId, busStops);
                        if (listener != null) listener.onSuccess();
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, "Can't parse response object.", e);
                        if (listener != null ) listener.onError(Status.UNKNOWN_RESPONSE_FORMAT);
                    }

                } else {
                    if (listener != null ) listener.onError(response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("Lottery Result", "Fail", t);
                if (listener != null ) listener.onError(Status.NETWORK_ERROR);
            }
        });
    }

    /**
     * Same flow again, with each element parsed into a RouteData.
     */
    public void getRouteDataByBusLine(final int busLineId, final OnRequestFinishedListener listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("bus_line_id", busLineId);
        } catch (JSONException ex) {}
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), param.toString());
        Call<ResponseBody> getRouteDataByBusLineCall = busGuideAPI.getRouteDataByBusLine(requestBody);
        getRouteDataByBusLineCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(TAG, "Status Code - " + response.code());
                if (response.code() == Status.SUCCESS) {
                    try {
                        String resultBody = response.body().string();
                        Log.e(TAG, "Result - " + resultBody);
                        List<RouteData> routes = new ArrayList<RouteData>();
                        JSONArray responseObj = new JSONArray(resultBody);
                        for (int i = 0; i < responseObj.length(); i++) {
                            routes.add(new RouteData(responseObj.getJSONObject(i)));
                        }
                        // Runs only after every element has been converted, so a partial list is
                        // never written.
                        dbAdapter.insertRouteData(busLineId, routes);
                        if (listener != null) listener.onSuccess();
                    } catch (IOException | JSONException e) {
                        Log.e(TAG, "Can't parse response object.", e);
                        if (listener != null ) listener.onError(Status.UNKNOWN_RESPONSE_FORMAT);
                    }

                } else {
                    if (listener != null ) listener.onError(response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("Lottery Result", "Fail", t);
                if (listener != null ) listener.onError(Status.NETWORK_ERROR);
            }
        });
    }

    /**
     * Sends one bus stop id together with busLineIds, which is passed as a single string value
     * rather than a JSON array.
     */
    public void insertRelationships(final int busStopId, final String busLineIds, final OnRequestFinishedListener listener) {
        JSONObject param = new JSONObject();
        try {
            param.put("bus_stop_id", busStopId);
            param.put("bus_line_ids", busLineIds);
        } catch (JSONException ex) {}
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), param.toString());
        Call<ResponseBody> insertRelationshipsCall = busGuideAPI.insertRelationships(requestBody);
        insertRelationshipsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.e(TAG, "Status Code - " + response.code());
                // The response body is neither read nor stored; only the status code decides
                // between onSuccess and onError.
                if (response.code() == Status.SUCCESS) {
                    if (listener != null) listener.onSuccess();
                } else {
                    if (listener != null ) listener.onError(response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("Lottery Result", "Fail", t);
                if (listener != null ) listener.onError(Status.NETWORK_ERROR);
            }
        });
    }

    /**
     * Every endpoint is a POST whose path is resolved against the base URL given in the
     * constructor; for example "GetAllBusLine" is appended after ".../busguide/".
     */
    private interface BusGuideAPI {
        @POST("GetAllBusLine")
        Call<ResponseBody> getAllBusLine();

        @POST("GetRoutesByBusLine")
        Call<ResponseBody> getRoutesByBusLine(@Body RequestBody body);

        @POST("GetBusStopsByBusLine")
        Call<ResponseBody> getBusStopsByBusLine(@Body RequestBody body);

        @POST("GetRouteDataByBusLine")
        Call<ResponseBody> getRouteDataByBusLine(@Body RequestBody body);

        @POST("GetAllFeedbackCategory")
        Call<ResponseBody> getAllFeedbackCategory();

        @POST("SubmitFeedback")
        Call<ResponseBody> submitFeedback();

        @POST("InsertRelationship")
        Call<ResponseBody> insertRelationships(@Body RequestBody body);
    }

    /**
     * On Android, Retrofit delivers enqueue callbacks on the main thread by default, so these
     * methods and the database inserts before onSuccess run there.
     */
    public interface OnRequestFinishedListener {
        void onSuccess();
        /**
         * statusCode is either a real HTTP status or one of the local codes in Status.
         */
        void onError(int statusCode);
    }

    /**
     * The local codes 1001 and 1002 lie above the HTTP status range, so they cannot be mistaken
     * for a server response code.
     */
    public static class Status {
        public static int SUCCESS = 200;
        public static int UNKNOWN_RESPONSE_FORMAT = 1001;
        public static int NETWORK_ERROR = 1002;
    }
}
