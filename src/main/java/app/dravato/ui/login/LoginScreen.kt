/*
 * Draws the sign-in wizard from one LoginUiState snapshot collected from the view model, and hands
 * every edit and button press back to a view-model method. Apart from scroll position, only the
 * date picker's open flag and selection are kept here. state.step picks which step composable
 * fills the scrolling column, and the banner above it reports the last error. loginBack turns the
 * same state into both the on-screen Back button and the system Back handler, so the two cannot
 * disagree. The cleartext warning dialog is drawn over every step whenever the state asks for it,
 * and SecretField and SubmitButton give all steps the same hide/show toggle and busy spinner.
 */
package app.dravato.ui.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.dravato.R
import app.dravato.ui.TestTags
import app.dravato.ui.dialogTestTags
import app.dravato.ui.edit.localDateFromDatePickerMillis

/**
 * The sign-in wizard: mode chooser, then the device, server (URL and credentials) or cloud steps.
 * All state lives in [viewModel]; [onSignedIn] runs once per [LoginEvent.SignedIn].
 */
@Composable
fun LoginScreen(onSignedIn: () -> Unit, viewModel: LoginViewModel) {
    // Collection pauses while the lifecycle is below STARTED; on return the latest state is read,
    // so states emitted in the background in between are never drawn.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed only on viewModel, so the collector starts once per view-model instance; a different
    // onSignedIn lambda passed on a later recomposition is not picked up by the collector already
    // running.
    LaunchedEffect(viewModel) { viewModel.events.collect(SignedInCollector(onSignedIn)) }
    // Rebuilt on every recomposition from the current state; the same value drives the Back button
    // below and the BackHandler, and null disables both.
    val back = loginBack(state, viewModel)
    // On the mode chooser Back leaves the app as usual.
    BackHandler(enabled = back != null) { back?.invoke() }

    // The art is placed first so the form column draws over it; the cleartext dialog sits outside
    // this Box.
    Box(Modifier.fillMaxSize().testTag(TestTags.LOGIN)) {
        // Decorative background art, faint behind the form.
        Image(
            painterResource(R.drawable.dravato_login_art),
            contentDescription = null,
            modifier = Modifier.align(Alignment.BottomEnd).size(160.dp).alpha(0.15f)
                .testTag(TestTags.LOGIN_BACKGROUND_ART),
        )
        // Scroll is applied before padding, so the 24dp padding scrolls with the content instead
        // of staying fixed at the edges; the 12dp spacing also separates the header row, the
        // banner and the step fields.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The Back button appears only when loginBack returned an action, so on the mode
            // chooser the logo sits alone at the start of the row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (back != null) {
                    TextButton(onClick = back, modifier = Modifier.testTag(TestTags.LOGIN_BACK)) { Text("Back") }
                }
                Image(
                    painterResource(R.drawable.dravato_login_badge),
                    contentDescription = "Dravato",
                    modifier = Modifier.size(48.dp).testTag(TestTags.LOGIN_LOGO),
                )
            }
            // httpErrorStatus is passed with every banner, but only the HTTP_ERROR text uses it.
            state.banner?.let { LoginBannerRow(it, state.httpErrorStatus) }
            // Each LoginStep value has its own branch, and a new step needs one here to be shown.
            // Each step function emits its children straight into this Column, so they share its
            // 12dp spacing.
            when (state.step) {
                LoginStep.MODE -> ModeStep(state, viewModel)
                LoginStep.DEVICE_CHILD -> ChildStep(state, viewModel)
                LoginStep.URL -> UrlStep(state, viewModel)
                LoginStep.CREDENTIALS -> CredentialsStep(state, viewModel)
                LoginStep.CLOUD_ENTRY -> CloudStep(state, viewModel)
            }
        }
    }

    // The dialog stays on screen until the view model clears cleartextWarningVisible; its buttons
    // and its dismissal only call into the view model.
    if (state.cleartextWarningVisible) {
        // Dismissing by tapping outside or pressing Back goes through CleartextCancelAltAction, a
        // separate object from the Cancel button's CleartextCancelAction.
        AlertDialog(
            onDismissRequest = CleartextCancelAltAction(viewModel),
            confirmButton = {
                TextButton(
                    onClick = CleartextContinueAction(viewModel),
                    modifier = Modifier.testTag(TestTags.LOGIN_CLEARTEXT_CONTINUE),
                ) { Text("Continue anyway") }
            },
            dismissButton = { TextButton(onClick = CleartextCancelAction(viewModel)) { Text("Cancel") } },
            title = { Text("Unencrypted connection") },
            text = {
                Text("This address uses http://. Your password and data will travel unencrypted over the network.")
            },
            modifier = Modifier.testTag(TestTags.LOGIN_CLEARTEXT_DIALOG).dialogTestTags(),
        )
    }
}

