/*
 * Drives client sign-up as a sequence of steps that all write into one draft held in a single
 * StateFlow of UI state. The UI first calls submitTelephone and then submitOtp, then fills
 * identity, ID document and credentials through setters, and finally calls submitRegister. Network
 * calls run in viewModelScope and report back through isLoading, error, successMessage and the
 * otpSent, otpVerified and registered flags. The draft is written to the session store only after
 * a phone number is verified, and is removed once the account is created or the user discards it.
 */
package com.jalrovik.icab.shared.presentation.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalrovik.icab.shared.core.ApiResult
import com.jalrovik.icab.shared.core.AppError
import com.jalrovik.icab.shared.core.OTP_CODE_LENGTH
import com.jalrovik.icab.shared.core.PhoneUtils
import com.jalrovik.icab.shared.data.api.BearerTokenCache
import com.jalrovik.icab.shared.data.api.sharedJson
import com.jalrovik.icab.shared.data.model.FileBytes
import com.jalrovik.icab.shared.data.model.RegisterPayload
import com.jalrovik.icab.shared.data.storage.SessionManager
import com.jalrovik.icab.shared.domain.repository.AuthRepository
import com.jalrovik.icab.shared.domain.repository.ClientRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel d'onboarding client : téléphone + OTP, identité, pièce, compte.
 * Le brouillon d'inscription est restauré depuis la session au démarrage.
 */
