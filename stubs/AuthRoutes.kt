/*
 * Stand-in for the real backend: auth routes (password change, identity document, SMS codes,
 * registration, password reset). No SMS leaves: each code is printed on the console and kept in
 * Store.lastSms.
 */
package stub

import com.jalrovik.icab.shared.core.ERR_COMPTE_EXISTANT
import com.jalrovik.icab.shared.core.ERR_IDENTIFIANTS_INVALIDES
import com.jalrovik.icab.shared.core.ERR_INVALID_ENTRIES
import com.jalrovik.icab.shared.core.ERR_NOT_FOUND
import com.jalrovik.icab.shared.core.ERR_OTP_EXPIRED
import com.jalrovik.icab.shared.core.ERR_OTP_INVALID
import com.jalrovik.icab.shared.core.ERR_OTP_MAX_ATTEMPTS
import com.jalrovik.icab.shared.core.ERR_OTP_RATE_LIMITED
import com.jalrovik.icab.shared.core.OTP_CODE_LENGTH
import com.jalrovik.icab.shared.core.OTP_EXPIRY_MINUTES
import com.jalrovik.icab.shared.core.OTP_RESEND_DELAY_SECONDS
import com.jalrovik.icab.shared.core.PIECE_EN_ATTENTE
import com.jalrovik.icab.shared.data.model.ChangePasswordBody
import com.jalrovik.icab.shared.data.model.GenericSuccess
import com.jalrovik.icab.shared.data.model.OtpSendRequest
import com.jalrovik.icab.shared.data.model.OtpSendResponse
import com.jalrovik.icab.shared.data.model.OtpVerifyRequest
import com.jalrovik.icab.shared.data.model.OtpVerifyResponse
import com.jalrovik.icab.shared.data.model.PasswordResetConfirmBody
import com.jalrovik.icab.shared.data.model.PasswordResetRequestBody
import com.jalrovik.icab.shared.data.model.PhotoDoc
import com.jalrovik.icab.shared.data.model.PieceIdentite
import com.jalrovik.icab.shared.data.model.RegisterResponse
import com.jalrovik.icab.shared.data.realtime.SseData
import com.jalrovik.icab.shared.data.realtime.SseMessage
import io.ktor.http.ContentDisposition
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.utils.io.readRemaining
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.io.readByteArray

private const val MAX_OTP_ATTEMPTS = 5
private const val MIN_PASSWORD = 6
private val PHONE = Regex("""\+227\d{8}""")

/** Code SMS en cours pour un numéro. */
private class Otp(val code: String, val sentAt: Instant) {
    var attempts = 0
}

/** État propre à ces routes : le code en cours par numéro. */
private object OtpStore {
    val random = SecureRandom()
    val codes = ConcurrentHashMap<String, Otp>()
}

/**
 * Codes exigés ? Propriété `stub.otpRequired`, sinon variable `STUB_OTP_REQUIRED`, sinon vrai ;
 * relu à chaque requête.
 */
private fun otpRequired() = (System.getProperty("stub.otpRequired") ?: System.getenv("STUB_OTP_REQUIRED")) != "false"

