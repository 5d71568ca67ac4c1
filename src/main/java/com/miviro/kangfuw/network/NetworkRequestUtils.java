/*
 * Builds Retrofit services against the base URL stored in preferences and schedules requests off
 * the main thread. getService keeps one Retrofit per base URL and rebuilds it only when the stored
 * URL changes. Every request gets the current login token as a header at send time.
 * schedulersTransform subscribes a given observer with the work on the IO thread and the callbacks
 * on the main thread.
 */
package com.miviro.kangfuw.network;

import com.miviro.kangfuw.utils.PreferenceUtils;
import com.miviro.kangfuw.view.base.BaseActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络请求：Retrofit 服务、线程切换；登录后请求头带 token
 */
public class NetworkRequestUtils {
    private static volatile NetworkRequestUtils instance;
    private Retrofit retrofit;
    private String retrofitBaseUrl;

    public static NetworkRequestUtils getInstance() {
        if (instance == null) {
            synchronized (NetworkRequestUtils.class) {
                if (instance == null) {
                    instance = new NetworkRequestUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 关联发起请求的页面
     */
    public NetworkRequestUtils relationActivity(BaseActivity<?> activity) {
        return this;
    }

    /**
     * Synchronized so that retrofit and retrofitBaseUrl always change together. Retrofit requires
     * the base URL to end with a slash and throws otherwise.
     */
    public synchronized <T> T getService(Class<T> service) {
        String baseUrl = PreferenceUtils.getInstance().getBaseUrl();
        if (retrofit == null || !baseUrl.equals(retrofitBaseUrl)) {
            // The interceptor reads the token on each request, so a login or logout applies to the
            // next call without rebuilding the client; a logged-out user sends an empty token.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("token", PreferenceUtils.getInstance().getLoginToken())
                            .build()))
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .build();
            retrofitBaseUrl = baseUrl;
        }
        return retrofit.create(service);
    }

    /**
     * 在 io 线程请求、主线程回调，并订阅给定的观察者
     */
    public <T> ObservableTransformer<T, T> schedulersTransform(DisposableObserver<T> observer) {
        // The observer is subscribed here, and the upstream is returned unchanged.
        return upstream -> {
            upstream.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
            return upstream;
        };
    }
}
