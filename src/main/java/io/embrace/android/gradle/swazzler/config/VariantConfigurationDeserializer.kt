package io.embrace.android.gradle.swazzler.config

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import java.lang.reflect.Type

/**
 * GSON deserializer for [VariantConfiguration] that will :
 *
 * - accept loosely typed boolean values (strings and 0/1 numbers).
 * - convert the dynamic sdk config into a string so that it is passed to the SDK to parse
 * - ignore any nested objects we do not know about.
 */
class VariantConfigurationDeserializer(
    val logger: Logger<*>,
    private val variantName: String?,
    private val variantVersion: String?
) :
    JsonDeserializer<VariantConfiguration> {
  companion object {
    private const val JSON_APP_ID_KEY = "app_id"
    private const val JSON_API_TOKEN_KEY = "api_token"
    private const val JSON_NDK_ENABLED_KEY = "ndk_enabled"
    private const val JSON_SDK_CONFIG_KEY = "sdk_config"
    private const val JSON_UNITY_KEY = "unity"
    private const val JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY = "symbols_archive_name"

    // keys inside the sdk config object, used for validation.
    private const val JSON_ANR_KEY = "anr"
    private const val JSON_CRASH_HANDLER_KEY = "crash_handler"
    private const val JSON_NETWORKING_KEY = "networking"
    private const val JSON_SESSION_KEY = "session"
    private const val JSON_STARTUP_KEY = "startup_moment"
    private const val JSON_TAPS_KEY = "taps"
  }

  /**
   * Throws SwazzlerException for bad app_id, api_token, sdk_config or unity values; each message
   * names the failing key.
   */
  override fun deserialize(
      json: JsonElement,
      typeOfT: Type,
      context: JsonDeserializationContext
  ): VariantConfiguration {
    val jsonObject = json.asJsonObject
    var appId: String? = null
    var apiToken: String? = null
    var ndkEnabled: Boolean? = null
    var sdkConfig: String? = null
    var unityConfig: UnityConfig? = null

    // parse each JSON key separately. if a key is present but parsing fails, re-throw the exception
    // with a message identifying the key and error that occurred. try to validate key types
    // somewhat without blocking the developer. GSON will try to coerce types so the developer
    // must take care to set the correct type in their config file.
    try {
      if (jsonObject.has(JSON_APP_ID_KEY)) {
        appId = jsonObject[JSON_APP_ID_KEY].asString
      }
    } catch (e: Exception) {
      throw SwazzlerException(
          String.format(
              "An error occurred when reading %s: %s", JSON_APP_ID_KEY, e.localizedMessage))
    }
    try {
      if (jsonObject.has(JSON_API_TOKEN_KEY)) {
        apiToken = jsonObject[JSON_API_TOKEN_KEY].asString
      }
    } catch (e: Exception) {
      throw SwazzlerException(
          String.format(
              "An error occurred when reading %s: %s", JSON_API_TOKEN_KEY, e.localizedMessage))
    }
    try {
      if (jsonObject.has(JSON_NDK_ENABLED_KEY)) {
        ndkEnabled = validateBoolean(jsonObject[JSON_NDK_ENABLED_KEY])
      }
    } catch (e: Exception) {
      // Only ndk_enabled is lenient: a bad value is logged and ndkEnabled stays null instead of
      // failing the build.
      logger.error(
          String.format(
              "The boolean field %s cannot be parsed. Please check the Embrace configuration file.",
              JSON_NDK_ENABLED_KEY))
    }
    try {
      if (jsonObject.has(JSON_SDK_CONFIG_KEY)) {
        val sdkConfigElem = jsonObject[JSON_SDK_CONFIG_KEY]

        // special case for null property.
        if (sdkConfigElem.isJsonNull) {
          // A null sdk_config is rejected explicitly; the thrown error is rewrapped by the catch
          // below with the key name.
          throw SwazzlerException(
              "The boolean field %s cannot be parsed. Please check the Embrace configuration file.".format(
                  JSON_SDK_CONFIG_KEY))
        }

        // this key should be deserialized into a string to pass back to the SDK.
        val sdkConfigObjectJson = jsonObject.getAsJsonObject(JSON_SDK_CONFIG_KEY)
        // Validation only logs problems; it never stops the config string from being produced.
        validateSdkConfig(sdkConfigObjectJson)
        // Kept as raw JSON text so the whole object, including unknown keys, is passed on
        // unchanged.
        sdkConfig = jsonObject.getAsJsonObject(JSON_SDK_CONFIG_KEY).toString()
      }
    } catch (e: Exception) {
      throw SwazzlerException(
          String.format(
              "An error occurred when reading %s: %s", JSON_SDK_CONFIG_KEY, e.localizedMessage))
    }
    try {
      if (jsonObject.has(JSON_UNITY_KEY)) {
        val unityConfigBuilder = UnityConfig.newBuilder()

        // only the symbols_archive_name key is read here.
        val unityKey = jsonObject.getAsJsonObject(JSON_UNITY_KEY)
        if (unityKey.has(JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY)) {
          val archiveName = unityKey[JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY].asString
          // An empty archive name is an error, but an absent key still yields a UnityConfig built
          // without it.
          if (archiveName != null && archiveName.isNotEmpty()) {
            unityConfigBuilder.withSymbolsArchiveName(archiveName)
          } else {
            throw SwazzlerException(
                "Failed to read Unity config. The $JSON_UNITY_KEY:$JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY cannot be an empty string. " +
                    "Please set a valid value or remove the key from your embrace-config.json file.")
          }
        }
        // Any present unity object yields a config, even an empty one like {}.
        unityConfig = unityConfigBuilder.build()
      }
    } catch (e: Exception) {
      throw SwazzlerException(
          String.format(
              "An error occurred when reading %s config: %s", JSON_UNITY_KEY, e.localizedMessage))
    }
    // Keys that are absent stay null; variant name and version come from the constructor, not the
    // JSON.
    return VariantConfiguration(
        appId, apiToken, ndkEnabled, sdkConfig, unityConfig, variantName, variantVersion)
  }

  private fun validateSdkConfig(jsonObject: JsonObject) {
    // try to validate types here without breaking hard for the developer.
    // GSON will still try to coerce types so the developer must take
    // care to set the correct types.
    try {
      if (jsonObject.has(JSON_CRASH_HANDLER_KEY)) {
        // A non-object value here throws from asJsonObject and is only logged by the catch.
        if (jsonObject[JSON_CRASH_HANDLER_KEY].asJsonObject.has("enabled")) {
          validateBoolean(jsonObject[JSON_CRASH_HANDLER_KEY].asJsonObject["enabled"])
        }
      }
    } catch (e: Exception) {
      logger.error(
          String.format(
              "An error occurred when reading %s: %s",
              JSON_CRASH_HANDLER_KEY,
              e.localizedMessage))
    }

    try {
      if (jsonObject.has(JSON_NETWORKING_KEY)) {
        if (jsonObject[JSON_NETWORKING_KEY].asJsonObject.has("capture_request_content_length")) {
          validateBoolean(
              jsonObject[JSON_NETWORKING_KEY].asJsonObject["capture_request_content_length"])
        }
      }
    } catch (e: Exception) {
      logger.error(
          String.format(
              "An error occurred when reading %s: %s", JSON_NETWORKING_KEY, e.localizedMessage))
    }
    try {
      if (jsonObject.has(JSON_SESSION_KEY)) {
        if (jsonObject[JSON_SESSION_KEY].asJsonObject.has("async_end")) {
          validateBoolean(jsonObject[JSON_SESSION_KEY].asJsonObject["async_end"])
        }
        // Shares one try with async_end, so a bad async_end skips this check.
        if (jsonObject[JSON_SESSION_KEY].asJsonObject.has("max_session_seconds")) {
          validateInteger(jsonObject[JSON_SESSION_KEY].asJsonObject["max_session_seconds"])
        }
      }
    } catch (e: Exception) {
      logger.error(
          String.format(
              "An error occurred when reading %s: %s", JSON_SESSION_KEY, e.localizedMessage))
    }
    try {
      if (jsonObject.has(JSON_STARTUP_KEY)) {
        if (jsonObject[JSON_STARTUP_KEY].asJsonObject.has("automatically_end")) {
          validateBoolean(jsonObject[JSON_STARTUP_KEY].asJsonObject["automatically_end"])
        }
        // Shares one try with automatically_end, so a bad automatically_end skips this check.
        if (jsonObject[JSON_STARTUP_KEY].asJsonObject.has("take_screenshot")) {
          validateBoolean(jsonObject[JSON_STARTUP_KEY].asJsonObject["take_screenshot"])
        }
      }
    } catch (e: Exception) {
      logger.error(
          String.format(
              "An error occurred when reading %s: %s", JSON_STARTUP_KEY, e.localizedMessage))
    }
    try {
      if (jsonObject.has(JSON_TAPS_KEY)) {
        if (jsonObject[JSON_TAPS_KEY].asJsonObject.has("capture_coordinates")) {
          validateBoolean(jsonObject[JSON_TAPS_KEY].asJsonObject["capture_coordinates"])
        }
      }
    } catch (e: Exception) {
      logger.error(
          String.format(
              "An error occurred when reading %s: %s", JSON_TAPS_KEY, e.localizedMessage))
    }
  }

  // fails if the element cannot be read as an integer.
  @Throws(JsonParseException::class)
  private fun validateInteger(json: JsonElement): Int {
    return try {
      // asInt may coerce values such as numeric strings or truncate decimals, so this is a loose
      // check.
      json.asInt
    } catch (e: Exception) {
      throw JsonParseException("Invalid integer")
    }
  }

  // accepts real booleans, the strings "true"/"false" (any case) and the numbers 0/1.
  @Throws(JsonParseException::class)
  fun validateBoolean(json: JsonElement?): Boolean {
    // A JsonObject, JsonArray or JsonNull fails this cast with ClassCastException rather than
    // JsonParseException.
    val jsonPrimitive = json as JsonPrimitive
    if (jsonPrimitive.isBoolean) {
      return jsonPrimitive.asBoolean
    } else if (jsonPrimitive.isString) {
      val jsonValue = jsonPrimitive.asString
      if (jsonValue.equals("true", ignoreCase = true)) {
        return true
      } else if (jsonValue.equals("false", ignoreCase = true)) {
        return false
      }
    } else if (jsonPrimitive.isNumber) {
      // asInt truncates, so 1.5 is read as 1 and returns true; 2 or -1 throw.
      return when (jsonPrimitive.asInt) {
        0 -> {
          false
        }
        1 -> {
          true
        }
        else -> {
          throw JsonParseException("Invalid boolean")
        }
      }
    }
    // Reached for strings other than true/false, e.g. "yes" or "".
    throw JsonParseException("Invalid boolean")
  }
}
