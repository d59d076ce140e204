/*
 * Holds the screen state of an installment-sales shop app and turns UI actions into repository
 * calls on the Room-backed QestliRepository. Screen, dialog and selection state sit in private
 * MutableStateFlows exposed as read-only StateFlows. Database-backed lists are turned into
 * StateFlows with stateIn, and several lists are combined into derived views: filtered customers,
 * today's collections and installment alerts. Actions that create records first re-check the
 * offline license state and show its message instead of writing when it is blocked. Most actions
 * run in viewModelScope and report their result through the snackbar flow.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.OfflineLicense
import com.example.RESTORED_MESSAGE
import com.example.TrialPolicy
import com.example.restoreBackup
import com.example.data.local.AppDatabase
import com.example.data.local.BackupFileHelper
import com.example.data.model.Contract
import com.example.data.model.ContractMonthlyInstallment
import com.example.data.model.Customer
import com.example.data.model.CustomerFinancialSummary
import com.example.data.model.DashboardStats
import com.example.data.model.Expense
import com.example.data.model.Installment
import com.example.data.model.InstallmentContract
import com.example.data.model.InstallmentContractWithCustomer
import com.example.data.model.PaymentRecord
import com.example.data.model.Product
import com.example.data.model.ShopSettings
import com.example.data.repository.QestliRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

class QestliViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One database instance serves both the repository and the direct customer-count query used
     * for license evaluation.
     */
    private val database = AppDatabase.getDatabase(application)
    val repository = QestliRepository(database)

    // ── Local / offline license evaluation (re-checked on demand) ────────────
    internal val offlineLicense = OfflineLicense(application)
    /**
     * Null until the first evaluation finishes; init starts one. Only refreshLicenseState,
     * activateLicense and restoreJsonBackup update this cached value. The gating checks in the
     * record-creating actions compute a fresh state through currentLicenseState and never read
     * this cache.
     */
    internal val _licenseState = MutableStateFlow<TrialPolicy.State?>(null)
    val licenseState: StateFlow<TrialPolicy.State?> = _licenseState.asStateFlow()

    fun refreshLicenseState() {
        viewModelScope.launch { _licenseState.value = currentLicenseState() }
    }

    internal suspend fun currentLicenseState(): TrialPolicy.State? {
        // Takes one snapshot of the customer list through first() and uses its size as the count.
        // Any failure, including an exception from the flow, counts as zero customers, so
        // evaluation still goes ahead.
        val count = try { database.customerDao().getAllCustomers().first().size } catch (e: Throwable) { 0 }
        // The license check runs on the IO dispatcher, so the caller's thread is not blocked by
        // the work inside offlineLicense.state.
        return withContext(Dispatchers.IO) { offlineLicense.state(count) }
    }

    /** Returns a gating message when a license-policy rule blocks recording a NEW
     *  record, or null when allowed. */
    internal suspend fun newRecordBlockMessage(): String? = currentLicenseState()?.takeIf { it.blocked }?.message

    /** Activates an offline license key; the result is reported via callback. */
    fun activateLicense(code: String, onResult: (Boolean) -> Unit = {}) {
        // Activation runs on IO. The state is then recomputed before onResult fires, so a callback
        // that reads licenseState already sees the state after activation, whether the code was
        // accepted or not.
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { activateLicenseOk(code) }
            _licenseState.value = currentLicenseState()
            onResult(ok)
        }
    }

    // Navigation state
    private val _currentScreen = MutableStateFlow(AppScreen.DASHBOARD)
    val currentScreen: StateFlow<AppScreen> = _currentScreen.asStateFlow()

    // App Security Lock state
    private val _isAppLocked = MutableStateFlow(false)
    val isAppLocked: StateFlow<Boolean> = _isAppLocked.asStateFlow()

    // Backup Tracking state
    private val _lastBackupTime = MutableStateFlow<Long?>(BackupFileHelper.getLastBackupTime(application))
    val lastBackupTime: StateFlow<Long?> = _lastBackupTime.asStateFlow()

    // Customer Filters and Search
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _customerFilter = MutableStateFlow(CustomerFilter.ALL)
    val customerFilter: StateFlow<CustomerFilter> = _customerFilter.asStateFlow()

    // Selected Customer & Details
    private val _selectedCustomerId = MutableStateFlow<Long?>(null)
    val selectedCustomerId: StateFlow<Long?> = _selectedCustomerId.asStateFlow()

    private val _selectedInstallmentContractId = MutableStateFlow<Long?>(null)
    val selectedInstallmentContractId: StateFlow<Long?> = _selectedInstallmentContractId.asStateFlow()

    // Contract being edited (null = creating a new one)
    private val _editingContract = MutableStateFlow<ContractEditRequest?>(null)
    val editingContract: StateFlow<ContractEditRequest?> = _editingContract.asStateFlow()

    fun startEditContract(contract: Contract, installments: List<Installment>) {
        // Only this contract's installments are kept, sorted by number, so firstOrNull below picks
        // the earliest one in schedule order.
        val contractInstallments = installments.filter { it.contractId == contract.id }.sortedBy { it.installmentNumber }
        // An installment counts as pre-paid when it is PAID but has no paidDate. Example: #1–#3
        // are PAID with a null paidDate, #4 is PAID with a date and #5 is unpaid. That gives
        // prePaidCount = 3 and firstRemaining = #4.
        val prePaidCount = contractInstallments.count { it.status == "PAID" && it.paidDate == null }
        // This is the first installment that is not pre-paid, which can be one actually paid with
        // a date. When every installment is pre-paid, or the list is empty, it is null and the
        // contract's own firstInstallmentDate is used.
        val firstRemaining = contractInstallments.firstOrNull { !(it.status == "PAID" && it.paidDate == null) }
        _editingContract.value = ContractEditRequest(
            contract = contract,
            prePaid = prePaidCount,
            firstRemainingDate = firstRemaining?.dueDate ?: contract.firstInstallmentDate
        )
        // The edit request is set before switching screens so the create screen opens in edit
        // mode. Leaving through navigateTo to any other screen clears it.
        _currentScreen.value = AppScreen.CREATE_CONTRACT
    }

    fun saveEditedContract(old: Contract, updated: Contract, prePaid: Int) {
        viewModelScope.launch {
            // A false result means the repository refused the replacement; the message shown then
            // says the contract has payments. In both cases the edit request is cleared and the
            // app returns to the customer detail screen.
            val ok = repository.replaceContract(old, updated, prePaid)
            if (ok) showSnackbar("تم تعديل العقد وإعادة حساب الأقساط")
            else showSnackbar("العقد عليه مدفوعات، لا يمكن تعديل أرقامه")
            _editingContract.value = null
            _currentScreen.value = AppScreen.CUSTOMER_DETAIL
        }
    }

    fun updateContractInfo(contractId: Long, productName: String, serialOrImei: String, notes: String) {
        viewModelScope.launch {
            // The text fields are trimmed here, so surrounding whitespace typed in the form is
            // never stored.
            repository.updateContractInfo(contractId, productName.trim(), serialOrImei.trim(), notes.trim())
            showSnackbar("تم حفظ تعديل بيانات العقد")
        }
    }

    fun deleteContractOnly(contract: Contract) {
        viewModelScope.launch {
            // Only the contract id is passed. Deletion is never gated by the license check, unlike
            // record creation.
            repository.deleteContractOnly(contract.id)
            showSnackbar("تم حذف العقد، والعميل والضامن محفوظين")
        }
    }
    /**
     * Held apart from the id so the detail screen can show the passed-in customer at once.
     * refreshCustomerData then replaces it with the row read from the repository.
     */
    private val _selectedCustomer = MutableStateFlow<Customer?>(null)
    val selectedCustomer: StateFlow<Customer?> = _selectedCustomer.asStateFlow()

    /**
     * Starts as an empty default summary and shows that until the first collected emission for the
     * selected customer.
     */
    internal val _selectedCustomerSummary = MutableStateFlow(CustomerFinancialSummary())
    val selectedCustomerSummary: StateFlow<CustomerFinancialSummary> = _selectedCustomerSummary.asStateFlow()

    internal val _customerContracts = MutableStateFlow<List<Contract>>(emptyList())
    val customerContracts: StateFlow<List<Contract>> = _customerContracts.asStateFlow()

    internal val _customerInstallments = MutableStateFlow<List<Installment>>(emptyList())
    val customerInstallments: StateFlow<List<Installment>> = _customerInstallments.asStateFlow()

    internal val _customerPayments = MutableStateFlow<List<PaymentRecord>>(emptyList())
    val customerPayments: StateFlow<List<PaymentRecord>> = _customerPayments.asStateFlow()

    // Dialogs and Transactional UI states
    private val _showPaymentDialog = MutableStateFlow(false)
    val showPaymentDialog: StateFlow<Boolean> = _showPaymentDialog.asStateFlow()

    private val _targetPaymentContract = MutableStateFlow<Contract?>(null)
    val targetPaymentContract: StateFlow<Contract?> = _targetPaymentContract.asStateFlow()

    private val _targetPaymentInstallment = MutableStateFlow<Installment?>(null)
    val targetPaymentInstallment: StateFlow<Installment?> = _targetPaymentInstallment.asStateFlow()

    /**
     * A non-null value means a receipt is shown. recordPayment and earlyPayoff set it, and
     * closeReceiptDialog clears it.
     */
    private val _activeReceipt = MutableStateFlow<PaymentRecord?>(null)
    val activeReceipt: StateFlow<PaymentRecord?> = _activeReceipt.asStateFlow()

    // Alert banner & bottom sheet states
    private val _showAlertsSheet = MutableStateFlow(false)
    val showAlertsSheet: StateFlow<Boolean> = _showAlertsSheet.asStateFlow()

    /**
     * No method in this class sets this back to false, so once dismissed the banner stays hidden
     * for the life of the ViewModel.
     */
    private val _isAlertsBannerDismissed = MutableStateFlow(false)
    val isAlertsBannerDismissed: StateFlow<Boolean> = _isAlertsBannerDismissed.asStateFlow()

    // Snackbar state
    private val _snackbarMessage = MutableStateFlow<String?>(null)
    val snackbarMessage: StateFlow<String?> = _snackbarMessage.asStateFlow()

    // ==========================================
    // Flow combinators
    // ==========================================

    // 1. Shop Settings
    val settings: StateFlow<ShopSettings> = repository.getSettingsFlow()
        .combine(MutableStateFlow(Unit)) { s, u -> SettingsOrDefault()(s, u) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ShopSettings())

    // 2. Dashboard Statistics
    val dashboardStats: StateFlow<DashboardStats> = repository.getDashboardStats()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), DashboardStats())

    // 3. Products
    val allProducts: StateFlow<List<Product>> = repository.getAllProducts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 4. Customers (raw database list)
    val allCustomers: StateFlow<List<Customer>> = repository.getAllCustomers()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 5. All Payment Installments (for Alerts derived calculations)
    val allInstallments: StateFlow<List<Installment>> = repository.getAllInstallments()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 6. All Contracts
    val allContracts: StateFlow<List<Contract>> = repository.getAllContracts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 7. All Payments
    val allPayments: StateFlow<List<PaymentRecord>> = repository.getAllPayments()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 8. All Expenses
    val allExpenses: StateFlow<List<Expense>> = repository.getAllExpenses()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 9. All Independent Installment Contracts
    val allInstallmentContracts: StateFlow<List<InstallmentContract>> = repository.getAllInstallmentContracts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 9b. All Independent Installment Contracts with Customer Info
    val allInstallmentContractsWithCustomer: StateFlow<List<InstallmentContractWithCustomer>> = repository.getAllInstallmentContractsWithCustomer()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 10. Combined & Filtered Customers
    val filteredCustomers: StateFlow<List<CustomerWithMeta>> = combine(
        repository.getAllCustomers(),
        repository.getAllContracts(),
        repository.getAllInstallments(),
        _searchQuery,
        _customerFilter
    ) { customers, contracts, installments, query, filter ->
        com.example.ui.viewmodel.filteredCustomers(customers, contracts, installments, query, filter)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 11. Today's Installment Collections
    val todayCollectionItems: StateFlow<List<TodayCollectionItem>> = combine(
        repository.getAllInstallments(),
        repository.getAllCustomers(),
        repository.getAllContracts()
    ) { installments, customers, contracts ->
        TodayCollectionItemsBlock()(installments, customers, contracts)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Computed Installment Alerts (generated on the fly!)
    val installmentAlerts: StateFlow<List<InstallmentAlertItem>> = combine(
        repository.getAllInstallments(),
        repository.getAllCustomers(),
        repository.getAllContracts(),
        repository.getAllInstallmentContractsWithCustomer()
    ) { installments, customers, contracts, installmentContractsWithCustomer ->
        com.example.ui.viewmodel.installmentAlerts(installments, customers, contracts, installmentContractsWithCustomer)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * License evaluation and the PIN check both start when the ViewModel is created. Until they
     * finish, licenseState is null and the app is shown unlocked.
     */
    init {
        refreshLicenseState()
        // Initialize PIN lock if enabled
        viewModelScope.launch {
            val s = repository.getSettings()
            // The app locks only when the PIN is enabled and a non-blank PIN is stored; lockApp
            // uses the same rule.
            if (s.isPinEnabled && s.pinCode.isNotBlank()) {
                _isAppLocked.value = true
            }
        }
    }

    // ==========================================
    // Actions & Router Controls
    // ==========================================

    fun navigateTo(screen: AppScreen) {
        // Any screen other than the contract editor drops a pending edit request, so reopening the
        // editor from elsewhere starts a new contract.
        if (screen != AppScreen.CREATE_CONTRACT) _editingContract.value = null
        _currentScreen.value = screen
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun setCustomerFilter(filter: CustomerFilter) {
        _customerFilter.value = filter
    }

    /**
     * The customer object is shown immediately and the screen switches before the repository data
     * arrives.
     */
    fun selectCustomer(customer: Customer) {
        _selectedCustomerId.value = customer.id
        _selectedCustomer.value = customer
        _currentScreen.value = AppScreen.CUSTOMER_DETAIL
        refreshCustomerData(customer.id)
    }

    // The collectors of the customer shown last; the next refresh cancels them.
    private var customerDataJob: Job? = null

    /**
     * Four coroutines are started, each collecting one per-customer flow into its state holder.
     * Each keeps collecting until the next refresh cancels them, so later database changes keep
     * reaching these lists and no earlier customer's collectors overwrite them.
     */
    fun refreshCustomerData(customerId: Long) {
        customerDataJob?.cancel()
        val customerJob = SupervisorJob(viewModelScope.coroutineContext[Job]).also { customerDataJob = it }
        viewModelScope.launch(customerJob) {
            // The customer row is read once before contracts are collected, so edits saved
            // elsewhere appear after returning to the detail screen.
            _selectedCustomer.value = repository.getCustomerById(customerId)
            repository.getContractsForCustomer(customerId).collect(CustomerContractsCollector(this@QestliViewModel))
        }
        viewModelScope.launch(customerJob) {
            repository.getInstallmentsForCustomer(customerId).collect(CustomerInstallmentsCollector(this@QestliViewModel))
        }
        viewModelScope.launch(customerJob) {
            repository.getPaymentsForCustomer(customerId).collect(CustomerPaymentsCollector(this@QestliViewModel))
        }
        viewModelScope.launch(customerJob) {
            repository.getCustomerFinancialSummary(customerId).collect(CustomerSummaryCollector(this@QestliViewModel))
        }
    }

    // Payment & Collection Actions
    fun openPaymentDialog(contract: Contract, installment: Installment? = null) {
        // A null installment lets the dialog take a payment against the contract as a whole rather
        // than one installment.
        _targetPaymentContract.value = contract
        _targetPaymentInstallment.value = installment
        _showPaymentDialog.value = true
    }

    fun closePaymentDialog() {
        _showPaymentDialog.value = false
        _targetPaymentContract.value = null
        _targetPaymentInstallment.value = null
    }

    fun recordPayment(
        contractId: Long,
        customerId: Long,
        targetInstallmentId: Long?,
        amount: Double,
        paymentMethod: String,
        referenceNumber: String,
        notes: String
    ) {
        viewModelScope.launch {
            // When the license state is blocked, its message is shown and nothing is recorded; a
            // null message lets the payment go ahead.
            newRecordBlockMessage()?.let { showSnackbar(it); return@launch }
            val record = repository.recordPayment(
                contractId = contractId,
                customerId = customerId,
                targetInstallmentId = targetInstallmentId,
                amount = amount,
                paymentMethod = paymentMethod,
                referenceNumber = referenceNumber,
                notes = notes
            )
            // The payment dialog is closed before the receipt is set, so the receipt replaces the
            // dialog. Customer data is then reloaded so balances reflect the payment.
            closePaymentDialog()
            _activeReceipt.value = record
            refreshCustomerData(customerId)
            showSnackbar("تم تسجيل الدفعة بنجاح! رقم الإيصال: ${record.receiptNumber}")
        }
    }

    fun closeReceiptDialog() {
        _activeReceipt.value = null
    }

    // Bottom Sheet Controls
    fun openAlertsSheet() {
        _showAlertsSheet.value = true
    }

    fun closeAlertsSheet() {
        _showAlertsSheet.value = false
    }

    fun dismissAlertsBanner() {
        _isAlertsBannerDismissed.value = true
    }

    // ==========================================
    // Create & Database Setup Operations
    // ==========================================

    fun createContract(
        contract: Contract,
        customSchedule: List<Pair<Long, Double>>? = null,
        prePaidCount: Int = 0,
        fixedInstallmentAmount: Double? = null
    ) {
        viewModelScope.launch {
            // Creation is always gated, whether or not prePaidCount is set.
            newRecordBlockMessage()?.let { showSnackbar(it); return@launch }
            // The fourth argument is passed as a constant true on every creation.
            repository.createContract(
                contract,
                customSchedule,
                prePaidCount,
                true,
                fixedInstallmentAmount
            )
            // The message names the contract number and, when prePaidCount is above zero, how many
            // installments were recorded as already paid.
            if (prePaidCount > 0) {
                showSnackbar("تم إنشاء العقد رقم ${contract.contractNumber} مع تسجيل $prePaidCount قسط مسدد سابقًا!")
            } else {
                showSnackbar("تم إنشاء العقد رقم ${contract.contractNumber} بنجاح!")
            }
            // navigateTo also clears any pending edit request, since the customers screen is not
            // the contract editor.
            navigateTo(AppScreen.CUSTOMERS)
        }
    }

    fun saveCustomer(customer: Customer, onSaved: (Long) -> Unit = {}) {
        viewModelScope.launch { SaveCustomerBlock(customer, this@QestliViewModel, onSaved)() }
    }

    fun deleteCustomer(customer: Customer) {
        viewModelScope.launch {
            // After deletion the app returns to the customer list, leaving the detail screen of a
            // customer that no longer exists.
            repository.deleteCustomer(customer)
            showSnackbar("تم حذف العميل بنجاح")
            navigateTo(AppScreen.CUSTOMERS)
        }
    }

    fun earlyPayoff(contractId: Long, discount: Double, method: String, notes: String) {
        viewModelScope.launch {
            // Early payoff is gated like any new payment record.
            newRecordBlockMessage()?.let { showSnackbar(it); return@launch }
            val record = repository.earlyPayoffContract(contractId, discount, method, notes)
            // A null record means no payoff was recorded. In that case no receipt, refresh or
            // message follows.
            if (record != null) {
                _activeReceipt.value = record
                _selectedCustomerId.value?.let { refreshCustomerData(it) }
                showSnackbar("تم السداد المعجل وإقفال العقد بنجاح!")
            }
        }
    }

    fun rescheduleContract(contractId: Long, shiftMonths: Int) {
        viewModelScope.launch {
            repository.rescheduleContract(contractId, shiftMonths)
            // Only refreshed when a customer is currently selected; the reschedule itself does not
            // depend on selection.
            _selectedCustomerId.value?.let { refreshCustomerData(it) }
            showSnackbar("تم ترحيل وتأجيل الأقساط بمقدار $shiftMonths شهر بنجاح!")
        }
    }

    fun saveProduct(product: Product) {
        viewModelScope.launch { SaveProductBlock(product, this@QestliViewModel)() }
    }

    fun deleteProduct(product: Product) {
        viewModelScope.launch {
            repository.deleteProduct(product)
            showSnackbar("تم حذف المنتج")
        }
    }

    fun saveExpense(expense: Expense) {
        viewModelScope.launch { SaveExpenseBlock(expense, this@QestliViewModel)() }
    }

    fun deleteExpense(expense: Expense) {
        viewModelScope.launch {
            repository.deleteExpense(expense)
            showSnackbar("تم حذف المصروف")
        }
    }

    // ==========================================
    // Independent Installment Contracts Actions
    // ==========================================

    fun saveInstallmentContract(contract: InstallmentContract, onSaved: (Long) -> Unit = {}) {
        viewModelScope.launch {
            // Every save is gated, including edits of an existing independent contract.
            newRecordBlockMessage()?.let { showSnackbar(it); return@launch }
            val id = repository.saveInstallmentContract(contract)
            // The saved contract becomes the selected one, so its schedule can be shown right
            // away.
            _selectedInstallmentContractId.value = id
            // The message uses the installment count from the passed contract object.
            showSnackbar("تم حفظ العقد وإنشاء ${contract.installmentsCount} قسط شهري بنجاح!")
            onSaved(id)
        }
    }

    fun openContractInstallments(contractId: Long) {
        _selectedInstallmentContractId.value = contractId
        // The screen switches without waiting for this launch, so the schedule screen may first
        // render before the monthly rows exist.
        viewModelScope.launch {
            repository.ensureMonthlyInstallmentsForContract(contractId)
        }
        _currentScreen.value = AppScreen.CONTRACT_INSTALLMENTS
    }

    fun selectInstallmentContractForSchedule(contractId: Long) {
        _selectedInstallmentContractId.value = contractId
        viewModelScope.launch {
            // Same as openContractInstallments but stays on the current screen.
            repository.ensureMonthlyInstallmentsForContract(contractId)
        }
    }

    fun toggleMonthlyInstallmentStatus(item: ContractMonthlyInstallment, isPaid: Boolean) {
        viewModelScope.launch {
            // The status text in the message comes from the isPaid argument, not from a value read
            // back after the update.
            repository.toggleMonthlyInstallmentPaidStatus(item.id, isPaid)
            val statusText = if (isPaid) "مدفوع" else "غير مدفوع"
            showSnackbar("تم تحديث القسط رقم ${item.installmentNumber} إلى: $statusText")
        }
    }

    fun deleteInstallmentContract(contract: InstallmentContract) {
        viewModelScope.launch {
            repository.deleteInstallmentContract(contract)
            // The selection is cleared only when it points at the deleted contract, so another
            // open schedule stays selected.
            if (_selectedInstallmentContractId.value == contract.id) {
                _selectedInstallmentContractId.value = null
            }
            showSnackbar("تم حذف عقد التقسيط")
        }
    }

    fun updateSettings(newSettings: ShopSettings) {
        viewModelScope.launch {
            repository.updateSettings(newSettings)
            showSnackbar("تم تحديث الإعدادات بنجاح!")
        }
    }

    fun setDarkMode(enabled: Boolean) {
        viewModelScope.launch {
            // Settings are read fresh from the repository rather than from the cached flow. A
            // write happens only when the value actually changes, which avoids a redundant update
            // and re-emission.
            val current = repository.getSettings()
            if (current.isDarkMode != enabled) {
                repository.updateSettings(current.copy(isDarkMode = enabled))
            }
        }
    }

    fun toggleDarkMode() {
        // This uses the cached settings value, which holds the default ShopSettings() until the
        // settings flow has emitted.
        setDarkMode(!settings.value.isDarkMode)
    }

    fun unlockApp(pin: String): Boolean {
        // The comparison uses the cached settings value, so it reflects the latest emission of the
        // settings flow.
        return if (pin == settings.value.pinCode) {
            _isAppLocked.value = false
            true
        } else {
            false
        }
    }

    fun lockApp() {
        // Locking is a no-op when no usable PIN is configured, so the app cannot be locked without
        // a way to unlock it.
        val s = settings.value
        if (s.isPinEnabled && s.pinCode.isNotBlank()) {
            _isAppLocked.value = true
        }
    }

    fun resetDemoData() {
        viewModelScope.launch {
            // After the reset the selected customer is cleared, and navigateTo returns to the
            // dashboard, which also drops any edit request.
            repository.resetDemoData()
            _selectedCustomer.value = null
            _selectedCustomerId.value = null
            showSnackbar("تمت استعادة البيانات التجريبية بنجاح!")
            navigateTo(AppScreen.DASHBOARD)
        }
    }

    fun clearAllData() {
        viewModelScope.launch {
            // Same cleanup as the demo reset, so no screen keeps showing a customer whose rows
            // were removed.
            repository.clearAllData()
            _selectedCustomer.value = null
            _selectedCustomerId.value = null
            showSnackbar("تم مسح كافة البيانات من التطبيق")
            navigateTo(AppScreen.DASHBOARD)
        }
    }

    // ==========================================
    // Backup & Restore Flow
    // ==========================================

    fun markBackupCompleted() {
        // The time returned by the helper is mirrored into the flow, so the UI shows the same
        // value that was stored.
        val time = BackupFileHelper.saveLastBackupTime(getApplication())
        _lastBackupTime.value = time
    }

    /**
     * This is a suspend function, so callers must run it from a coroutine, for example while
     * writing the backup to a file.
     */
    suspend fun generateJsonBackup(): String {
        return repository.exportJsonBackup()
    }

    suspend fun generateContractsCsv(): String {
        return repository.exportContractsCsv()
    }

    /**
     * Runs synchronously on the caller's thread and does not change any state here.
     */
    fun inspectJsonBackup(jsonString: String): QestliRepository.BackupPreview? {
        return repository.inspectJsonBackup(jsonString)
    }

    fun restoreJsonBackup(jsonString: String, onFinished: (Boolean) -> Unit = {}): Job {
        return viewModelScope.launch {
            // The license state is re-evaluated after every restore, successful or not, because
            // the customer count it depends on may have changed. Selection is cleared only on
            // success, since a failed import leaves the data as it was.
            val success = repository.importJsonBackup(jsonString)
            // Re-evaluate the license state after a restore.
            _licenseState.value = currentLicenseState()
            if (success) {
                _selectedCustomer.value = null
                _selectedCustomerId.value = null
                showSnackbar("تمت استعادة النسخة الاحتياطية بالكامل بنجاح!")
            } else {
                showSnackbar("تعذر استعادة النسخة: تأكد من صحة ملف النسخة الاحتياطية")
            }
            onFinished(success)
        }
    }

    /**
     * The manual backup panel's restore: restoreBackup first writes the safety copy, then restores
     * and waits for the result. Throws when the safety copy or the restore failed.
     */
    suspend fun restoreJsonBackup(context: Context, jsonString: String) {
        val message = mutableStateOf<String?>(null)
        coroutineScope { restoreBackup(this@QestliViewModel, jsonString, mutableStateOf(false), context, message, mutableStateOf(jsonString)) }
        check(message.value == RESTORED_MESSAGE) { message.value.orEmpty() }
    }

    /** The plain (unencrypted) JSON backup of all data, for the manual export. */
    suspend fun exportEmergencyReadableBackupJson(): String = generateJsonBackup()

    fun showMessage(message: String) = showSnackbar(message)

    fun showSnackbar(message: String) {
        // The UI is expected to call clearSnackbar after showing a message, so the next identical
        // message still emits.
        _snackbarMessage.value = message
    }

    fun clearSnackbar() {
        _snackbarMessage.value = null
    }
}
