/*
 * Holds one shared client that builds two Retrofit adapters against ApiConfig.API_SERVER. Both
 * adapters share an interceptor that adds an OAuth2 header from the current token, and an error
 * handler that turns failures into TodayNetworkException codes or the raw cause. The main adapter
 * uses an OkHttp client with custom timeouts, while the upload adapter uses a default OkClient.
 * The token field is read on every request, so setAccessToken takes effect on existing API
 * proxies. refreshApiConfig replaces the whole instance, dropping the token.
 */
package com.lanvaza.client;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.lanvaza.client.model.convert.GsonProvider;
import com.lanvaza.client.response.AuthData;
import com.lanvaza.client.service.TodayApi;
import com.lanvaza.client.service.UploadAvatarApi;
import com.lanvaza.today.ApiConfig;
import com.lanvaza.util.StringUtil;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class TodayRestClient {

    /**
     * These values are in milliseconds and reach only the main adapter, through initClient.
     */
    public static final int CONNECTION_TIMEOUT = 15 * 1000;
    public static final int READ_TIMEOUT = 30 * 1000;
    public static final RestAdapter.LogLevel REST_LOG_LEVEL = RestAdapter.LogLevel.NONE;
    private static final String AUTH_HEADER = "Authorization";

    private static TodayRestClient restClient;

    private RestAdapter restAdapter;
    private RestAdapter uploadAdapter;
    /**
     * Stays null until setAccessToken is called, and is read afresh by the interceptor on each
     * request.
     */
    private String accessToken = null;

    private RequestInterceptor requestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            // A null or blank token sends no Authorization header at all, rather than an empty
            // one.
            if (StringUtil.isNotBlank(accessToken)) {
                request.addHeader(AUTH_HEADER, "OAuth2 " + accessToken);
            }
        }
    };

    private ErrorHandler errorHandler = new ErrorHandler() {
        @Override
        public Throwable handleError(RetrofitError cause) {
            // Timeouts, unknown hosts, any failure with no response, and 502 all become code 900.
            // The null-response test must come before the later getStatus calls, which would
            // otherwise dereference null.
            if (cause.getCause() instanceof SocketTimeoutException
                    || cause.getCause() instanceof UnknownHostException
                    || cause.getResponse() == null
                    || cause.getResponse().getStatus() == 502) {
                return new TodayNetworkException(TodayNetworkException.ERROR_NETWORK, cause.getCause());
            } else if (cause.getResponse().getStatus() == 400) {

                // The body is read as the auth error shape, whichever call failed. Only the "email
                // existed" message is converted, and it carries the server's own code, so a message
                // resource is found only if that code is 209. Other 400s fall through.
                AuthData.Response authResponse = (AuthData.Response) cause.getBodyAs(AuthData.Response.class);

                if (authResponse != null && authResponse.error != null
                        && "email existed".equals(authResponse.error.message)) {
                    return new TodayNetworkException(authResponse.error.code, cause.getCause());
                }

            } else if (cause.getResponse().getStatus() == 404) {
                // The raw HTTP status becomes the code here, so getErrorReasonResId yields 0 for
                // it.
                return new TodayNetworkException(404, cause.getCause());
            }

            // Unmatched errors surface as the underlying cause rather than as a
            // TodayNetworkException; an HTTP error has none and surfaces as itself.
            return cause.getCause() != null ? cause.getCause() : cause;
        }
    };

    private Gson gson = GsonProvider.getInstance();
    private TodayApi todayApi = null;
    private UploadAvatarApi avatarApi = null;

    private TodayRestClient() {
        // Runs before either builder reads ApiConfig.API_SERVER, so the endpoint each adapter
        // captures reflects whatever this call sets.
        ApiConfig.setApiServer();

        restAdapter = new RestAdapter.Builder()
                .setEndpoint(ApiConfig.API_SERVER)
                .setClient(initClient())
                .setRequestInterceptor(requestInterceptor)

                        // gson converter
                .setConverter(new GsonConverter(gson))
                .setErrorHandler(errorHandler)
                .setLogLevel(REST_LOG_LEVEL)
                .build();

        todayApi = restAdapter.create(TodayApi.class);

        // Differs from the main adapter only in its HTTP client, a plain OkClient without the
        // custom timeouts.
        uploadAdapter =
                new RestAdapter.Builder().setEndpoint(ApiConfig.API_SERVER)
                        .setClient(new OkClient())
                        .setRequestInterceptor(requestInterceptor)

                                // gson converter
                        .setConverter(new GsonConverter(gson))
                        .setErrorHandler(errorHandler)
                        .setLogLevel(REST_LOG_LEVEL)
                        .build();
        avatarApi = uploadAdapter.create(UploadAvatarApi.class);
    }

    /**
     * The first call builds the client, and later calls return that same instance until
     * refreshApiConfig replaces it.
     */
    public static TodayRestClient getInstance() {
        if (restClient == null) {
            restClient = new TodayRestClient();
        }
        return restClient;
    }

    public static void refreshApiConfig() {
        // The new instance starts with a null token, so setAccessToken has to be called again.
        // Proxies obtained earlier stay bound to the old adapters and their token.
        restClient = new TodayRestClient();
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public TodayApi provideTodayApi() {
        if (todayApi == null) {
            todayApi = restAdapter.create(TodayApi.class);
        }
        return todayApi;
    }


    public UploadAvatarApi provideUploadApi() {
        if (avatarApi == null) {
            avatarApi = uploadAdapter.create(UploadAvatarApi.class);
        }
        return avatarApi;
    }

    /**
     * The timeouts work out to 15000 ms for connecting and 30000 ms for reading.
     */
    private OkClient initClient() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        return new OkClient(okHttpClient);
    }
}