fun Route.authRoutes() {
    post("/me/password") {
        val account = call.account() ?: return@post
        val body = call.receiveOrNull<ChangePasswordBody>()
            ?: return@post call.fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Champs manquants.")
        if (body.currentPassword != account.password) {
            return@post call.fail(HttpStatusCode.BadRequest, ERR_IDENTIFIANTS_INVALIDES, "Mot de passe actuel incorrect.")
        }
        if (body.newPassword.length < MIN_PASSWORD) return@post call.shortPassword()
        account.password = body.newPassword
        call.ok(GenericSuccess())
    }

    post("/me/piece") {
        val account = call.account(ROLE_CLIENT) ?: return@post
        val form = call.form()
        val type = form.fields["type"]
        val numero = form.fields["numero"]
        val recto = form.files["photoRecto"]
        if (type.isNullOrBlank() || numero.isNullOrBlank() || recto == null) {
            return@post call.fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Type, numéro et photo recto requis.")
        }
        account.pieceIdentite = piece(account.id, type, numero, recto, form.files["photoVerso"])
        account.statutPiece = PIECE_EN_ATTENTE
        Store.events.tryEmit(account.id to SseMessage("client_updated", SseData()))
        call.ok(account.toClientUser())
    }

    post("/auth/otp/send") {
        val phone = call.receiveOrNull<OtpSendRequest>()?.phone.orEmpty()
        if (!otpRequired()) {
            if (!PHONE.matches(phone)) return@post call.badPhone()
            return@post call.ok(OtpSendResponse(sent = false, skipped = true, otpRequired = false))
        }
        call.sendCode(phone)
    }

    post("/auth/otp/verify") {
        val body = call.receiveOrNull<OtpVerifyRequest>()
            ?: return@post call.fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Numéro et code requis.")
        val skipped = !otpRequired() && body.code.isEmpty()
        if (skipped && !PHONE.matches(body.phone)) return@post call.badPhone()
        if (!skipped && !call.checkCode(body.phone, body.code)) return@post
        val token = UUID.randomUUID().toString()
        Store.otpTokens[token] = body.phone
        val exists = Store.clientByPhone(body.phone) != null
        call.ok(OtpVerifyResponse(verified = true, token = token, accountExists = exists, skipped = skipped))
    }

    post("/auth/register") { call.register() }

    post("/auth/password-reset/request") {
        val phone = call.receiveOrNull<PasswordResetRequestBody>()?.telephone.orEmpty()
        if (Store.accounts.values.none { it.telephone == phone }) {
            return@post call.fail(HttpStatusCode.NotFound, ERR_NOT_FOUND, "Aucun compte avec ce numéro.")
        }
        call.sendCode(phone)
    }

    // La réinitialisation exige toujours un code, même si stub.otpRequired vaut false.
    post("/auth/password-reset/confirm") {
        val body = call.receiveOrNull<PasswordResetConfirmBody>()
            ?: return@post call.fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Champs manquants.")
        val accounts = Store.accounts.values.filter { it.telephone == body.telephone }
        if (accounts.isEmpty()) return@post call.fail(HttpStatusCode.NotFound, ERR_NOT_FOUND, "Aucun compte avec ce numéro.")
        if (body.password.length < MIN_PASSWORD) return@post call.shortPassword()
        if (!call.checkCode(body.telephone, body.otpCode)) return@post
        accounts.forEach { it.password = body.password }
        call.ok(GenericSuccess())
    }
}

/**
 * POST /auth/register : X-OTP-Token vérifié pour ce numéro, champs requis, pas de client existant.
 * Crée le client (pièce en attente) et lui rattache ses courses d'invité.
 */
private suspend fun ApplicationCall.register() {
    val otpToken = request.headers["X-OTP-Token"].orEmpty()
    val form = form()
    val f = form.fields
    val telephone = f["telephone"].orEmpty()
    if (telephone.isEmpty() || Store.otpTokens[otpToken] != telephone) {
        return fail(HttpStatusCode.Unauthorized, ERR_OTP_INVALID, "Numéro non vérifié.")
    }
    val required = listOf("noms", "type", "password", "confirmPassword", "pieceType", "pieceNumero")
    val recto = form.files["pieceRecto"]
    if (required.any { f[it].isNullOrBlank() } || recto == null) {
        return fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Champs obligatoires manquants.")
    }
    if (f["password"] != f["confirmPassword"]) {
        return fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Les mots de passe ne correspondent pas.")
    }
    if (Store.clientByPhone(telephone) != null) {
        return fail(HttpStatusCode.Conflict, ERR_COMPTE_EXISTANT, "Un compte existe déjà avec ce numéro.")
    }
    val id = UUID.randomUUID().toString()
    val account = Account(
        id = id, role = ROLE_CLIENT, code = "CL-" + id.take(8).uppercase(), noms = f["noms"]!!,
        telephone = telephone, password = f["password"]!!, email = f["email"], genre = f["genre"], type = f["type"],
        statutPiece = PIECE_EN_ATTENTE,
        pieceIdentite = piece(id, f["pieceType"]!!, f["pieceNumero"]!!, recto, form.files["pieceVerso"]),
    )
    Store.accounts[id] = account
    Store.otpTokens.remove(otpToken)
    val guest = Store.courses.filter { it.guestPhone == telephone && it.clientId == null }
    guest.forEach {
        it.clientId = id
        it.course = it.course.copy(client = Store.embeddedClient(account))
    }
    ok(RegisterResponse(clientId = id, code = account.code, coursesRattachees = guest.size, token = Store.issueToken(account)))
}

