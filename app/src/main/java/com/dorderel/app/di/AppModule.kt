/*
 * Provides app-wide singletons to Hilt: Moshi and an OkHttp client feed Retrofit, which builds
 * VpnApi against BASE_URL, and the WireGuard GoBackend is built from the application context.
 * Tests also call these functions directly to assemble the same chain without Hilt.
 */
package com.dorderel.app.di

import android.content.Context
import com.dorderel.app.data.api.VpnApi
import com.squareup.moshi.Moshi
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    // The checked-in *JsonAdapter classes are found through each model's @JsonClass.
    @Provides
    @Singleton
    fun provideMoshi(): Moshi = Moshi.Builder().build()

    /**
     * Uses OkHttp's default timeouts and adds no interceptors.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder().build()

    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient, moshi: Moshi): Retrofit = Retrofit.Builder()
        .baseUrl(VpnApi.BASE_URL)
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    @Provides
    @Singleton
    fun provideVpnApi(retrofit: Retrofit): VpnApi = retrofit.create(VpnApi::class.java)

    /**
     * The application context keeps the singleton backend from holding on to any activity.
     */
    @Provides
    @Singleton
    fun provideBackend(@ApplicationContext context: Context): Backend = GoBackend(context)
}
