/*
 * Draws the sign-in form from state the caller owns. The email, password, loading flag and error
 * message all come in as parameters, and every edit or tap goes back out through a callback.
 * Nothing is remembered here except the scroll position. So the caller must feed the new values of
 * loginEmail and loginPassword back in for typing to appear.
 */
package com.veltatix.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.veltatix.app.ui.common.GradientButton
import com.veltatix.app.ui.common.screenBackground
import com.veltatix.app.ui.theme.AccentError
import com.veltatix.app.ui.theme.AccentPrimary
import com.veltatix.app.ui.theme.AccentPrimaryBright
import com.veltatix.app.ui.theme.TextMuted
import com.veltatix.app.ui.theme.TextPrimary
import com.veltatix.app.ui.theme.TextSecondary
import com.veltatix.app.util.openWebsite

@Composable
fun LoginScreen(
    loginEmail: String,
    loginPassword: String,
    isLoading: Boolean,
    error: String?,
    vpnSiteUrl: String,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onLogin: () -> Unit,
) {
    val context = LocalContext.current
    // One colour set is shared by both fields, so they change border and label colour the same way
    // on focus.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = TextPrimary,
        unfocusedTextColor = TextPrimary,
        focusedBorderColor = AccentPrimary,
        unfocusedBorderColor = TextMuted,
        focusedLabelColor = AccentPrimaryBright,
        unfocusedLabelColor = TextSecondary,
        cursorColor = AccentPrimary,
    )
    // verticalScroll comes before padding, so the padding scrolls with the content. The form stays
    // reachable when it is taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .screenBackground()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Spacer(Modifier.height(32.dp))
        Text("Вход", style = MaterialTheme.typography.headlineMedium, color = TextPrimary)
        Text(
            "Войдите с данными аккаунта, указанными при покупке подписки.",
            style = MaterialTheme.typography.bodyMedium,
            color = TextSecondary,
        )
        // singleLine keeps the address on one line, and the keyboard type asks the IME for an
        // email layout.
        OutlinedTextField(
            value = loginEmail,
            onValueChange = onEmailChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("E-mail") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
            shape = RoundedCornerShape(16.dp),
            colors = fieldColors,
        )
        // PasswordVisualTransformation masks only what is drawn. The value passed back through
        // onPasswordChange is the plain text.
        OutlinedTextField(
            value = loginPassword,
            onValueChange = onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            shape = RoundedCornerShape(16.dp),
            colors = fieldColors,
        )
        // A null error hides this line entirely. Otherwise the message shows in the error colour
        // just above the button.
        if (error != null) {
            Text(error, style = MaterialTheme.typography.bodyMedium, color = AccentError)
        }
        // While isLoading is true the button shows a spinner and ignores taps, so onLogin cannot
        // fire again from it until the caller clears the flag.
        GradientButton("Войти", onLogin, loading = isLoading)
        // Opens the VPN site with the Context from LocalContext. Unlike the login button, it stays
        // tappable while loading.
        TextButton(
            onClick = { openWebsite(context, vpnSiteUrl) },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) {
            Text("Купить подписку на сайте", color = AccentPrimaryBright)
        }
    }
}