/** The step's Back action, or null on the mode chooser. */
private fun loginBack(state: LoginUiState, viewModel: LoginViewModel): (() -> Unit)? = when {
    // Branches are checked in order and the first match wins. On the mode chooser the result is
    // null, which hides the Back button and disables the BackHandler, so the system handles Back.
    state.step == LoginStep.MODE -> null
    // From credentials, Back returns to the URL step rather than all the way to the mode chooser.
    state.step == LoginStep.CREDENTIALS -> viewModel::onBackToUrl
    // Only the VERIFY sub-step of account creation steps back inside the cloud screen. Every other
    // case falls through to the mode chooser: for example the cloud SIGN_IN tab, the GENERATE
    // sub-step, the child step and the URL step.
    state.step == LoginStep.CLOUD_ENTRY && state.cloudTab == CloudTab.CREATE_ACCOUNT &&
        state.cloudPassphraseStep == PassphraseStep.VERIFY -> viewModel::onCloudPassphraseBack
    else -> BackToModeAction(viewModel)
}

@Composable
private fun LoginBannerRow(banner: LoginBanner, httpStatus: Int) {
    // The when is used as an expression over LoginBanner, so every banner value needs a text here.
    val text = when (banner) {
        LoginBanner.UNREACHABLE -> "Can't reach the server. Check the address and your connection."
        LoginBanner.BAD_CREDENTIALS -> "Sign-in failed: the user name, password or key was not accepted."
        LoginBanner.NO_CHILDREN -> "This account has no children yet. Add one on the server first."
        LoginBanner.HTTP_ERROR -> "The server answered with an error (HTTP $httpStatus)."
        LoginBanner.SESSION_EXPIRED -> "Your session has expired. Please sign in again."
        LoginBanner.USERNAME_TAKEN -> "That user name is already taken."
        LoginBanner.WRONG_PASSPHRASE -> "Wrong passphrase: your data could not be unlocked."
    }
    // Drawn in the error container colours whatever the banner, SESSION_EXPIRED included.
    Surface(
        modifier = Modifier.fillMaxWidth().testTag(TestTags.LOGIN_ERROR_BANNER),
        color = MaterialTheme.colorScheme.errorContainer,
        shape = MaterialTheme.shapes.small,
    ) {
        Text(
            text,
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}

@Composable
private fun ModeStep(state: LoginUiState, viewModel: LoginViewModel) {
    // Holds no state of its own. Each button reports its LoginMode to the view model, and the step
    // shown next comes from the state that follows.
    Text("How do you want to keep your log?", style = MaterialTheme.typography.headlineSmall)
    ModeButton("On this device only", TestTags.LOGIN_MODE_DEVICE) { viewModel.onModeSelected(LoginMode.DEVICE) }
    ModeButton("With my Baby Buddy server", TestTags.LOGIN_MODE_SERVER) { viewModel.onModeSelected(LoginMode.SERVER) }
    // Without a cloud sign-in the cloud route is hidden.
    if (state.cloudAvailable) {
        ModeButton("With a Dravato Cloud account", TestTags.LOGIN_MODE_CLOUD) { viewModel.onModeSelected(LoginMode.CLOUD) }
    }
}

@Composable
private fun ModeButton(label: String, tag: String, onClick: () -> Unit) {
    // Full width, so the mode buttons line up as a stacked list.
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().testTag(tag)) { Text(label) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChildStep(state: LoginUiState, viewModel: LoginViewModel) {
    // Plain remember, not rememberSaveable, so an open picker closes after a configuration change
    // such as rotation.
    var picking by remember { mutableStateOf(false) }
    Text("Who are you tracking?", style = MaterialTheme.typography.headlineSmall)
    OutlinedTextField(
        value = state.childName,
        onValueChange = viewModel::onChildNameChange,
        label = { Text("Child's name") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag(TestTags.LOGIN_CHILD_NAME),
    )
    // The typed text goes to the view model unchanged. The error outline and the choice of hint
    // line both follow state.childBirthDateValid.
    OutlinedTextField(
        value = state.childBirthDate,
        onValueChange = viewModel::onChildBirthDateChange,
        label = { Text("Birth date (optional)") },
        placeholder = { Text("yyyy-mm-dd") },
        singleLine = true,
        isError = !state.childBirthDateValid,
        supportingText = {
            Text(if (state.childBirthDateValid) "Leave blank for today." else "Enter a past date as yyyy-mm-dd.")
        },
        trailingIcon = {
            IconButton(onClick = { picking = true }, modifier = Modifier.testTag(TestTags.LOGIN_CHILD_DATE_PICK)) {
                Icon(Icons.Filled.CalendarMonth, contentDescription = "Pick date")
            }
        },
        modifier = Modifier.fillMaxWidth().testTag(TestTags.LOGIN_CHILD_BIRTH_DATE),
    )
    // Disabled while submitting as well as until canStartTracking holds, so a second tap cannot
    // reach startTracking while the spinner shows.
    SubmitButton("Start tracking", TestTags.LOGIN_CHILD_SUBMIT, state.canStartTracking && !state.submitting, state.submitting) {
        viewModel.startTracking()
    }
    if (picking) {
        // Remembered inside the if, so the selection is dropped when the dialog closes and the
        // picker opens empty each time, not at a date already typed.
        val pickerState = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    picking = false
                    pickerState.selectedDateMillis?.let {
                        // Confirming with nothing selected only closes the dialog. A picked date
                        // goes through the same onChildBirthDateChange as typing, so the view
                        // model checks it exactly as it checks typed text.
                        viewModel.onChildBirthDateChange(localDateFromDatePickerMillis(it).toString())
                    }
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { Text("Cancel") } },
        ) {
            // A null title removes the picker's default title slot.
            DatePicker(state = pickerState, title = null)
        }
    }
}

@Composable
private fun UrlStep(state: LoginUiState, viewModel: LoginViewModel) {
    Text("Your server", style = MaterialTheme.typography.headlineSmall)
    // The raw text is kept in serverUrl, while the hint shows normalizedServer, the form derived
    // from it.
    OutlinedTextField(
        value = state.serverUrl,
        onValueChange = viewModel::onServerUrlChange,
        label = { Text("Server address") },
        placeholder = { Text("babybuddy.example.com") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        supportingText = if (state.showNormalizationHint) {
            { Text("Will connect to ${state.normalizedServer?.url}") }
        } else {
            // Null removes the supporting-text slot entirely, so the field reserves no space for
            // it when there is no hint.
            null
        },
        modifier = Modifier.fillMaxWidth().testTag(TestTags.LOGIN_SERVER_URL),
    )
    // Unlike the child step, enabling rests on canContinue alone, so whether a tap is blocked
    // during a check depends on how the view model sets canContinue while verifying.
    SubmitButton(if (state.verifying) "Checking…" else "Continue", TestTags.LOGIN_CONTINUE, state.canContinue, state.verifying) {
        viewModel.onContinueFromUrl()
    }
}

@Composable
private fun CredentialsStep(state: LoginUiState, viewModel: LoginViewModel) {
    Text("Sign in", style = MaterialTheme.typography.headlineSmall)
    // An HTTP error while checking the address still lets the user try to sign in.
    val answered = if (state.httpErrorStatus != 0 && state.banner == null) " (answered HTTP ${state.httpErrorStatus})" else ""
    // The suffix shows only when a status was recorded and no banner is up; 0 means no status. For
    // example, status 503 with no banner shows "Server: <url> (answered HTTP 503)", while with a
    // banner up the suffix is dropped.
    Text(
        "Server: ${state.verifiedServerUrl}$answered",
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.testTag(TestTags.LOGIN_SERVER_VERIFIED),
    )
    // Both modes use state.passwordVisible and the same ServerPasswordToggle, so a shown secret
    // stays shown after switching between API key and password.
    if (state.apiKeyMode) {
        SecretField(state.apiKey, viewModel::onApiKeyChange, "API key", state.passwordVisible, ServerPasswordToggle(viewModel), TestTags.LOGIN_API_KEY)
    } else {
        OutlinedTextField(
            value = state.username,
            onValueChange = viewModel::onUsernameChange,
            label = { Text("User name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag(TestTags.LOGIN_USERNAME),
        )
        SecretField(state.password, viewModel::onPasswordChange, "Password", state.passwordVisible, ServerPasswordToggle(viewModel), TestTags.LOGIN_PASSWORD)
    }
    // The label names the mode the tap switches to, not the current one.
    TextButton(onClick = viewModel::onApiKeyModeToggle, modifier = Modifier.testTag(TestTags.LOGIN_ADVANCED_TOGGLE)) {
        Text(if (state.apiKeyMode) "Use user name and password" else "Advanced: use an API key")
    }
    // The same submit() serves the cloud steps. This call passes nothing, so which sign-in runs
    // comes from the view model's state.
    SubmitButton("Sign in", TestTags.LOGIN_SUBMIT, state.canSubmit, state.submitting) { viewModel.submit() }
}

@Composable
private fun CloudStep(state: LoginUiState, viewModel: LoginViewModel) {
    Text("Dravato Cloud", style = MaterialTheme.typography.headlineSmall)
    // The index is the enum ordinal, so CloudTab's declaration order must stay SIGN_IN then
    // CREATE_ACCOUNT to match the tab order below.
    TabRow(selectedTabIndex = state.cloudTab.ordinal) {
        Tab(
            selected = state.cloudTab == CloudTab.SIGN_IN,
            onClick = { viewModel.onCloudTabChange(CloudTab.SIGN_IN) },
            text = { Text("Sign in") },
            modifier = Modifier.testTag(TestTags.LOGIN_CLOUD_TAB_SIGNIN),
        )
        Tab(
            selected = state.cloudTab == CloudTab.CREATE_ACCOUNT,
            onClick = { viewModel.onCloudTabChange(CloudTab.CREATE_ACCOUNT) },
            text = { Text("Create account") },
            modifier = Modifier.testTag(TestTags.LOGIN_CLOUD_TAB_CREATE),
        )
    }
    // One username field serves both tabs, so a name typed on one tab is still there after
    // switching.
    OutlinedTextField(
        value = state.cloudUsername,
        onValueChange = viewModel::onCloudUsernameChange,
        label = { Text("User name") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag(TestTags.LOGIN_CLOUD_USERNAME),
    )
    // The password shares state.passwordVisible with the server step, while the passphrase has its
    // own cloudPassphraseVisible, so each can be shown independently.
    if (state.cloudTab == CloudTab.SIGN_IN) {
        SecretField(state.cloudPassword, viewModel::onCloudPasswordChange, "Password", state.passwordVisible, CloudSignInPasswordToggle(viewModel), TestTags.LOGIN_CLOUD_PASSWORD)
        SecretField(state.cloudPassphrase, viewModel::onCloudPassphraseChange, "Passphrase", state.cloudPassphraseVisible, CloudSignInPassphraseToggle(viewModel), TestTags.LOGIN_CLOUD_PASSPHRASE)
        SubmitButton("Sign in", TestTags.LOGIN_CLOUD_SUBMIT, state.canSubmitCloud, state.submitting) { viewModel.submit() }
    } else {
        // Same cloudPassword value as the sign-in tab; only the toggle action object differs, so a
        // typed password survives a tab switch.
        SecretField(state.cloudPassword, viewModel::onCloudPasswordChange, "Password", state.passwordVisible, CloudCreatePasswordToggle(viewModel), TestTags.LOGIN_CLOUD_PASSWORD)
        // Only the error outline follows contactEmailValid. Nothing here blocks input, so any gate
        // on submitting rests with canSubmitCloud.
        OutlinedTextField(
            value = state.contactEmail,
            onValueChange = viewModel::onContactEmailChange,
            label = { Text("Contact e-mail (optional)") },
            singleLine = true,
            isError = !state.contactEmailValid,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth().testTag(TestTags.LOGIN_CONTACT_EMAIL),
        )
        // GENERATE and VERIFY are the two passphrase sub-steps; VERIFY is also the case that
        // loginBack turns into onCloudPassphraseBack.
        if (state.cloudPassphraseStep == PassphraseStep.GENERATE) {
            CreatePassphrase(state, viewModel)
        } else {
            VerifyPassphrase(state, viewModel)
        }
    }
    // Placed outside the tab branches, so the notice appears under both Sign in and Create
    // account.
    Text(
        "Your entries are encrypted on this device with your passphrase before they are uploaded. " +
            "The service cannot read them, and a lost passphrase cannot be recovered.",
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.testTag(TestTags.LOGIN_CLOUD_SERVICE_NOTICE),
    )
}

@Composable
private fun CreatePassphrase(state: LoginUiState, viewModel: LoginViewModel) {
    // The message follows cloudCreatePassphraseCustom: the minimum-length rule in custom mode, the
    // write-it-down advice for a generated passphrase.
    Text(
        if (state.cloudCreatePassphraseCustom) "Choose a passphrase of at least 8 characters." else "Your passphrase. Write it down somewhere safe.",
        style = MaterialTheme.typography.bodyMedium,
    )
    // A generated passphrase is read-only; "Create my own" empties it for typing.
    SecretField(
        state.cloudCreatePassphrase, viewModel::onCloudCreatePassphraseChange, "Passphrase",
        state.cloudPassphraseVisible, GeneratePassphraseToggle(viewModel), TestTags.LOGIN_CLOUD_PASSPHRASE_GENERATE,
        readOnly = !state.cloudCreatePassphraseCustom,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Regenerate is hidden once the user chooses their own passphrase, while Create my own
        // stays visible in both modes.
        if (!state.cloudCreatePassphraseCustom) {
            TextButton(onClick = PassphraseRegenerateAction(viewModel), modifier = Modifier.testTag(TestTags.LOGIN_CLOUD_PASSPHRASE_REGEN)) {
                Text("Regenerate")
            }
        }
        TextButton(onClick = PassphraseCreateOwnAction(viewModel), modifier = Modifier.testTag(TestTags.LOGIN_CLOUD_PASSPHRASE_CUSTOM)) {
            Text("Create my own")
        }
    }
    // busy is fixed at false, so this button never shows a spinner; canContinuePassphrase alone
    // enables it.
    SubmitButton("Continue", TestTags.LOGIN_CLOUD_PASSPHRASE_CONTINUE, state.canContinuePassphrase, false) {
        viewModel.onCloudPassphraseContinue()
    }
}

@Composable
private fun VerifyPassphrase(state: LoginUiState, viewModel: LoginViewModel) {
    Text("Type your passphrase again to confirm you have it.", style = MaterialTheme.typography.bodyMedium)
    // isError and the warning text below both follow cloudVerifyMismatch, so they appear and clear
    // together.
    SecretField(
        state.cloudPassphraseVerify, viewModel::onCloudPassphraseVerifyChange, "Passphrase again",
        state.cloudPassphraseVisible, VerifyPassphraseToggle(viewModel), TestTags.LOGIN_CLOUD_PASSPHRASE_VERIFY,
        isError = state.cloudVerifyMismatch,
    )
    if (state.cloudVerifyMismatch) {
        Text(
            "This does not match your passphrase.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.testTag(TestTags.LOGIN_CLOUD_PASSPHRASE_WARNING),
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // This is the same onCloudPassphraseBack as loginBack's VERIFY branch, so this button, the
        // header Back and the system Back all act alike here.
        TextButton(onClick = viewModel::onCloudPassphraseBack, modifier = Modifier.testTag(TestTags.LOGIN_CLOUD_PASSPHRASE_BACK)) {
            Text("Back")
        }
    }
    // Shares the LOGIN_CLOUD_SUBMIT tag with the sign-in tab's button. Only one of the two exists
    // at a time, because the tabs are exclusive.
    SubmitButton("Create account", TestTags.LOGIN_CLOUD_SUBMIT, state.canSubmitCloud, state.submitting) { viewModel.submit() }
}

/** A text field whose content is hidden unless [visible]; [onToggle] flips it. */
@Composable
private fun SecretField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    visible: Boolean,
    onToggle: () -> Unit,
    tag: String,
    readOnly: Boolean = false,
    isError: Boolean = false,
) {
    // Visibility changes only the displayed glyphs. The value reaching onValueChange is the same
    // either way, and the keyboard stays in password mode.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        readOnly = readOnly,
        isError = isError,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = {
            IconButton(onClick = onToggle) {
                // The icon names the action, VisibilityOff while the text is shown. The
                // description includes the label, for example "Show Passphrase".
                Icon(
                    if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = if (visible) "Hide $label" else "Show $label",
                )
            }
        },
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}

@Composable
private fun SubmitButton(label: String, tag: String, enabled: Boolean, busy: Boolean, onClick: () -> Unit) {
    // While disabled the button ignores taps, so callers gate actions by passing enabled rather
    // than checking inside onClick.
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().testTag(tag)) {
        if (busy) {
            // The spinner sits before the label in the button's row; the label stays beside it, so
            // the button keeps its text while busy.
            CircularProgressIndicator(Modifier.size(18.dp).padding(end = 8.dp), strokeWidth = 2.dp)
        }
        Text(label)
    }
}
