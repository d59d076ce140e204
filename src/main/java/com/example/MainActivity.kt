/*
 * Builds the app's root screen from the view model's state flows. Each flow is collected as
 * Compose state, and the current AppScreen value picks one screen composable, which sits inside a
 * scaffold with a top bar, a bottom navigation bar, a snackbar host and a floating button. Every
 * tap that changes screens calls navigateTo on the view model, so its current screen alone decides
 * which screen is shown and which bars appear. Two banners sit above the screen area. The payment,
 * receipt and alerts overlays are drawn after the scaffold whenever their view model flags or
 * values are set, and closing them also goes through the view model.
 */
package com.example

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.screens.BackupScreen
import com.example.ui.screens.CollectionTodayScreen
import com.example.ui.screens.ContractInstallmentsScreen
import com.example.ui.screens.CreateContractScreen
import com.example.ui.screens.CustomerDetailScreen
import com.example.ui.screens.CustomersScreen
import com.example.ui.screens.DashboardScreen
import com.example.ui.screens.ExpensesScreen
import com.example.ui.screens.InAppInstallmentAlertBanner
import com.example.ui.screens.InstallmentAlertsSheet
import com.example.ui.screens.InstallmentContractFormScreen
import com.example.ui.screens.PaymentDialog
import com.example.ui.screens.ProductsScreen
import com.example.ui.screens.ReceiptDialog
import com.example.ui.screens.ReportsScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.InstallmentAlertSeverity
import com.example.ui.theme.QestliAppTheme
import com.example.ui.viewmodel.QestliViewModel

/**
 * The app's one activity: the licence gate first, then the PIN lock when one is set, then
 * MainAppContent. Started with AutoBackup.EXTRA_OPEN_BACKUP it opens the backup screen.
 */
class MainActivity : ComponentActivity() {

