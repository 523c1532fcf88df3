/*
 * Models the settings object Gson parses, with a Credentials object nested under the credentials
 * key.
 */
package io.galmefen.easyvpn.api.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Only sessionName is nullable with a default, and the JSON key _id fills productId.
 */
@Keep
data class SdkSettings(
    @SerializedName("account")
    val account: String,

    @SerializedName("consentDialog")
    val consentDialog: String,

    @SerializedName("credentials")
    val credentials: Credentials,

    @SerializedName("kind")
    val kind: String,

    @SerializedName("_id")
    val productId: String,

    @SerializedName("sessionName")
    val sessionName: String? = null,

    @SerializedName("state")
    val state: String
)
