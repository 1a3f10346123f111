package com.seltetor.cheetahdirectoryandroidlib.networking.moshi

import com.squareup.moshi.Moshi
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * The app's one Moshi (it finds the generated `…JsonAdapter` of each `@JsonClass` class) and the
 * Retrofit converter that reads response bodies with it.
 */
object MyMoshi {

    val moshi: Moshi = Moshi.Builder().build()

    fun converterFactory(): Converter.Factory = object : Converter.Factory() {
        override fun responseBodyConverter(
            type: Type,
            annotations: Array<out Annotation>,
            retrofit: Retrofit
        ): Converter<ResponseBody, *> {
            val adapter = moshi.adapter<Any>(type)
            return Converter<ResponseBody, Any> { body -> body.use { adapter.fromJson(it.source()) } }
        }
    }
}
