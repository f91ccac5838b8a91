/*
 * Sends the app's JSON requests to the server through Retrofit, either at once with a callback or
 * through a persistent retry queue. Each public request method serializes its argument to JSON and
 * wraps it, together with an int path code, in a ServiceRequest. makeServiceRequest maps that code
 * to a RestApiService call and turns the HTTP outcome into a ServiceResponse. Overloads without a
 * callback go through enqueueServiceRequest, which keeps pending requests as one encrypted JSON
 * ServiceQueue in shared preferences. A one-shot timer then runs checkForPendingRequests, which
 * sends the head of that queue, removes it on success and stores it back on failure, and gives up
 * with an error report once its try counter passes the limit.
 */
package io.bradetra.test.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import io.bradetra.test.application.BradeTraApplication;
import io.bradetra.test.R;
import io.bradetra.test.domain.AddPackageRequest;
import io.bradetra.test.domain.CreateEventRequest;
import io.bradetra.test.domain.ErrorRequest;
import io.bradetra.test.domain.GetMonthsRequest;
import io.bradetra.test.domain.IsCoDriverRequest;
import io.bradetra.test.domain.LeaderboardRequest;
import io.bradetra.test.domain.Login;
import io.bradetra.test.domain.LoginRequest;
import io.bradetra.test.domain.MainScreenRequest;
import io.bradetra.test.domain.ReportGoodDrivingRequest;
import io.bradetra.test.domain.ReportPingRequest;
import io.bradetra.test.domain.ScoringRulesRequest;
import io.bradetra.test.domain.ServiceQueue;
import io.bradetra.test.domain.ServiceRequest;
import io.bradetra.test.domain.ServiceResponse;
import io.bradetra.test.domain.ShowInfractionsRequest;
import io.bradetra.test.domain.TrackLogRequest;
import io.bradetra.test.domain.UpdateScoreRequest;
import io.bradetra.test.domain.VehicleRequest;
import io.bradetra.test.utils.SharedPreferenceUtils;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class RestApiManager {

    public final static String S3_CONTENT_URL_PREFIX = "https://content.example/";

    /**
     * Values compared with the status of a ServiceResponse. Only "success" lets the queue drop a
     * request, and "exception" is what this class itself sets when it cannot get or parse a reply.
     */
    public final static String RESPONSE_STATUS_SUCCESS = "success";
    public final static String RESPONSE_STATUS_INVALID = "invalid";
    public final static String RESPONSE_STATUS_EXCEPTION = "exception";

    private static final String TAG = "BradeTraRestApi";

    /**
     * Path codes are stored inside each ServiceRequest, including those saved in the queue, and
     * makeServiceRequest and getMethodName turn them into endpoints. Renumbering them would send
     * requests that are already stored to other endpoints. REPORT_ERROR_PATH is used only for the
     * report built by getErrorServiceRequest.
     */
    private static final int REPORT_ERROR_PATH             = -1;
    private static final int LOGIN_PATH                    = 0;
    private static final int SCORING_RULES_PATH            = 1;
    private static final int VEHICLE_PATH                  = 2;
    private static final int MAIN_SCREEN_PATH              = 3;
    private static final int IS_CO_DRIVER_PATH             = 4;
    private static final int SHOW_INFRACTIONS_PATH         = 5;
    private static final int LEADERBOARD_PATH              = 6;
    private static final int CREATE_EVENT_PATH             = 7;
    private static final int GET_MONTHS_PATH               = 8;
    private static final int TRACK_LOG_PATH                = 9;
    private static final int UPDATE_SCORE_PATH             = 10;
    private static final int ADD_PACKAGES_PATH             = 11;
    private static final int REPORT_GOOD_DRIVING_PATH      = 12;
    private static final int REPORT_PING_PATH              = 13;

    /**
     * Compared with the try counter using <=, so a request whose counter is 3 is still sent, while
     * one at 4 is dropped and reported as an error.
     */
    private static final int MAX_REQUEST_TRIES = 3; //Maximum amount of service request tries, only for queued services
    /**
     * Delay in milliseconds, as passed to Timer.schedule, before the stored queue is checked.
     */
    private static final int TIMER_TASK_DELAY = 5000;

    /**
     * Used for connectivity checks, the package lookup in error reports and the base URL resource,
     * and kept for this manager's lifetime.
     */
    private Context context;
    private RestApiService restApiService;
    /**
     * Holds at most one scheduled check. Null means no check is pending, which is what lets
     * scheduleTimerTask start a new one.
     */
    private Timer timer;

    public RestApiManager(Context context) {
        this.context = context;

        //Add OkHttpClient interceptor to set necessary headers in the request
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Rebuilds every outgoing request with a JSON Content-Type header. The
                        // body gets its own media type separately in makeServiceRequest.
                        Request original = chain.request();
                        // Request customization
                        Request.Builder requestBuilder = original.newBuilder()
                                .addHeader("Content-Type", "application/json");

                        Request request = requestBuilder.build();
                        return chain.proceed(request);
                    }
                }).build();

        //Build Retrofit with OkHttpClient and create restApiService
        Retrofit retrofit = (new Retrofit.Builder())
                .baseUrl(context.getString(R.string.server_base_url))
                .client(httpClient)
                .build();

        // Retrofit generates the implementation from the annotated interface; each endpoint method
        // returns a Call that makeServiceRequest enqueues.
        restApiService = retrofit.create(RestApiService.class);

        // Starts a check at once, so requests already in the stored queue are retried about five
        // seconds after this manager is built, even if nothing new is enqueued.
        scheduleTimerTask();
    }

    //**********************************************************************************************
    // Public Methods
    //**********************************************************************************************
    public void requestLogin(LoginRequest request, RestApiCallback callback) {
        // Methods that take a callback send at once through makeServiceRequest and hand every
        // outcome, errors included, to the callback without queueing anything. Overloads without a
        // callback use the persistent queue instead.
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        makeServiceRequest(new ServiceRequest(LOGIN_PATH, jsonBody), callback);
    }

    public void requestScoringRules(ScoringRulesRequest request, RestApiCallback callback) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        makeServiceRequest(new ServiceRequest(SCORING_RULES_PATH, jsonBody), callback);
    }

    public void requestVehicle(VehicleRequest request, RestApiCallback callback) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        makeServiceRequest(new ServiceRequest(VEHICLE_PATH, jsonBody), callback);
    }

    /**
     * Without a callback the request is queued or sent in the background and retried on failure,
     * and no result ever reaches the caller.
     */
    public void requestVehicle(VehicleRequest request) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        enqueueServiceRequest(new ServiceRequest(VEHICLE_PATH, jsonBody));
    }

    public void requestMainScreen(MainScreenRequest request, RestApiCallback callback) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        makeServiceRequest(new ServiceRequest(MAIN_SCREEN_PATH, jsonBody), callback);
    }

    public void requestIsCoDriver(IsCoDriverRequest request, RestApiCallback callback) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        makeServiceRequest(new ServiceRequest(IS_CO_DRIVER_PATH, jsonBody), callback);
    }

    public void requestIsCoDriver(IsCoDriverRequest request) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        enqueueServiceRequest(new ServiceRequest(IS_CO_DRIVER_PATH, jsonBody));
    }

    public void requestShowInfractions(ShowInfractionsRequest request, RestApiCallback callback) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        makeServiceRequest(new ServiceRequest(SHOW_INFRACTIONS_PATH, jsonBody), callback);
    }

    public void requestLeaderboard(LeaderboardRequest request, RestApiCallback callback) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        makeServiceRequest(new ServiceRequest(LEADERBOARD_PATH, jsonBody), callback);
    }

    /**
     * The queued form of createEvent, retried until it succeeds or runs out of tries; the callback
     * overload below is sent once.
     */
    public void requestCreateEvent(CreateEventRequest request) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        enqueueServiceRequest(new ServiceRequest(CREATE_EVENT_PATH, jsonBody));
    }

    public void requestCreateEvent(CreateEventRequest request, RestApiCallback callback) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        makeServiceRequest(new ServiceRequest(CREATE_EVENT_PATH, jsonBody), callback);
    }

    public void requestGetMonths(GetMonthsRequest request, RestApiCallback callback) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        makeServiceRequest(new ServiceRequest(GET_MONTHS_PATH, jsonBody), callback);
    }

    public void requestTrackLog(TrackLogRequest request) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        enqueueServiceRequest(new ServiceRequest(TRACK_LOG_PATH, jsonBody));
    }

    public void requestTrackLog(TrackLogRequest request, RestApiCallback callback) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        makeServiceRequest(new ServiceRequest(TRACK_LOG_PATH, jsonBody), callback);
    }

    public void requestUpdateScore(UpdateScoreRequest request) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        enqueueServiceRequest(new ServiceRequest(UPDATE_SCORE_PATH, jsonBody));
    }

    /**
     * The whole list is serialized into one body, so all packages are sent, retried and, if
     * needed, reported as a single request.
     */
    public void requestAddPackages(List<AddPackageRequest> request) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        enqueueServiceRequest(new ServiceRequest(ADD_PACKAGES_PATH, jsonBody));
    }

    public void requestReportGoodDriving(ReportGoodDrivingRequest request) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        enqueueServiceRequest(new ServiceRequest(REPORT_GOOD_DRIVING_PATH, jsonBody));
    }

    public void requestReportGoodDriving(ReportGoodDrivingRequest request, RestApiCallback callback) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        makeServiceRequest(new ServiceRequest(REPORT_GOOD_DRIVING_PATH, jsonBody), callback);
    }

    public void requestReportPing(ReportPingRequest request) {
        String jsonBody = SharedPreferenceUtils.parseObjectToJson(request);
        enqueueServiceRequest(new ServiceRequest(REPORT_PING_PATH, jsonBody));
    }

    /**
     * Returns true as soon as any network reports CONNECTED. A missing connectivity service or
     * network list counts as offline.
     */
    public boolean hasInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (NetworkInfo networkInfo : networkInfos) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    //**********************************************************************************************
    // Private Methods
    //**********************************************************************************************
    private void enqueueServiceRequest(final ServiceRequest request) {
        // Adds a request to the persistent queue, or sends it directly when nothing is pending and
        // the device is online.
        final SharedPreferences sharedPreferences = BradeTraApplication.getInstance().getSharedPreferences();

        String encryptedServiceQueueKey = SharedPreferenceUtils.ENCRYPTED_SERVICE_QUEUE_KEY;

        String encryptedServiceQueue = sharedPreferences.getString(encryptedServiceQueueKey, null);
        // A stored queue means requests are still pending, so the new one is added instead of
        // sent, leaving the sending to the timer's check.
        if (encryptedServiceQueue != null) {
            // The queue is stored as encrypted JSON, so every change is a full cycle of decrypt,
            // parse, modify, serialize, encrypt and write.
            String serviceQueueJson = SharedPreferenceUtils.decryptValue(encryptedServiceQueue);
            ServiceQueue serviceQueue = SharedPreferenceUtils.parseJsonToObject(serviceQueueJson, ServiceQueue.class);
            serviceQueue.addServiceRequest(request);

            //Update shared preferences with new queue
            serviceQueueJson = SharedPreferenceUtils.parseObjectToJson(serviceQueue);
            encryptedServiceQueue = SharedPreferenceUtils.encryptValue(serviceQueueJson);
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // which the next read of the key in this class relies on.
            sharedPreferences.edit().putString(encryptedServiceQueueKey, encryptedServiceQueue).apply();

            //Schedule TimerTad to check for pending request after a given TIMER_TASK_DELAY
            scheduleTimerTask();
        }
        else {
            // Online with an empty queue: the request is sent at once and only falls back to the
            // queue if the reply is not a success.
            if (hasInternetConnection()) {
                makeServiceRequest(request, new RestApiCallback() {
                    @Override
                    public void onResponse(ServiceResponse response) {
                        //A request that fails is queued as if it had been made offline, to be retried
                        if (!response.getStatus().equals(RESPONSE_STATUS_SUCCESS)) {
                            // The stored queue is read again rather than taken as empty, because
                            // other requests may have been queued while this one was in flight.
                            // storedServiceQueue returns a new empty queue when none is stored.
                            ServiceQueue serviceQueue = storedServiceQueue(sharedPreferences);
                            serviceQueue.addServiceRequest(request);
                            sharedPreferences.edit().putString(encryptedServiceQueueKey, SharedPreferenceUtils.encryptValue(SharedPreferenceUtils.parseObjectToJson(serviceQueue))).apply();
                            scheduleTimerTask();
                        }
                    }
                });
            }
            else {
                // Offline with no stored queue: a new queue holding only this request is stored,
                // and the timer sends it once a connection is seen.
                ServiceQueue serviceQueue = new ServiceQueue();
                serviceQueue.addServiceRequest(request);

                String serviceQueueJson = SharedPreferenceUtils.parseObjectToJson(serviceQueue);
                encryptedServiceQueue = SharedPreferenceUtils.encryptValue(serviceQueueJson);
                sharedPreferences.edit().putString(encryptedServiceQueueKey, encryptedServiceQueue).apply();

                //Schedule TimerTad to check for pending request after a given TIMER_TASK_DELAY
                scheduleTimerTask();
            }
        }
    }

    private void scheduleTimerTask() {
        // A check that is already scheduled is left alone, so repeated calls within the delay
        // collapse into one check.
        if (timer == null) {
            timer = new Timer();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own background thread. The timer is cancelled and the
                    // field cleared before the check, so that checkForPendingRequests and the
                    // callbacks it starts can schedule the next check.
                    timer.cancel();
                    timer.purge();
                    timer = null;
                    checkForPendingRequests();
                }
            }, TIMER_TASK_DELAY);
        }
    }

    /**
     * Sends only the head of the stored queue. On success the next request goes out at once; on
     * failure, or while offline, a new timed check is scheduled. Requests therefore go out one at
     * a time.
     */
    private void checkForPendingRequests() {
        if (hasInternetConnection()) {
            // Uses the same preferences and key as enqueueServiceRequest, so both work on one
            // stored queue.
            final SharedPreferences sharedPreferences = BradeTraApplication.getInstance().getSharedPreferences();

            final String encryptedServiceQueueKey = SharedPreferenceUtils.ENCRYPTED_SERVICE_QUEUE_KEY;

            String encryptedServiceQueue = sharedPreferences.getString(encryptedServiceQueueKey, null);
            // With no stored queue, or an empty one, nothing is sent and no new check is
            // scheduled; the next enqueue starts one.
            if (encryptedServiceQueue != null) {
                String serviceQueueJson = SharedPreferenceUtils.decryptValue(encryptedServiceQueue);
                final ServiceQueue serviceQueue = SharedPreferenceUtils.parseJsonToObject(serviceQueueJson, ServiceQueue.class);

                if (serviceQueue.hasPendingRequests()) {
                    // Only the head is taken here. The rest of this copy is used only by the
                    // give-up branch below.
                    final ServiceRequest serviceRequest = serviceQueue.getFirstServiceRequest();
                    // Example: with MAX_REQUEST_TRIES at 3, a counter of 0 to 3 sends the request,
                    // and a counter of 4 takes the error-report branch.
                    if (serviceRequest.getTryCounter() <= MAX_REQUEST_TRIES) {
                        makeServiceRequest(serviceRequest, new RestApiCallback() {
                            @Override
                            public void onResponse(ServiceResponse response) {
                                //Read again: requests enqueued while this one was in flight stay queued
                                ServiceQueue currentServiceQueue = storedServiceQueue(sharedPreferences);
                                // On success the head is dropped and the loop goes straight on to
                                // the next request. When the queue is now empty the stored key is
                                // deleted, so a missing key again means nothing is pending.
                                if (response.getStatus().equals(RESPONSE_STATUS_SUCCESS)) {
                                    currentServiceQueue.removeFirstServiceRequest();

                                    if (currentServiceQueue.hasPendingRequests()) {
                                        String encryptedServiceQueue = SharedPreferenceUtils.encryptValue(SharedPreferenceUtils.parseObjectToJson(currentServiceQueue));
                                        sharedPreferences.edit().putString(encryptedServiceQueueKey, encryptedServiceQueue).apply();
                                        // Called directly rather than through the timer, so a
                                        // backlog drains without a five-second wait between
                                        // successful requests.
                                        checkForPendingRequests();
                                    }
                                    else {
                                        // Once the key is gone, enqueueServiceRequest sends the
                                        // next new request directly instead of queueing it.
                                        sharedPreferences.edit().remove(encryptedServiceQueueKey).apply();
                                    }
                                }
                                else {
                                    //The stored copy gives way to this one, which counts the try
                                    currentServiceQueue.removeFirstServiceRequest();
                                    currentServiceQueue.addServiceRequest(serviceRequest);

                                    String encryptedServiceQueue = SharedPreferenceUtils.encryptValue(SharedPreferenceUtils.parseObjectToJson(currentServiceQueue));
                                    sharedPreferences.edit().putString(encryptedServiceQueueKey, encryptedServiceQueue).apply();
                                    // A failure waits for the timer rather than retrying at once,
                                    // leaving at least TIMER_TASK_DELAY before the next send.
                                    scheduleTimerTask();
                                }
                            }
                        });
                    }
                    else {
                        //If the current service request has been tried MAX_REQUEST_TRIES we insert a new reportError request and
                        //remove the current request from the request queue
                        makeServiceRequest(getErrorServiceRequest(serviceRequest), null);

                        // The error report is sent once with no callback, so its outcome is
                        // ignored and it is never queued. The exhausted request is then dropped
                        // from the copy read at the start of this check.
                        serviceQueue.removeFirstServiceRequest();

                        // Remaining requests are stored and checked after the delay. An emptied
                        // queue deletes the key instead.
                        if (serviceQueue.hasPendingRequests()) {
                            encryptedServiceQueue = SharedPreferenceUtils.encryptValue(SharedPreferenceUtils.parseObjectToJson(serviceQueue));
                            sharedPreferences.edit().putString(encryptedServiceQueueKey, encryptedServiceQueue).apply();
                            scheduleTimerTask();
                        }
                        else {
                            sharedPreferences.edit().remove(encryptedServiceQueueKey).apply();
                        }
                    }
                }
            }
        }
        else {
            // While offline the queue is not read at all; the check keeps rescheduling itself
            // every TIMER_TASK_DELAY until a connection appears.
            scheduleTimerTask();
        }
    }

    /**
     * The queue as stored now, or an empty one when none is stored.
     */
    private ServiceQueue storedServiceQueue(SharedPreferences sharedPreferences) {
        // Used inside response callbacks, where a queue read before the call may be out of date.
        String encryptedServiceQueue = sharedPreferences.getString(SharedPreferenceUtils.ENCRYPTED_SERVICE_QUEUE_KEY, null);
        return encryptedServiceQueue != null ? SharedPreferenceUtils.parseJsonToObject(SharedPreferenceUtils.decryptValue(encryptedServiceQueue), ServiceQueue.class) : new ServiceQueue();
    }

    private ServiceRequest getErrorServiceRequest(ServiceRequest requestWithError) {
        // Fallback values that are kept when no login is held or the app's own package cannot be
        // looked up.
        String userId = "NotLoggedIn", appVersion = "Error";
        Login login = BradeTraApplication.getInstance().getLogin();
        if (login != null) {
            userId = login.getUserId();
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Exception trying to get App Version: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        // The path code is turned back into its endpoint name and the original JSON body is
        // carried along, so the report shows which call failed and with what data.
        String methodName = getMethodName(requestWithError.getPath());

        ErrorRequest errorRequest = new ErrorRequest(userId, appVersion, methodName, requestWithError.getBody());
        String errorRequestJson = SharedPreferenceUtils.parseObjectToJson(errorRequest);

        // Sent to the reportError endpoint, which has no entry in getMethodName.
        return new ServiceRequest(REPORT_ERROR_PATH, errorRequestJson);
    }

    private void makeServiceRequest(final ServiceRequest request, final RestApiCallback callback) {
        // The body is the JSON string already stored in the ServiceRequest, so queued requests are
        // sent exactly as they were saved.
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody requestBody = RequestBody.create(mediaType, request.getBody());

        Call<ResponseBody> responseBodyCall = null;
        // A path with no case leaves the call null; then nothing is sent and the callback is never
        // called.
        switch (request.getPath()) {
            case REPORT_ERROR_PATH:
                responseBodyCall = restApiService.reportError(requestBody);
                break;
            case LOGIN_PATH:
                responseBodyCall = restApiService.login(requestBody);
                break;
            case SCORING_RULES_PATH:
                responseBodyCall = restApiService.scoringRules(requestBody);
                break;
            case VEHICLE_PATH:
                responseBodyCall = restApiService.vehicle(requestBody);
                break;
            case MAIN_SCREEN_PATH:
                responseBodyCall = restApiService.mainScreen(requestBody);
                break;
            case IS_CO_DRIVER_PATH:
                responseBodyCall = restApiService.isCoDriver(requestBody);
                break;
            case SHOW_INFRACTIONS_PATH:
                responseBodyCall = restApiService.showInfractions(requestBody);
                break;
            case LEADERBOARD_PATH:
                responseBodyCall = restApiService.leaderboard(requestBody);
                break;
            case CREATE_EVENT_PATH:
                responseBodyCall = restApiService.createEvent(requestBody);
                break;
            case GET_MONTHS_PATH:
                responseBodyCall = restApiService.getMonths(requestBody);
                break;
            case TRACK_LOG_PATH:
                responseBodyCall = restApiService.trackLog(requestBody);
                break;
            case UPDATE_SCORE_PATH:
                responseBodyCall = restApiService.updateScore(requestBody);
                break;
            case ADD_PACKAGES_PATH:
                responseBodyCall = restApiService.addPackages(requestBody);
                break;
            case REPORT_GOOD_DRIVING_PATH:
                responseBodyCall = restApiService.reportGoodDriving(requestBody);
                break;
            case REPORT_PING_PATH:
                responseBodyCall = restApiService.reportPing(requestBody);
                break;
        }

        if (responseBodyCall != null) {
            responseBodyCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                    // Without a callback the reply is neither read nor parsed.
                    if (callback != null) {
                        String errorMessage = null;
                        String serviceData = null;
                        // A 2xx reply with a readable body leaves errorMessage null and goes on to
                        // JSON parsing. Any failure to read the body sets errorMessage, and
                        // parsing is skipped.
                        if (response.isSuccessful()) {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                try {
                                    serviceData = responseBody.string();
                                } catch (IOException e) {
                                    errorMessage = "Exception reading response body: " + e.getLocalizedMessage() + "\n" + response.raw().toString();
                                    Log.e(TAG, errorMessage);
                                    e.printStackTrace();
                                }
                            } else {
                                errorMessage = "Error reading response body: Response body was NULL" + "\n" + response.raw().toString();
                                Log.e(TAG, errorMessage);
                            }
                        } else {
                            // For a non-2xx reply the error body is kept as data and the message
                            // records the HTTP code, for example "Service error code: 500". The
                            // callback then gets status exception together with the server's error
                            // text.
                            ResponseBody responseBody = response.errorBody();
                            if (responseBody != null) {
                                try {
                                    errorMessage = "Service error code: " + response.code();
                                    serviceData = responseBody.string();
                                } catch (IOException e) {
                                    errorMessage = "Exception reading response body: " + e.getLocalizedMessage() + "\n" + response.raw().toString();
                                    Log.e(TAG, errorMessage);
                                    e.printStackTrace();
                                }
                            } else {
                                errorMessage = "Error reading response body: Response body was NULL" + "\n" + response.raw().toString();
                                Log.e(TAG, errorMessage);
                            }
                        }

                        ServiceResponse serviceResponse;
                        if (errorMessage == null) {
                            try {
                                // The body must be a JSON object whose message, status and data
                                // fields can all be read with getString. A missing field or a body
                                // that is not an object throws here, and the raw text is passed on
                                // as data with status exception.
                                JSONObject jsonResponse = new JSONObject(serviceData);
                                serviceResponse = new ServiceResponse(jsonResponse.getString("message"), jsonResponse.getString("status"), jsonResponse.getString("data"));
                            } catch (Exception e) {
                                errorMessage = "Error parsing response: " + e.getLocalizedMessage();
                                Log.e(TAG, errorMessage);
                                e.printStackTrace();

                                serviceResponse = new ServiceResponse(errorMessage, RESPONSE_STATUS_EXCEPTION, serviceData);
                            }
                        } else {
                            serviceResponse = new ServiceResponse(errorMessage, RESPONSE_STATUS_EXCEPTION, serviceData);
                        }

                        callback.onResponse(serviceResponse);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Network-level failures, such as no connection or a timeout, arrive here
                    // instead of in onResponse. The callback gets status exception with null data,
                    // and the URL is put into the message for the log.
                    String message = "Exception with request (" + call.request().url().toString() + "): " + t.getLocalizedMessage() + "\n" + t.toString();
                    Log.e(TAG, message);
                    t.printStackTrace();
                    if (callback != null) {
                        ServiceResponse serviceResponse = new ServiceResponse(message, RESPONSE_STATUS_EXCEPTION, null);
                        callback.onResponse(serviceResponse);
                    }
                }
            });
        }
    }

    /**
     * Maps a path code to the same relative path used in its RestApiService annotation, for use in
     * error reports. Codes without a case, REPORT_ERROR_PATH among them, give MethodUnknown. A new
     * endpoint needs a case here, a case in makeServiceRequest and a method in RestApiService.
     */
    private String getMethodName(int path) {
        String methodName = "MethodUnknown";
        switch (path) {
            case LOGIN_PATH:
                methodName = "bradeTra/mobile/login";
                break;
            case SCORING_RULES_PATH:
                methodName = "bradeTra/mobile/scoringRules";
                break;
            case VEHICLE_PATH:
                methodName = "bradeTra/mobile/vehicle";
                break;
            case MAIN_SCREEN_PATH:
                methodName = "bradeTra/mobile/mainScreen";
                break;
            case IS_CO_DRIVER_PATH:
                methodName = "bradeTra/mobile/isCoDriver";
                break;
            case SHOW_INFRACTIONS_PATH:
                methodName = "bradeTra/mobile/showInfractions";
                break;
            case LEADERBOARD_PATH:
                methodName = "bradeTra/mobile/leaderboard";
                break;
            case CREATE_EVENT_PATH:
                methodName = "bradeTra/mobile/createEvent";
                break;
            case GET_MONTHS_PATH:
                methodName = "bradeTra/mobile/getMonths";
                break;
            case TRACK_LOG_PATH:
                methodName = "bradeTra/mobile/trackLog";
                break;
            case UPDATE_SCORE_PATH:
                methodName = "bradeTra/mobile/updateScore";
                break;
            case ADD_PACKAGES_PATH:
                methodName = "bradeTra/mobile/addPackages";
                break;
            case REPORT_GOOD_DRIVING_PATH:
                methodName = "bradeTra/mobile/reportGoodDriving";
                break;
            case REPORT_PING_PATH:
                methodName = "bradeTra/mobile/reportPing";
                break;
        }
        return methodName;
    }
}
