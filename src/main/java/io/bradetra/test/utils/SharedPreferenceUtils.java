package io.bradetra.test.utils;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.bradetra.test.domain.EventRule;
import io.bradetra.test.domain.ScoringRule;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared preference keys, and the JSON and encryption steps for the values stored under them. A
 * value is stored as encryptValue(parseObjectToJson(object)) and read back as
 * parseJsonToObject(decryptValue(value), type). The same JSON is the body of REST requests.
 */
public class SharedPreferenceUtils {

    public static final String ENCRYPTED_COPILOT_KEY = "BradeTraCopilotKey";
    public static final String ENCRYPTED_DRIVER_KEY = "BradeTraDriverKey";
    public static final String ENCRYPTED_EVENTS_KEY = "BradeTraEventsKey";
    public static final String ENCRYPTED_LAST_AFTER_HOURS_USE_INFRACTION_KEY = "BradeTraLastAfterHoursUseInfractionKey";
    public static final String ENCRYPTED_LAST_EXCESSIVE_SPEED_INFRACTION_KEY = "BradeTraLastExcessiveSpeedInfractionKey";
    public static final String ENCRYPTED_LEADERBOARD_KEY = "BradeTraLeaderboardKey";
    public static final String ENCRYPTED_LOGIN_KEY = "BradeTraLoginKey";
    public static final String ENCRYPTED_PING_EVENTS_KEY = "BradeTraPingEventsKey";
    public static final String ENCRYPTED_SCORING_RULES_KEY = "BradeTraScoringRulesKey";
    public static final String ENCRYPTED_SERVICE_QUEUE_KEY = "BradeTraServiceQueueKey";

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final String KEY_SEED = "io.bradetra.test:shared-preferences:v1";
    private static final SecretKeySpec KEY = createKey();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Field names are kept as written. Dates are written as epoch milliseconds, so they read back
     * exactly whatever the device locale. InfractionEvent.eventRule is declared as the EventRule
     * interface, which Gson cannot create, so it is written from its runtime class and read back
     * as a ScoringRule, the only rule an InfractionEvent holds.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    out.value(value.getTime());
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    return new Date(in.nextLong());
                }
            }.nullSafe())
            .registerTypeAdapter(EventRule.class, new EventRuleAdapter())
            .create();

    private SharedPreferenceUtils() {}

    public static String parseObjectToJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * A null json gives null.
     */
    public static <T> T parseJsonToObject(String json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }

    /**
     * AES-CBC with a fresh random IV for each call, so the same value encrypts differently each
     * time. Returns Base64 of the IV followed by the cipher text.
     */
    public static String encryptValue(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

            byte[] result = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
            System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // AES-CBC is on every Android device, so this only happens on a broken platform
            throw new IllegalStateException("Cannot encrypt value", e);
        }
    }

    /**
     * Returns null for a value that encryptValue did not produce (not Base64, too short or failing
     * to decrypt), so parseJsonToObject then gives null as for a missing value.
     */
    public static String decryptValue(String value) {
        try {
            byte[] data = Base64.decode(value, Base64.NO_WRAP);
            if (data.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(data, 0, IV_LENGTH));
            byte[] plainText = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The AES-256 key is the SHA-256 digest of a fixed seed, the same on every install.
     */
    private static SecretKeySpec createKey() {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create preferences key", e);
        }
    }

    private static class EventRuleAdapter implements JsonSerializer<EventRule>, JsonDeserializer<EventRule> {
        @Override
        public JsonElement serialize(EventRule src, Type typeOfSrc, JsonSerializationContext context) {
            return context.serialize(src, src.getClass());
        }

        @Override
        public EventRule deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return context.deserialize(json, ScoringRule.class);
        }
    }
}
