/*
 * Builds one shared Retrofit service and wraps each server call in a static method. getApiService
 * creates the ApiInterface implementation from getClient on first use and reuses it afterwards.
 * getClient picks an OkHttp setup by comparing BASE_URL with a test-server address. Each wrapper
 * checks the network, reads the session id stored under SessionID (except in login and delToken),
 * builds the call with the operation name the server expects, and enqueues it. When offline, a
 * wrapper shows an error and returns without ever calling the callback.
 */
package com.pelrerel.vendingmonitor.vendingmonitor.communication;

import android.content.Context;

import com.pelrerel.vendingmonitor.vendingmonitor.R;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MainFunctions;
import com.pelrerel.vendingmonitor.vendingmonitor.utils.MyPreferenceManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * The base address comes from the vendingmonitor.base_url system property, falling back to the
     * built-in default. It ends in a slash, which Retrofit requires for a base URL with a path.
     */
    public static final String BASE_URL = System.getProperty("vendingmonitor.base_url", "https://www.machinewatch.example/clients/");

    /**
     * Built on the first getClient call and reused after that.
     */
    private static Retrofit retrofit = null;

    /**
     * Setting this to null makes the next getApiService build a new service from the cached
     * Retrofit instance.
     */
    public static ApiInterface apiService = null;

    public static ApiInterface getApiService() {
        if (apiService == null)
            apiService = getClient().create(ApiInterface.class);
        return apiService;
    }

    public static Retrofit getClient()
    {
        // BASE_URL is fixed once the class loads, so the branch chosen on the first call stays for
        // every later call.
        if (retrofit == null)
        {
            // Test server: verbose logging and basic auth
            if (BASE_URL.equals("http://devhost.example/clients/"))
            {
                // The test branch logs full request and response bodies, adds a Basic
                // Authorization header to each request, and keeps OkHttp's default timeouts.
                HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

                OkHttpClient client = new OkHttpClient.Builder()
                        .addInterceptor(interceptor)
                        .addInterceptor(new BasicAuthInterceptor("YOUR_USERNAME", "YOUR_PASSWORD"))
                        .build();

                retrofit = new Retrofit.Builder()
                        .client(client)
                        .baseUrl(BASE_URL)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
            }
            else
            {
                // Other servers get a 1-minute connect timeout, a 300-second read timeout and a
                // 30-second write timeout, with no logging and no auth header.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(1, TimeUnit.MINUTES)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .build();

                retrofit = new Retrofit.Builder()
                        .client(client)
                        .baseUrl(BASE_URL)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
            }
        }
        return retrofit;
    }

    /**
     * Sends the message filters with the operation name messages; status, error and machine go as
     * numbers, and from and to go as the given strings.
     */
    public static void getMessages(int status, int error, int machine, String from, String to, Context context, Callback<MessagesResponse> callback)
    {
        // When offline the callback is never invoked, so a caller that waits on it to end a
        // loading state gets no call.
        if (!MainFunctions.isNetworkAvailable(context))
        {
            MainFunctions.showError(R.string.error_no_internet, context);
            return;
        }

        // The session id is read fresh on each call, so later calls use the one saved by the
        // latest login.
        MyPreferenceManager myPref = MyPreferenceManager.getPrefManager(context);

        Call<MessagesResponse> call = getApiService().getMessages(status, error, machine, from, to, "messages", myPref.getString("SessionID") );
        // The call runs asynchronously, and the callback gets either the parsed MessagesResponse
        // or the failure.
        call.enqueue(callback);
    }

    public static void getQtys(Context context, Callback<QtysResponse> callback)
    {
        if (!MainFunctions.isNetworkAvailable(context))
        {
            MainFunctions.showError(R.string.error_no_internet, context);
            return;
        }

        MyPreferenceManager myPref = MyPreferenceManager.getPrefManager(context);

        Call<QtysResponse> call = getApiService().getQtys("qtys", myPref.getString("SessionID") );
        call.enqueue(callback);
    }

    /**
     * lastID is sent unchanged under the lastID field, with the operation name getchats.
     */
    public static void getChatMessages(int lastID, Context context, Callback<ChatMessagesResponse> callback)
    {
        if (!MainFunctions.isNetworkAvailable(context))
        {
            MainFunctions.showError(R.string.error_no_internet, context);
            return;
        }

        MyPreferenceManager myPref = MyPreferenceManager.getPrefManager(context);

        Call<ChatMessagesResponse> call = getApiService().getChatMessages(lastID, "getchats", myPref.getString("SessionID"));
        call.enqueue(callback);
    }

    public static void sendChatMessage(String message, Context context, Callback<SendChatMessageResponse> callback)
    {
        if (!MainFunctions.isNetworkAvailable(context))
        {
            MainFunctions.showError(R.string.error_no_internet, context);
            return;
        }

        MyPreferenceManager myPref = MyPreferenceManager.getPrefManager(context);

        // The text goes under msg, with semdmsg as the operation name.
        Call<SendChatMessageResponse> call = getApiService().sendChatMessage(message, "semdmsg", myPref.getString("SessionID"));
        call.enqueue(callback);
    }

    public static void acceptMessage(int id, Context context, Callback<CommandResponse> callback)
    {
        if (!MainFunctions.isNetworkAvailable(context))
        {
            MainFunctions.showError(R.string.error_no_internet, context);
            return;
        }

        MyPreferenceManager myPref = MyPreferenceManager.getPrefManager(context);

        Call<CommandResponse> call = getApiService().acceptMessage(id, "accept", myPref.getString("SessionID"));
        call.enqueue(callback);
    }

    public static void refreshMessage(int id, Context context, Callback<CommandResponse> callback)
    {
        if (!MainFunctions.isNetworkAvailable(context))
        {
            MainFunctions.showError(R.string.error_no_internet, context);
            return;
        }

        MyPreferenceManager myPref = MyPreferenceManager.getPrefManager(context);

        Call<CommandResponse> call = getApiService().refreshMessage(id, "refresh", myPref.getString("SessionID"));
        call.enqueue(callback);
    }

    /**
     * No session is sent here; the session id comes back in the LoginResponse.
     */
    public static void login(String username, String password, Context context, Callback<LoginResponse> callback)
    {
        if (!MainFunctions.isNetworkAvailable(context))
        {
            MainFunctions.showError(R.string.error_no_internet, context);
            return;
        }

        Call<LoginResponse> call = getApiService().login(username, password, "login");
        call.enqueue(callback);
    }

    /**
     * The amount and machine id are sent as strings, under incasoSum and machineID.
     */
    public static void addPayment(String incasoSum, String machineId, Context context, Callback<CommandResponse> callback)
    {
        if (!MainFunctions.isNetworkAvailable(context))
        {
            MainFunctions.showError(R.string.error_no_internet, context);
            return;
        }

        MyPreferenceManager myPref = MyPreferenceManager.getPrefManager(context);

        Call<CommandResponse> call = getApiService().addPayment(incasoSum, machineId, "addpayment", myPref.getString("SessionID"));
        call.enqueue(callback);
    }

    public static void addToken(String token, Context context, Callback<CommandResponse> callback)
    {
        if (!MainFunctions.isNetworkAvailable(context))
        {
            MainFunctions.showError(R.string.error_no_internet, context);
            return;
        }

        MyPreferenceManager myPref = MyPreferenceManager.getPrefManager(context);

        Call<CommandResponse> call = getApiService().addToken(token, "addtoken", myPref.getString("SessionID"));
        call.enqueue(callback);
    }

    /**
     * Unlike addToken, only the token and the operation name are sent, with no session id.
     */
    public static void delToken(String token, Context context, Callback<CommandResponse> callback)
    {
        if (!MainFunctions.isNetworkAvailable(context))
        {
            MainFunctions.showError(R.string.error_no_internet, context);
            return;
        }

        Call<CommandResponse> call = getApiService().delToken(token,"deltoken");
        call.enqueue(callback);
    }

    public static void getMachines(Context context, Callback<MachinesResponse> callback)
    {
        if (!MainFunctions.isNetworkAvailable(context))
        {
            MainFunctions.showError(R.string.error_no_internet, context);
            return;
        }

        MyPreferenceManager myPref = MyPreferenceManager.getPrefManager(context);

        Call<MachinesResponse> call = getApiService().getMachines("machines", myPref.getString("SessionID"));
        call.enqueue(callback);
    }

    public static void getErrorTypes(Context context, Callback<ErrorTypesResponse> callback)
    {
        if (!MainFunctions.isNetworkAvailable(context))
        {
            MainFunctions.showError(R.string.error_no_internet, context);
            return;
        }

        MyPreferenceManager myPref = MyPreferenceManager.getPrefManager(context);

        Call<ErrorTypesResponse> call = getApiService().getErrorTypes("errortypes", myPref.getString("SessionID"));
        call.enqueue(callback);
    }

    public static void getNotif(Context context, Callback<NotifResponse> callback)
    {
        if (!MainFunctions.isNetworkAvailable(context))
        {
            MainFunctions.showError(R.string.error_no_internet, context);
            return;
        }

        MyPreferenceManager myPref = MyPreferenceManager.getPrefManager(context);

        Call<NotifResponse> call = getApiService().getNotif("notif", myPref.getString("SessionID"));
        call.enqueue(callback);
    }

    /**
     * Adds one fixed Basic credential to every request that passes through the client it is added
     * to.
     */
    public static class BasicAuthInterceptor implements Interceptor
    {

        private String credentials;

        public BasicAuthInterceptor(String user, String password)
        {
            // The header value is encoded once here and reused for each request.
            this.credentials = Credentials.basic(user, password);
        }

        @Override
        public Response intercept(Chain chain) throws IOException
        {
            Request request = chain.request();

            // header replaces any Authorization header the request already has instead of adding a
            // second one.
            Request newRequest = request.newBuilder()
                    .header("Authorization", credentials)
                    .build();

            return chain.proceed(newRequest);
        }
    }
}