class OnboardingViewModel(
    private val auth: AuthRepository,
    private val client: ClientRepository,
    private val session: SessionManager,
) : ViewModel() {

    private val _state = MutableStateFlow(OnboardingUiState())
    val state: StateFlow<OnboardingUiState> = _state.asStateFlow()

    /**
     * Restores a saved draft if one exists. A draft that cannot be decoded is dropped by
     * runCatching, and the state keeps its default empty draft.
     */
    init {
        session.loadRegistrationDraft()?.let { raw ->
            runCatching {
                sharedJson.decodeFromString(RegistrationDraft.serializer(), raw)
            }.getOrNull()?.let { draft ->
                _state.update { it.copy(draft = draft) }
            }
        }
    }

    /**
     * Serializes the whole current draft, so call it only after the state update it needs. The
     * setters never call it: their edits stay in memory until the next OTP success.
     */
    private fun persistDraft() {
        val raw = sharedJson.encodeToString(RegistrationDraft.serializer(), _state.value.draft)
        session.saveRegistrationDraft(raw)
    }

    fun setTypeCompte(type: String) {
        _state.update { it.copy(draft = it.draft.copy(typeCompte = type)) }
    }

    fun setNoms(noms: String) {
        _state.update { it.copy(draft = it.draft.copy(noms = noms.trim())) }
    }

    fun setGenre(genre: String) {
        _state.update { it.copy(draft = it.draft.copy(genre = genre)) }
    }

    /**
     * Normalizes the number first. An input PhoneUtils rejects sets an error and makes no network
     * call.
     */
    fun submitTelephone(raw: String) {
        val compact = PhoneUtils.toCompact(raw)
        if (compact == null) {
            _state.update {
                it.copy(error = AppError.InvalidEntries("Numéro de téléphone invalide. Format : +227 XX XX XX XX"))
            }
            return
        }
        // Clears the OTP flags and any old error before the request, so a retry with another
        // number starts from a clean state.
        _state.update {
            it.copy(
                draft = it.draft.copy(telephone = compact),
                isLoading = true, error = null, otpSent = false, otpSkipped = false,
            )
        }
        viewModelScope.launch {
            when (val res = auth.sendOtp(compact)) {
                is ApiResult.Success -> {
                    if (res.data.skipped || !res.data.otpRequired) {
                        // OTP non requis : vérification implicite avec un code vide
                        when (val verify = auth.verifyOtp(compact, "")) {
                            is ApiResult.Success -> {
                                _state.update {
                                    it.copy(
                                        draft = it.draft.copy(otpToken = verify.data.token),
                                        isLoading = false, otpSent = true,
                                        otpVerified = true, otpSkipped = true,
                                    )
                                }
                                persistDraft()
                            }
                            is ApiResult.Failure -> _state.update {
                                it.copy(isLoading = false, error = verify.error)
                            }
                        }
                    } else {
                        // The code was sent and must be entered. otpSent stays true until the UI
                        // calls consumeOtpSent.
                        _state.update {
                            it.copy(isLoading = false, otpSent = true, successMessage = "Code SMS envoyé avec succès !")
                        }
                    }
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = res.error) }
            }
        }
    }

    fun submitOtp(code: String) {
        // Ignores a second submit while a request is still in flight.
        if (_state.value.isLoading) return
        val phone = _state.value.draft.telephone
        // Rejects an unknown phone or a code of the wrong length locally. For example, a code one
        // digit short never reaches the server.
        if (phone == null || code.length != OTP_CODE_LENGTH) {
            _state.update { it.copy(error = AppError.InvalidEntries("Code OTP à 6 chiffres requis.")) }
            return
        }
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val res = auth.verifyOtp(phone, code)) {
                is ApiResult.Success -> {
                    // A number that already has an account stores no token and keeps otpVerified
                    // false, so the flow cannot go on to registration.
                    if (res.data.accountExists) {
                        _state.update {
                            it.copy(
                                isLoading = false, otpVerified = false,
                                error = AppError.CompteExistant(
                                    "Un compte existe déjà avec ce numéro. Connectez-vous ou réinitialisez votre mot de passe.",
                                ),
                            )
                        }
                    } else {
                        _state.update {
                            it.copy(
                                draft = it.draft.copy(otpToken = res.data.token),
                                isLoading = false, otpVerified = true,
                                successMessage = "Numéro vérifié avec succès !",
                            )
                        }
                        // Saved only here, after the token is in the draft, so a restored draft
                        // can skip the OTP step.
                        persistDraft()
                    }
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = res.error) }
            }
        }
    }

    /**
     * Each call replaces the earlier document data. Passing no verso clears any verso set before.
     */
    fun setPiece(type: String, numero: String, recto: FileBytes, verso: FileBytes? = null) {
        _state.update {
            it.copy(
                draft = it.draft.copy(
                    pieceType = type,
                    pieceNumero = numero.trim(),
                    pieceRecto = recto,
                    pieceVerso = verso,
                ),
            )
        }
    }

    fun setEmail(email: String) {
        _state.update { it.copy(draft = it.draft.copy(email = email.trim().lowercase())) }
    }

    fun setPassword(password: String) {
        _state.update { it.copy(draft = it.draft.copy(password = password)) }
    }

    /** Finalise l'inscription (register → profil → session). */
    fun submitRegister() {
        val d = _state.value.draft
        // Checks the required fields in a fixed order and reports only the first one missing. If
        // both the phone and the name are absent, the message names "Téléphone". Email, gender,
        // account type and verso are optional.
        val missing = when {
            d.telephone == null -> "Téléphone"
            d.otpToken == null -> "OTP vérifié"
            d.noms.isNullOrBlank() -> "Nom"
            d.pieceType == null -> "Type de pièce"
            d.pieceNumero == null -> "Numéro de pièce"
            d.pieceRecto == null -> "Photo recto de la pièce"
            d.password.isNullOrBlank() -> "Mot de passe"
            else -> null
        }
        if (missing != null) {
            _state.update {
                it.copy(error = AppError.InvalidEntries("Champ obligatoire manquant : $missing"))
            }
            return
        }
        // Each !! below refers to a field the check above proved non-null. The password is sent
        // both as the password and as its confirmation.
        val payload = RegisterPayload(
            noms = d.noms!!,
            telephone = d.telephone!!,
            email = d.email,
            genre = d.genre,
            type = d.typeCompte ?: OnboardingValues.TYPE_PARTICULIER,
            password = d.password!!,
            confirmPassword = d.password!!,
            pieceType = d.pieceType!!,
            pieceNumero = d.pieceNumero!!,
            pieceRecto = d.pieceRecto!!,
            pieceVerso = d.pieceVerso,
            otpCode = "",
            otpToken = d.otpToken!!,
        )
        _state.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            when (val res = auth.register(payload)) {
                is ApiResult.Success -> {
                    // Puts the new token in the cache before the profile fetch that follows.
                    BearerTokenCache.update(res.data.token)
                    when (val profile = client.getProfile()) {
                        is ApiResult.Success -> {
                            // The session starts and the draft is deleted only when the profile is
                            // also fetched. If the profile fetch fails, the saved draft stays and
                            // the token stays cached.
                            session.login(res.data.token, profile.data)
                            session.clearRegistrationDraft()
                            _state.update {
                                it.copy(
                                    isLoading = false,
                                    registered = true,
                                    successMessage = "Compte créé avec succès ! Bienvenue sur eCab.",
                                )
                            }
                        }
                        is ApiResult.Failure -> _state.update {
                            it.copy(isLoading = false, error = profile.error)
                        }
                    }
                }
                is ApiResult.Failure -> _state.update { it.copy(isLoading = false, error = res.error) }
            }
        }
    }

    /**
     * The dismiss and consume functions reset one-shot fields once the UI has shown or acted on
     * them.
     */
    fun dismissError() = _state.update { it.copy(error = null) }
    fun dismissSuccess() = _state.update { it.copy(successMessage = null) }
    fun consumeOtpSent() = _state.update { it.copy(otpSent = false) }
    fun consumeOtpVerified() = _state.update { it.copy(otpVerified = false) }

    /**
     * Removes both the saved draft and all in-memory progress, flags included.
     */
    fun discardRegistration() {
        session.clearRegistrationDraft()
        _state.value = OnboardingUiState()
    }
}
