/*
 * Keeps a string-to-string map in memory and mirrors it to an AES-GCM encrypted file under the
 * user's home directory, rewriting the whole file on each change. The constructor derives the key
 * with PBKDF2 from a random per-install secret, then loads the file once. When no key file existed
 * yet, it first reads the file under the older passphrase-derived key and moves those entries
 * over. The file holds a fresh 12-byte IV followed by the GCM ciphertext and its 16-byte tag; the
 * plaintext is a JSON object of the entries. Reads come only from the map, while puts and removals
 * call writeAll and clear deletes the file.
 */
package com.jalrovik.icab.shared.data.storage

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * JVM secure storage — stores credentials in an AES-GCM encrypted file at
 * ~/.icab/session.bin, keyed by PBKDF2 from a random secret of this install, kept in
 * ~/.icab/session.key for its owner only, salted with the OS user name.
 */
class SecureStorage {

    private val file: File
    /**
     * Assigned twice in init: first the passphrase key to read an older file, then the
     * install-secret key that every later read and write uses.
     */
    private var secret: SecretKey
    /**
     * In-memory copy of all entries; getString never touches the disk.
     */
    private val data: MutableMap<String, String>

    init {
        val home = System.getProperty("user.home")
        val dir = File("$home/.icab")
        val f = File(dir, "session.bin")
        // Creates ~/.icab if absent, which the later key file and data file writes need.
        f.parentFile?.let { p -> if (!p.exists()) Files.createDirectories(p.toPath()) }
        file = f
        val keyFile = File(dir, "session.key")
        var legacy = emptyMap<String, String>()
        // A missing key file is the only trigger for migration; once installSecret creates it,
        // later starts skip this branch.
        if (!keyFile.exists()) {
            // No install secret yet: a session written under the former fixed passphrase is read
            // once, then rewritten under the new secret.
            secret = deriveKey("STORAGE_PASSPHRASE_PLACEHOLDER")
            legacy = readAll()
        }
        secret = deriveKey(installSecret(keyFile))
        // Contents that decrypt under the install key win; otherwise the entries read under the
        // old key are used and then rewritten with the new key.
        data = readAll().ifEmpty { legacy }.toMutableMap()
        if (legacy.isNotEmpty()) writeAll()
    }

    fun getString(key: String): String? = data[key]

    fun putString(key: String, value: String) {
        data[key] = value
        writeAll()
    }

    fun remove(key: String) {
        if (data.remove(key) != null) writeAll()
    }

    fun clear() {
        data.clear()
        // Deletes the file rather than writing an empty map; the key file stays, so the same key
        // is used afterwards.
        if (file.exists()) file.delete()
    }

    private fun deriveKey(passphrase: String): SecretKey {
        // The salt is the OS user name plus a fixed suffix, so a different user derives a
        // different key from the same secret; 100,000 iterations give a 256-bit key.
        val user = System.getProperty("user.name") + "@icab-mobile"
        val salt = user.toByteArray(Charsets.UTF_8)
        val spec = PBEKeySpec(
            passphrase.toCharArray(), salt, 100_000, 256,
        )
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
    }

    /** Random secret of this install, made on first use; only its owner may read it. */
    private fun installSecret(keyFile: File): String {
        if (!keyFile.exists()) {
            keyFile.createNewFile()
            // Rights are set before the secret is written; a file system without POSIX rights
            // keeps its defaults.
            runCatching { Files.setPosixFilePermissions(keyFile.toPath(), PosixFilePermissions.fromString("rw-------")) }
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            keyFile.writeText(Base64.getEncoder().encodeToString(bytes))
        }
        // The Base64 text itself is the passphrase; it is not decoded back to bytes.
        return keyFile.readText()
    }

    private fun readAll(): Map<String, String> {
        // Files shorter than the IV are treated as empty; a file too short for the tag still
        // reaches decrypt and fails into the catch.
        if (!file.exists() || file.length() < IV_LENGTH) return emptyMap()
        return try {
            val raw = file.readBytes()
            val iv = raw.copyOfRange(0, IV_LENGTH)
            val cipher = raw.copyOfRange(IV_LENGTH, raw.size)
            val json = decrypt(iv, cipher)
            val obj = Json.parseToJsonElement(json).jsonObject
            // Null JSON values become "" and are then dropped, so an entry stored as an empty
            // string does not survive a reload.
            obj.mapValues { (_, v) -> v.jsonPrimitive.contentOrNull ?: "" }
                .filterValues { it.isNotEmpty() }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun writeAll() {
        val obj = buildJsonObject { data.forEach { (k, v) -> put(k, v) } }
        val plain = Json.encodeToString(JsonObject.serializer(), obj).toByteArray(Charsets.UTF_8)
        // A new random IV is used on every write, because GCM must not reuse an IV under the same
        // key.
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = encrypt(iv, plain)
        file.writeBytes(iv + cipher)
    }

    private fun encrypt(iv: ByteArray, plain: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag length is given in bits: 16 bytes times 8 is 128.
        c.init(Cipher.ENCRYPT_MODE, secret, GCMParameterSpec(TAG_LENGTH * 8, iv))
        return c.doFinal(plain)
    }

    private fun decrypt(iv: ByteArray, cipher: ByteArray): String {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(TAG_LENGTH * 8, iv))
        return String(c.doFinal(cipher), Charsets.UTF_8)
    }

    companion object {
        private const val IV_LENGTH = 12
        private const val TAG_LENGTH = 16
    }
}
