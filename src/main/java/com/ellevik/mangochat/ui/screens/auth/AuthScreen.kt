/*
 * Shows one form that switches between login and registration. The fields live in saveable local
 * state, and the main button hands them to the view model's login or register. The view model's
 * state supplies the error line and the loading flag. While loading, a spinner replaces the
 * button, so no second submit can be made from here.
 */
package com.ellevik.mangochat.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ellevik.mangochat.ui.viewmodel.AuthViewModel

/** Login, or registration when switched to it. */
@Composable
fun AuthScreen(vm: AuthViewModel = viewModel()) {
    val state by vm.state.collectAsState()
    // The mode is saveable like the fields, so rotation keeps registration mode.
    var register by rememberSaveable { mutableStateOf(false) }
    var username by rememberSaveable { mutableStateOf("") }
    var displayName by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("MangoChat", style = MaterialTheme.typography.headlineLarge, color = MaterialTheme.colorScheme.primary)
        val field = Modifier.fillMaxWidth()
        // Username and display name appear only in registration mode. Their values survive a
        // switch back to login, which ignores them.
        if (register) {
            OutlinedTextField(username, { username = it }, field, label = { Text("Имя пользователя") }, singleLine = true)
            OutlinedTextField(displayName, { displayName = it }, field, label = { Text("Отображаемое имя") }, singleLine = true)
        }
        OutlinedTextField(email, { email = it }, field, label = { Text("Email") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        // The transformation only masks what is drawn; the value is typed and held like the other
        // fields.
        OutlinedTextField(password, { password = it }, field, label = { Text("Пароль") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // A null error hides the line.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.isLoading) CircularProgressIndicator()
        else Button(
            onClick = { if (register) vm.register(username, email, password, displayName) else vm.login(email, password) },
            modifier = field,
        ) { Text(if (register) "Зарегистрироваться" else "Войти") }
        // Switching mode also clears the view model's error, so a login error does not carry over
        // to the registration form.
        TextButton(onClick = { register = !register; vm.clearError() }) {
            Text(if (register) "Уже есть аккаунт? Войти" else "Нет аккаунта? Регистрация")
        }
    }
}
