package app.fitscore.health

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** The encrypted key-value store behind the plugin's secrets and the daily sync's settings. */
object SecureStore {

    fun prefs(ctx: Context): SharedPreferences = EncryptedSharedPreferences.create(
        ctx,
        HealthConnectPlugin.SECURE_FILE,
        MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
}
