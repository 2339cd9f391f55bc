/*
 * Wires the app's HTTP stack into a Koin module so each piece is built once and shared. Koin
 * builds each single lazily on first lookup and resolves every get() by the parameter type it
 * fills. The path runs from the interceptors and Gson into one OkHttpClient, then into Retrofit,
 * then into the generated Api. The repository bindings sit on top of Api. Order of declarations
 * inside the module does not matter, but each type must be bound only once, or lookups by type
 * become ambiguous.
 */
package kz.evtedor.onlook.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kz.evtedor.onlook.network.api.Api
import kz.evtedor.onlook.network.interceptors.AccountNotFoundInterceptor
import kz.evtedor.onlook.network.interceptors.AuthTokenInterceptor
import kz.evtedor.onlook.network.interceptors.RefreshTokenInterceptor
import kz.evtedor.onlook.network.interceptors.SignatureInterceptor
import kz.evtedor.onlook.network.repository.AccountRepository
import kz.evtedor.onlook.network.repository.AccountRepositoryNetwork
import kz.evtedor.onlook.network.repository.AuthRepository
import kz.evtedor.onlook.network.repository.AuthRepositoryNetwork
import kz.evtedor.onlook.network.repository.DeviceRepository
import kz.evtedor.onlook.network.repository.DeviceRepositoryNetwork
import kz.evtedor.onlook.network.repository.GeoCodeRepository
import kz.evtedor.onlook.network.repository.GeoCodeRepositoryNetwork
import kz.evtedor.onlook.network.repository.MemberRepository
import kz.evtedor.onlook.network.repository.MemberRepositoryNetwork
import kz.evtedor.onlook.network.repository.PartyRepository
import kz.evtedor.onlook.network.repository.PartyRepositoryNetwork
import kz.evtedor.onlook.network.repository.PlaceRepository
import kz.evtedor.onlook.network.repository.PlaceRepositoryNetwork
import kz.evtedor.onlook.network.repository.TrackingRepository
import kz.evtedor.onlook.network.repository.TrackingRepositoryNetwork
import kz.evtedor.onlook.network.repository.TrailsRepository
import kz.evtedor.onlook.network.repository.TrailsRepositoryNetwork
import kz.evtedor.onlook.utils.DatePatternEnums
import kz.evtedor.onlook.utils.DateTimeUtils
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

val networkModule = module {
    single<OkHttpClient> {
        // The five get() calls fill getOkHttpClient's parameters in order, each looked up by its
        // declared interceptor type.
        getOkHttpClient(
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
    // Needs the Gson and OkHttpClient singletons, so the converter and the interceptor chain are
    // the same instances used everywhere else.
    single<Retrofit> {
        getRetrofit(
            get(),
            get()
        )
    }
    single<HttpLoggingInterceptor> {
        getHttpLoggingInterceptor()
    }
    single<Gson> {
        getGson()
    }
    single<SignatureInterceptor> { SignatureInterceptor() }
    single<AuthTokenInterceptor> { AuthTokenInterceptor(get()) }
    single<RefreshTokenInterceptor> { RefreshTokenInterceptor(get(), get()) }
    single<AccountNotFoundInterceptor> { AccountNotFoundInterceptor(get()) }
    single<Api> { getApi(get()) }
    // Each repository interface is bound to its network implementation, and Koin resolves that
    // constructor's arguments by type at first use.
    single<AuthRepository> { AuthRepositoryNetwork(get(), get(), get()) }
    single<PartyRepository> { PartyRepositoryNetwork(get(), get()) }
    single<PlaceRepository> { PlaceRepositoryNetwork(get(), get(), get()) }
    single<TrackingRepository> { TrackingRepositoryNetwork(get(), get()) }
    single<TrailsRepository> { TrailsRepositoryNetwork(get(), get()) }
    single<DeviceRepository> { DeviceRepositoryNetwork(get(), get(), get()) }
    single<AccountRepository> { AccountRepositoryNetwork(get(), get(), get()) }
    single<MemberRepository> { MemberRepositoryNetwork(get(), get(), get()) }
    single<GeoCodeRepository> { GeoCodeRepositoryNetwork(get(), get(), get()) }
}

/**
 * Retrofit builds a runtime proxy that implements Api from its annotations. Its calls are adapted
 * through the RxJava2 factory and their bodies parsed by the shared Gson.
 */
fun getApi(retrofit: Retrofit): Api = retrofit.create(Api::class.java)

fun getRetrofit(
    gson: Gson,
    okHttpClient: OkHttpClient
): Retrofit {
    // The base URL must end with "/" for Retrofit to accept it; relative endpoint paths then
    // resolve under v2/. The system property "onlook.baseUrl" points the app at another server.
    return Retrofit.Builder()
        .baseUrl(System.getProperty("onlook.baseUrl", "https://api.service.example/v2/"))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .client(okHttpClient)
        .build()
}

/**
 * Application interceptors run in the order added on the way out and in reverse on the way back. A
 * request passes auth token, signature, refresh token, account-not-found, then logging before the
 * network, and its response returns through logging first and auth token last. Both timeouts are
 * given in milliseconds.
 */
fun getOkHttpClient(
    signatureInterceptor: SignatureInterceptor,
    authTokenInterceptor: AuthTokenInterceptor,
    httpLoggingInterceptor: HttpLoggingInterceptor,
    refreshTokenInterceptor: RefreshTokenInterceptor,
    accountNotFoundInterceptor: AccountNotFoundInterceptor
): OkHttpClient {

    return OkHttpClient.Builder()
        .addInterceptor(authTokenInterceptor)
        .addInterceptor(signatureInterceptor)
        .addInterceptor(refreshTokenInterceptor)
        .addInterceptor(accountNotFoundInterceptor)
        .addInterceptor(httpLoggingInterceptor)
        .connectTimeout(NetworkConstants.CONNECTION_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS)
        .readTimeout(NetworkConstants.READ_TIMEOUT_IN_MS, TimeUnit.MILLISECONDS)
        .build()
}

/**
 * Dates are parsed with the GSON pattern from DatePatternEnums. Every other type uses Gson's
 * default handling.
 */
fun getGson(): Gson {

    return GsonBuilder()
        .registerTypeAdapter(Date::class.java, JsonDeserializer { json, _, _ ->
            try {
                // json.asString throws for a JSON object, so such input also ends up in the catch
                // below.
                DateTimeUtils.convertStringToDate(json.asString, DatePatternEnums.GSON.pattern)
            } catch (e: Exception) {
                // Any parse or type failure yields null, so only that Date field is left null and
                // the rest of the response still deserializes.
                null
            }
        })
        .create()
}

@Suppress("CustomX509TrustManager")
private fun getUnsafeSocketFactoryForDevelopment(): SSLSocketFactory {

    val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        }

        override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
    })

    return SSLContext.getInstance("SSL").apply {
        init(null, trustAllCerts, SecureRandom())
    }.socketFactory
}

/**
 * Built once and shared through Koin. It sits last in the client's chain, so it would see requests
 * after every other interceptor has changed them.
 */
fun getHttpLoggingInterceptor(): HttpLoggingInterceptor {
    return HttpLoggingInterceptor().apply {
        // At NONE the interceptor passes traffic through without writing any log output.
        level = HttpLoggingInterceptor.Level.NONE
    }
}