    private val viewModel: QestliViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openBackupIfAsked(intent)
        // Both set their next alarm only while the user has them switched on.
        AutoBackup.schedule(this)
        BackupReminder.schedule(this)
        setContent {
            val settings by viewModel.settings.collectAsState()
            QestliAppTheme(darkTheme = settings.isDarkMode) {
                OfflineActivationGate(viewModel) { LockedOrMainContent(viewModel) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openBackupIfAsked(intent)
    }

    private fun openBackupIfAsked(intent: Intent?) {
        if (intent?.getBooleanExtra(AutoBackup.EXTRA_OPEN_BACKUP, false) == true) viewModel.navigateTo(AppScreen.BACKUP)
    }
}

/** What the licence gate opens onto: the PIN entry while the app is locked, else MainAppContent. */
@Composable
fun LockedOrMainContent(viewModel: QestliViewModel) {
    val locked by viewModel.isAppLocked.collectAsState()
    if (locked) AppLockScreen(viewModel) else MainAppContent(viewModel)
}

/** Shown in place of MainAppContent while the app is locked; a wrong PIN is refused. */
@Composable
fun AppLockScreen(viewModel: QestliViewModel) {
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text("التطبيق مقفول", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(
                pin,
                { pin = it; wrong = false },
                Modifier.fillMaxWidth().testTag("app_lock_pin"),
                label = { Text("الرقم السري") },
                singleLine = true,
                isError = wrong,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
            if (wrong) Text("الرقم السري غير صحيح", color = MaterialTheme.colorScheme.error)
            Button({ wrong = !viewModel.unlockApp(pin) }, enabled = pin.isNotBlank()) { Text("فتح") }
        }
    }
}

/**
 * Recomposes whenever any collected flow emits. Every value read below comes from the view model;
 * the only local state is the snackbar host and whether the overflow menu is open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainAppContent(viewModel: QestliViewModel) {
    // Called on every composition with a fixed true argument, before any view model state is read.
    BackupReminderControls(true)

    // Collecting all of these here means a change to any one of them recomposes the whole root,
    // including the bars and whichever screen is current.
    val currentScreen by viewModel.currentScreen.collectAsState()
    // Only the size of this list is used here, as the count badge on the collection tab.
    val todayItems by viewModel.todayCollectionItems.collectAsState()
    val snackbarMsg by viewModel.snackbarMessage.collectAsState()
    val showPaymentDialog by viewModel.showPaymentDialog.collectAsState()
    val targetContract by viewModel.targetPaymentContract.collectAsState()
    val targetInstallment by viewModel.targetPaymentInstallment.collectAsState()
    val activeReceipt by viewModel.activeReceipt.collectAsState()
    val selectedCustomer by viewModel.selectedCustomer.collectAsState()
    val settings by viewModel.settings.collectAsState()
    // The same alert list feeds the bell badge, the banner and the alerts sheet, so all three work
    // from one value.
    val installmentAlerts by viewModel.installmentAlerts.collectAsState()
    val showAlertsSheet by viewModel.showAlertsSheet.collectAsState()
    val alertsBannerDismissed by viewModel.isAlertsBannerDismissed.collectAsState()
    val licenseState by viewModel.licenseState.collectAsState()

    // Remembered so the same host survives recompositions; a fresh host on each pass would lose a
    // snackbar that is already showing.
    val snackbarHostState = remember { SnackbarHostState() }
    // Kept local rather than in the view model, so the menu opens and closes without a round trip,
    // and it resets if this composable leaves composition.
    var showMenu by remember { mutableStateOf(false) }

    // Keyed on the message text, so the effect restarts only when the text changes. showSnackbar
    // suspends until the snackbar is dismissed or times out, and only then is clearSnackbar
    // called, so each message is cleared after it has been seen. A null message does nothing. If a
    // different message arrives while one is showing, the running effect is cancelled before it
    // reaches its clear call.
    LaunchedEffect(snackbarMsg) {
        snackbarMsg?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearSnackbar()
        }
    }

    // Back goes to the parent screen, or to the dashboard
    BackHandler(enabled = currentScreen != AppScreen.DASHBOARD) {
        // Detail screens step back one level: customer detail goes to customers, and contract
        // installments goes to the installment contract form. Every other screen, including the
        // forms, products, expenses and backup, returns to the dashboard. On the dashboard itself
        // the handler is disabled, so back falls through to the system's default behaviour.
        when (currentScreen) {
            AppScreen.CUSTOMER_DETAIL -> viewModel.navigateTo(AppScreen.CUSTOMERS)
            AppScreen.CONTRACT_INSTALLMENTS -> viewModel.navigateTo(AppScreen.INSTALLMENT_CONTRACT_FORM)
            AppScreen.CREATE_CONTRACT,
            AppScreen.INSTALLMENT_CONTRACT_FORM,
            AppScreen.PRODUCTS,
            AppScreen.EXPENSES,
            AppScreen.BACKUP -> viewModel.navigateTo(AppScreen.DASHBOARD)
            else -> viewModel.navigateTo(AppScreen.DASHBOARD)
        }
    }

    // The top and bottom bars use the same five-screen exclusion list, so customer detail, both
    // contract forms, contract installments and backup show without either bar. A screen added to
    // only one list would end up with a single bar.
    Scaffold(
        topBar = {
            if (currentScreen != AppScreen.CUSTOMER_DETAIL &&
                currentScreen != AppScreen.CREATE_CONTRACT &&
                currentScreen != AppScreen.INSTALLMENT_CONTRACT_FORM &&
                currentScreen != AppScreen.CONTRACT_INSTALLMENTS &&
                currentScreen != AppScreen.BACKUP
            ) {
                // Unified single top app bar
                TopAppBar(
                    title = { Text("Qestli") },
                    actions = {
                        val hasOverdue = installmentAlerts.any { it.severity == InstallmentAlertSeverity.OVERDUE }
                        IconButton(
                            onClick = { viewModel.openAlertsSheet() },
                            modifier = Modifier.testTag("alerts_bell_button")
                        ) {
                            // The bell shows a count badge only when there is at least one alert.
                            // The badge and icon take the error colour if any alert is OVERDUE,
                            // otherwise the secondary colour. For example, three alerts with one
                            // overdue show a badge reading 3 in the error colour.
                            if (installmentAlerts.isNotEmpty()) {
                                BadgedBox(
                                    badge = {
                                        Badge(
                                            containerColor = if (hasOverdue) {
                                                MaterialTheme.colorScheme.error
                                            } else {
                                                MaterialTheme.colorScheme.secondary
                                            }
                                        ) {
                                            Text(
                                                installmentAlerts.size.toString(),
                                                color = Color.White,
                                                fontSize = 10.sp
                                            )
                                        }
                                    }
                                ) {
                                    Icon(
                                        Icons.Default.NotificationsActive,
                                        contentDescription = "تنبيهات الأقساط",
                                        tint = if (hasOverdue) {
                                            MaterialTheme.colorScheme.error
                                        } else {
                                            MaterialTheme.colorScheme.secondary
                                        }
                                    )
                                }
                            } else {
                                // With no alerts the plain bell has a muted tint and no badge, but
                                // a tap still opens the alerts sheet.
                                Icon(
                                    Icons.Default.Notifications,
                                    contentDescription = "تنبيهات الأقساط",
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }

                        IconButton(
                            onClick = { viewModel.toggleDarkMode() },
                            modifier = Modifier.testTag("top_bar_theme_toggle")
                        ) {
                            // The icon shows the mode a tap will switch to: a sun while dark mode
                            // is on, a moon while it is off.
                            Icon(
                                if (settings.isDarkMode) Icons.Default.LightMode else Icons.Default.DarkMode,
                                contentDescription = if (settings.isDarkMode) "تفعيل الوضع الفاتح" else "تفعيل الوضع الداكن",
                                tint = MaterialTheme.colorScheme.secondary
                            )
                        }

                        IconButton(onClick = { viewModel.navigateTo(AppScreen.INSTALLMENT_CONTRACT_FORM) }) {
                            // Shortcut to the installment contract form, which has no bottom-bar
                            // tab; reaching it hides both bars until the user leaves.
                            Icon(Icons.Default.Description, contentDescription = null)
                        }

                        IconButton(onClick = { viewModel.navigateTo(AppScreen.EXPENSES) }) {
                            // Expenses has no bottom-bar tab either, but it keeps both bars, and
                            // back from it returns to the dashboard.
                            Icon(Icons.Default.Receipt, contentDescription = null)
                        }

                        Box {
                            IconButton(
                                onClick = { showMenu = true },
                                modifier = Modifier.testTag("top_bar_more_menu")
                            ) {
                                Icon(Icons.Default.MoreVert, contentDescription = null)
                            }
                            // Placed in the same Box as the more button so the menu is anchored to
                            // it. expanded follows the local flag, and each item clears that flag
                            // before it acts.
                            DropdownMenu(
                                expanded = showMenu,
                                onDismissRequest = { showMenu = false }
                            ) {
                                DropdownMenuItem(
                                    text = { Text("المنتجات") },
                                    onClick = {
                                        showMenu = false
                                        viewModel.navigateTo(AppScreen.PRODUCTS)
                                    },
                                    leadingIcon = { Icon(Icons.Default.Inventory, contentDescription = null) }
                                )
                                DropdownMenuItem(
                                    text = { Text("النسخ الاحتياطي") },
                                    onClick = {
                                        showMenu = false
                                        viewModel.navigateTo(AppScreen.BACKUP)
                                    },
                                    leadingIcon = { Icon(Icons.Default.Backup, contentDescription = null) }
                                )
                                // The lock item appears only when PIN locking is on and the stored
                                // code is not blank, so it stays hidden while no PIN is set.
                                if (settings.isPinEnabled && settings.pinCode.isNotBlank()) {
                                    DropdownMenuItem(
                                        text = { Text("قفل التطبيق") },
                                        onClick = {
                                            showMenu = false
                                            viewModel.lockApp()
                                        },
                                        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) }
                                    )
                                }
                            }
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    )
                )
            }
        },
        bottomBar = {
            if (currentScreen != AppScreen.CUSTOMER_DETAIL &&
                currentScreen != AppScreen.CREATE_CONTRACT &&
                currentScreen != AppScreen.INSTALLMENT_CONTRACT_FORM &&
                currentScreen != AppScreen.CONTRACT_INSTALLMENTS &&
                currentScreen != AppScreen.BACKUP
            ) {
                // Five fixed tabs, each selected only when the current screen equals its own
                // value. On products or expenses the bar is shown with no tab selected.
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                    tonalElevation = 3.dp
                ) {
                    NavigationBarItem(
                        selected = currentScreen == AppScreen.DASHBOARD,
                        onClick = { viewModel.navigateTo(AppScreen.DASHBOARD) },
                        icon = { Icon(Icons.Default.Dashboard, contentDescription = null) },
                        label = { Text("الرئيسية") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.primary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            indicatorColor = MaterialTheme.colorScheme.primaryContainer
                        )
                    )
                    NavigationBarItem(
                        selected = currentScreen == AppScreen.CUSTOMERS,
                        onClick = { viewModel.navigateTo(AppScreen.CUSTOMERS) },
                        icon = { Icon(Icons.Default.People, contentDescription = null) },
                        label = { Text("العملاء") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.primary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            indicatorColor = MaterialTheme.colorScheme.primaryContainer
                        )
                    )
                    // When today's collection list is not empty, the collection tab shows its size
                    // as a badge in the error colour; four items show 4. Both branches give the
                    // icon the same content description.
                    NavigationBarItem(
                        selected = currentScreen == AppScreen.COLLECTION_TODAY,
                        onClick = { viewModel.navigateTo(AppScreen.COLLECTION_TODAY) },
                        icon = {
                            if (todayItems.isNotEmpty()) {
                                BadgedBox(
                                    badge = {
                                        Badge(containerColor = MaterialTheme.colorScheme.error) {
                                            Text(todayItems.size.toString(), color = Color.White)
                                        }
                                    }
                                ) {
                                    Icon(Icons.Default.Payments, contentDescription = "تحصيل اليوم")
                                }
                            } else {
                                Icon(Icons.Default.Payments, contentDescription = "تحصيل اليوم")
                            }
                        },
                        label = { Text("التحصيل") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.primary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            indicatorColor = MaterialTheme.colorScheme.primaryContainer
                        )
                    )
                    NavigationBarItem(
                        selected = currentScreen == AppScreen.REPORTS,
                        onClick = { viewModel.navigateTo(AppScreen.REPORTS) },
                        icon = { Icon(Icons.Default.Assessment, contentDescription = null) },
                        label = { Text("التقارير") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.primary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            indicatorColor = MaterialTheme.colorScheme.primaryContainer
                        )
                    )
                    NavigationBarItem(
                        selected = currentScreen == AppScreen.SETTINGS,
                        onClick = { viewModel.navigateTo(AppScreen.SETTINGS) },
                        icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                        label = { Text("الإعدادات") },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.primary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            indicatorColor = MaterialTheme.colorScheme.primaryContainer
                        )
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (currentScreen == AppScreen.DASHBOARD || currentScreen == AppScreen.COLLECTION_TODAY) {
                // The add button appears only on the dashboard and today's collection, and it
                // always opens the create-contract screen.
                FloatingActionButton(
                    onClick = { viewModel.navigateTo(AppScreen.CREATE_CONTRACT) },
                    shape = CircleShape,
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                ) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // The main tabs here leave out settings, products and expenses, so the alert banner is
            // hidden on those screens even though the bars are shown.
            val isMainTab = currentScreen == AppScreen.DASHBOARD ||
                currentScreen == AppScreen.CUSTOMERS ||
                currentScreen == AppScreen.COLLECTION_TODAY ||
                currentScreen == AppScreen.REPORTS

            // The banner always stays in composition and gets a visibility flag instead. After it
            // is dismissed through the view model it stays hidden on every tab until that flag
            // changes.
            InAppInstallmentAlertBanner(
                installmentAlerts,
                isMainTab && !alertsBannerDismissed,
                { viewModel.openAlertsSheet() },
                { viewModel.dismissAlertsBanner() }
            )

            // Receives the license state and a callback that passes an entered code and its result
            // callback straight to activateLicense. Unlike the alert banner, it is composed on
            // every screen.
            TrialStatusBanner(licenseState) { code, onResult ->
                viewModel.activateLicense(code, onResult)
            }

            // weight(1f) gives the current screen all the height left after the two banners, so
            // the banners push the screen down rather than cover it.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // Each AppScreen value maps to one screen composable, and all of them share the
                // same view model. Changing currentScreen swaps the composable and discards the
                // remembered local state of the screen that was showing.
                when (currentScreen) {
                    AppScreen.DASHBOARD -> DashboardScreen(viewModel)
                    AppScreen.CUSTOMERS -> CustomersScreen(viewModel)
                    AppScreen.CUSTOMER_DETAIL -> CustomerDetailScreen(viewModel)
                    AppScreen.COLLECTION_TODAY -> CollectionTodayScreen(viewModel)
                    AppScreen.CREATE_CONTRACT -> CreateContractScreen(viewModel)
                    AppScreen.INSTALLMENT_CONTRACT_FORM -> InstallmentContractFormScreen(viewModel)
                    AppScreen.CONTRACT_INSTALLMENTS -> ContractInstallmentsScreen(viewModel)
                    AppScreen.REPORTS -> ReportsScreen(viewModel)
                    AppScreen.PRODUCTS -> ProductsScreen(viewModel)
                    AppScreen.EXPENSES -> ExpensesScreen(viewModel)
                    AppScreen.BACKUP -> BackupScreen(viewModel)
                    AppScreen.SETTINGS -> SettingsScreen(viewModel)
                }
            }
        }
    }

    // Drawn after the Scaffold so it appears on top of it. Both the flag and a contract are
    // required; with the flag set but no contract, nothing is shown. The !! is needed because
    // delegated state properties cannot be smart-cast, and the submit lambda reads the contract
    // again when it runs. A null installment is passed on as a null installment id.
    if (showPaymentDialog && targetContract != null) {
        PaymentDialog(
            targetContract!!,
            targetInstallment,
            { viewModel.closePaymentDialog() },
            { amount, method, ref, notes ->
                viewModel.recordPayment(
                    targetContract!!.id,
                    targetContract!!.customerId,
                    targetInstallment?.id,
                    amount,
                    method,
                    ref,
                    notes
                )
            }
        )
    }

    // Shown whenever a receipt value is set, together with the currently selected customer and the
    // current settings. It stays on screen for as long as activeReceipt is non-null.
    if (activeReceipt != null) {
        ReceiptDialog(
            activeReceipt!!,
            selectedCustomer,
            settings,
            { viewModel.closeReceiptDialog() }
        )
    }

    // The sheet gets the same alert list as the bell and the banner, plus the view model for its
    // own actions. The bell and the banner both open it through openAlertsSheet.
    if (showAlertsSheet) {
        InstallmentAlertsSheet(
            installmentAlerts,
            settings,
            viewModel,
            { viewModel.closeAlertsSheet() }
        )
    }
}