/** Envoie un nouveau code à [phone], au plus un par OTP_RESEND_DELAY_SECONDS. */
private suspend fun ApplicationCall.sendCode(phone: String) {
    if (!PHONE.matches(phone)) return badPhone()
    val now = Instant.now()
    val otp = Otp("%06d".format(OtpStore.random.nextInt(1_000_000)), now)
    val previous = OtpStore.codes.compute(phone) { _, old ->
        if (old != null && old.sentAt.plusSeconds(OTP_RESEND_DELAY_SECONDS.toLong()).isAfter(now)) old else otp
    }
    if (previous !== otp) {
        return fail(HttpStatusCode.TooManyRequests, ERR_OTP_RATE_LIMITED, "Patientez avant de demander un nouveau code.")
    }
    Store.lastSms[phone] = otp.code
    println("[stub] SMS to $phone : code ${otp.code}")
    ok(OtpSendResponse(sent = true))
}

/**
 * Vérifie [code] pour [phone] : vrai et code consommé si juste, sinon répond l'erreur
 * (OTP_INVALID, OTP_EXPIRED, OTP_MAX_ATTEMPTS à la 5e erreur, le code étant alors annulé).
 */
private suspend fun ApplicationCall.checkCode(phone: String, code: String): Boolean {
    val otp = OtpStore.codes[phone]
    val error = when {
        otp == null || otp.attempts >= MAX_OTP_ATTEMPTS -> ERR_OTP_INVALID
        otp.sentAt.plusSeconds(OTP_EXPIRY_MINUTES * 60L).isBefore(Instant.now()) -> ERR_OTP_EXPIRED
        code.length == OTP_CODE_LENGTH && code == otp.code -> null
        ++otp.attempts >= MAX_OTP_ATTEMPTS -> ERR_OTP_MAX_ATTEMPTS
        else -> ERR_OTP_INVALID
    }
    // Consommé ou annulé : le compte à rebours de renvoi reste, seul le code ne vaut plus.
    if (error != ERR_OTP_INVALID) otp?.attempts = MAX_OTP_ATTEMPTS
    when (error) {
        null -> return true
        ERR_OTP_EXPIRED -> fail(HttpStatusCode.BadRequest, error, "Le code a expiré.")
        ERR_OTP_MAX_ATTEMPTS -> fail(HttpStatusCode.TooManyRequests, error, "Trop de tentatives.")
        else -> fail(HttpStatusCode.BadRequest, error, "Code de vérification invalide.")
    }
    return false
}

private suspend fun ApplicationCall.badPhone() =
    fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Numéro invalide : +227 suivi de 8 chiffres.")

private suspend fun ApplicationCall.shortPassword() =
    fail(HttpStatusCode.BadRequest, ERR_INVALID_ENTRIES, "Le mot de passe doit faire au moins 6 caractères.")

private suspend inline fun <reified T : Any> ApplicationCall.receiveOrNull(): T? = runCatching { receive<T>() }.getOrNull()

/** Fichier reçu : extension tirée du nom, sinon du type MIME. */
private class Upload(val extension: String)

private class Form(val fields: Map<String, String>, val files: Map<String, Upload>)

/** Lit un formulaire multipart : champs texte et fichiers (non vides). */
private suspend fun ApplicationCall.form(): Form {
    val fields = mutableMapOf<String, String>()
    val files = mutableMapOf<String, Upload>()
    runCatching {
        receiveMultipart().forEachPart { part ->
            val name = part.name
            when (part) {
                is PartData.FormItem -> if (name != null) fields[name] = part.value
                is PartData.FileItem -> {
                    val size = part.provider().readRemaining().readByteArray().size
                    val filename = part.originalFileName
                        ?: part.headers.getAll(HttpHeaders.ContentDisposition).orEmpty()
                            .firstNotNullOfOrNull { ContentDisposition.parse(it).parameter("filename") }
                    val ext = filename?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }
                        ?: part.contentType?.contentSubtype ?: "bin"
                    if (name != null && size > 0) files[name] = Upload(ext.lowercase())
                }
                else -> {}
            }
            part.dispose()
        }
    }
    return Form(fields, files)
}

/** Pièce d'identité en attente de validation ; photos sous /uploads/<id>-recto.<ext>. */
private fun piece(id: String, type: String, numero: String, recto: Upload, verso: Upload?) = PieceIdentite(
    type = type, numero = numero, statutValidation = PIECE_EN_ATTENTE,
    photoRecto = PhotoDoc("/uploads/$id-recto.${recto.extension}", extension = recto.extension),
    photoVerso = verso?.let { PhotoDoc("/uploads/$id-verso.${it.extension}", extension = it.extension) },
    uploadedAt = Instant.now().toString(),
)
