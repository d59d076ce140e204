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
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.OfflineLicense
import com.example.TrialPolicy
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
    private val offlineLicense = OfflineLicense(application)
    /**
     * Null until the first evaluation finishes; init starts one. Only refreshLicenseState,
     * activateLicense and restoreJsonBackup update this cached value. The gating checks in the
     * record-creating actions compute a fresh state through currentLicenseState and never read
     * this cache.
     */
    private val _licenseState = MutableStateFlow<TrialPolicy.State?>(null)
    val licenseState: StateFlow<TrialPolicy.State?> = _licenseState.asStateFlow()

    fun refreshLicenseState() {
        viewModelScope.launch { _licenseState.value = currentLicenseState() }
    }

    private suspend fun currentLicenseState(): TrialPolicy.State? {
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
    private suspend fun newRecordBlockMessage(): String? = currentLicenseState()?.takeIf { it.blocked }?.message

    /** Activates an offline license key; the result is reported via callback. */
    fun activateLicense(code: String, onResult: (Boolean) -> Unit = {}) {
        // Activation runs on IO. The state is then recomputed before onResult fires, so a callback
        // that reads licenseState already sees the state after activation, whether the code was
        // accepted or not.
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { offlineLicense.activate(code) }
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
        val instMine = installments.filter { it.contractId == contract.id }.sortedBy { it.installmentNumber }
        // An installment counts as pre-paid when it is PAID but has no paidDate. Example: #1–#3
        // are PAID with a null paidDate, #4 is PAID with a date and #5 is unpaid. That gives
        // prePaidCount = 3 and firstUnpaid = #4.
        val prePaidCount = instMine.count { it.status == "PAID" && it.paidDate == null }
        // This is the first installment that is not pre-paid, which can be one actually paid with
        // a date. When every installment is pre-paid, or the list is empty, it is null and the
        // contract's own firstInstallmentDate is used.
        val firstUnpaid = instMine.firstOrNull { !(it.status == "PAID" && it.paidDate == null) }
        _editingContract.value = ContractEditRequest(
            contract = contract,
            prePaidCount = prePaidCount,
            firstInstallmentDate = firstUnpaid?.dueDate ?: contract.firstInstallmentDate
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
    private val _selectedCustomerSummary = MutableStateFlow(CustomerFinancialSummary())
    val selectedCustomerSummary: StateFlow<CustomerFinancialSummary> = _selectedCustomerSummary.asStateFlow()

    private val _customerContracts = MutableStateFlow<List<Contract>>(emptyList())
    val customerContracts: StateFlow<List<Contract>> = _customerContracts.asStateFlow()

    private val _customerInstallments = MutableStateFlow<List<Installment>>(emptyList())
    val customerInstallments: StateFlow<List<Installment>> = _customerInstallments.asStateFlow()

    private val _customerPayments = MutableStateFlow<List<PaymentRecord>>(emptyList())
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
        .combine(MutableStateFlow(Unit)) { s, _ -> s }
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
        val todayMillis = AppDateUtils.getTodayMillis()
        // This runs again whenever any of the five inputs emits. For each customer, the first
        // contract with status ACTIVE is taken as the active one. Customers that fail the search
        // or the filter chip become null and are dropped by mapNotNull.
        val results = customers.mapNotNull { customer ->
            val activeContract = contracts.find { it.customerId == customer.id && it.status == "ACTIVE" }
            // Overdue is judged only on the active contract: any of its installments not PAID with
            // a due date before todayMillis. A customer with no active contract is never overdue.
            val hasOverdue = if (activeContract != null) {
                installments.any {
                    it.contractId == activeContract.id && 
                    it.status != "PAID" && 
                    it.dueDate < todayMillis
                }
            } else false

            // Filter by Search query
            val matchesSearch = if (query.isBlank()) true else {
                // A blank query matches everyone. Otherwise a case-insensitive substring match on
                // name, phone, national id, guarantor name or the active contract's number is
                // enough.
                customer.fullName.contains(query, ignoreCase = true) ||
                customer.phone.contains(query, ignoreCase = true) ||
                customer.nationalId.contains(query, ignoreCase = true) ||
                customer.guarantorName.contains(query, ignoreCase = true) ||
                (activeContract?.contractNumber?.contains(query, ignoreCase = true) ?: false)
            }
            // Search is applied before the filter chip, so a non-matching customer is dropped
            // without evaluating the chip.
            if (!matchesSearch) return@mapNotNull null

            // Filter by Chip Category
            val matchesFilter = when (filter) {
                CustomerFilter.ALL -> true
                CustomerFilter.ACTIVE -> activeContract != null
                CustomerFilter.OVERDUE -> hasOverdue
                // The 0.01 margin treats tiny floating-point leftovers as fully paid. Example: a
                // remaining amount of 0.004 passes this check.
                CustomerFilter.PAID -> activeContract != null && 
                                       activeContract.remainingAmount <= 0.01 &&
                                       activeContract.contractStatus != "CANCELLED"
                // This case requires a contract found with status ACTIVE, plus a COMPLETED or
                // CLOSED marker matched case-insensitively.
                CustomerFilter.COMPLETED -> activeContract != null && 
                                            (activeContract.status.equals("COMPLETED", true) || 
                                             activeContract.status.equals("CLOSED", true) ||
                                             activeContract.contractStatus.equals("COMPLETED", true))
            }
            if (!matchesFilter) return@mapNotNull null

            CustomerWithMeta(
                customer = customer,
                hasOverdue = hasOverdue,
                activeContract = activeContract
            )
        }
        results
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // 11. Today's Installment Collections
    val todayCollectionItems: StateFlow<List<TodayCollectionItem>> = combine(
        repository.getAllInstallments(),
        repository.getAllCustomers(),
        repository.getAllContracts()
    ) { installments, customers, contracts ->
        val todayMillis = AppDateUtils.getTodayMillis()
        // Collecting ids into a set makes each membership test in the installment filter a hash
        // lookup instead of a list scan.
        val activeContractIds = contracts.filter { it.status == "ACTIVE" }.map { it.id }.toSet()

        installments
            .filter { it.contractId in activeContractIds && it.status != "PAID" }
            .mapNotNull { item ->
                val daysDiff = (item.dueDate - todayMillis) / (24L * 60L * 60L * 1000L)
                // Long division truncates toward zero. Example: a due date 23 hours after
                // todayMillis gives 0 and is kept. One 36 hours after gives 1 and is dropped. One
                // 36 hours before gives -1, reported as one day overdue. The result is sorted by
                // due date and capped at six.
                if (daysDiff <= 0) {
                    // Either lookup can be null when the matching row is missing; the item is
                    // still kept with null contract or customer.
                    val contract = contracts.find { it.id == item.contractId }
                    val customer = customers.find { it.id == contract?.customerId }
                    TodayCollectionItem(
                        installment = item,
                        customer = customer,
                        contract = contract,
                        daysOverdueOrUpcoming = daysDiff
                    )
                } else null
            }
            .sortedBy { it.installment.dueDate }
            .take(6) // Present priority top 6 items directly on the dashboard
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Computed Installment Alerts (generated on the fly!)
    val installmentAlerts: StateFlow<List<InstallmentAlertItem>> = combine(
        repository.getAllInstallments(),
        repository.getAllCustomers(),
        repository.getAllContracts(),
        repository.getAllInstallmentContractsWithCustomer()
    ) { installments, customers, contracts, installmentContractsWithCustomer ->
        val todayMillis = AppDateUtils.getTodayMillis()
        // Window bounds with one day = 86,400,000 ms. Each window below is half-open, ending one
        // millisecond before the next bound.
        val tomorrowMillis = todayMillis + 1L * 24 * 60 * 60 * 1000
        val threeDaysLaterMillis = todayMillis + 3L * 24 * 60 * 60 * 1000
        val sevenDaysLaterMillis = todayMillis + 7L * 24 * 60 * 60 * 1000

        // Find active contracts
        val activeContractsMap = contracts.filter { it.status == "ACTIVE" }.associateBy { it.id }
        // Installments of non-active contracts never raise alerts, because their contract ids are
        // absent from this key set.
        val activeContractIds = activeContractsMap.keys

        val retailAlerts = installments
            .filter { it.contractId in activeContractIds && it.status != "PAID" }
            .mapNotNull { inst ->
                val contract = activeContractsMap[inst.contractId] ?: return@mapNotNull null
                // Installments whose customer row cannot be found are dropped instead of shown
                // without a name.
                val customer = customers.find { it.id == contract.customerId } ?: return@mapNotNull null

                // Example, with D as one day after todayMillis T: a due date before T gives
                // OVERDUE; T+5h gives DUE_TODAY; T+2D gives DUE_TOMORROW, which covers days one
                // and two; T+4D gives DUE_IN_3_DAYS, which covers days three to seven; T+8D gives
                // null and is dropped.
                val state = when {
                    inst.dueDate < todayMillis -> InstallmentAlertState.OVERDUE
                    inst.dueDate in todayMillis..(tomorrowMillis - 1) -> InstallmentAlertState.DUE_TODAY
                    inst.dueDate in tomorrowMillis..(threeDaysLaterMillis - 1) -> InstallmentAlertState.DUE_TOMORROW
                    inst.dueDate in threeDaysLaterMillis..(sevenDaysLaterMillis - 1) -> InstallmentAlertState.DUE_IN_3_DAYS
                    else -> null
                }

                if (state != null) {
                    InstallmentAlertItem(
                        installment = inst,
                        customerName = customer.fullName,
                        contractNumber = contract.contractNumber,
                        state = state
                    )
                } else null
            }

        // Independent contracts contribute at most one alert each, based on their schedule
        // summary's next due date. A contract without a summary is skipped.
        val installmentContractsAlerts = installmentContractsWithCustomer
            .mapNotNull { contractWithCustomer ->
                val scheduleSummary = contractWithCustomer.scheduleSummary ?: return@mapNotNull null
                val dueDate = scheduleSummary.nextDueDate
                val state = when {
                    dueDate < todayMillis -> InstallmentAlertState.OVERDUE
                    dueDate in todayMillis..(tomorrowMillis - 1) -> InstallmentAlertState.DUE_TODAY
                    dueDate in tomorrowMillis..(threeDaysLaterMillis - 1) -> InstallmentAlertState.DUE_TOMORROW
                    // This last bound is inclusive, so a due date exactly at T+7D still gives
                    // DUE_IN_3_DAYS.
                    dueDate <= sevenDaysLaterMillis -> InstallmentAlertState.DUE_IN_3_DAYS
                    else -> null
                }

                if (state != null) {
                    // A transient Installment is built from the summary so both alert sources
                    // share one item type and can be merged and sorted by due date. It is never
                    // saved. The installment number falls back to 1 when the summary has none.
                    InstallmentAlertItem(
                        installment = Installment(
                            contractId = contractWithCustomer.contract.id,
                            installmentNumber = scheduleSummary.installmentNumber ?: 1,
                            dueDate = dueDate,
                            amount = scheduleSummary.amount,
                            remainingAmount = scheduleSummary.remainingAmount,
                            status = scheduleSummary.status
                        ).apply {
                            // The id is set after construction through apply, since the
                            // constructor call above does not take it.
                            id = scheduleSummary.installmentId
                        },
                        customerName = contractWithCustomer.customer.fullName,
                        contractNumber = contractWithCustomer.contract.contractNumber,
                        state = state
                    )
                } else null
            }

        (retailAlerts + installmentContractsAlerts)
            .sortedBy { it.installment.dueDate }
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

    /**
     * Four coroutines are started, each collecting one per-customer flow into its state holder.
     * Each keeps collecting for as long as viewModelScope lives, so later database changes keep
     * reaching these lists.
     */
    fun refreshCustomerData(customerId: Long) {
        viewModelScope.launch {
            // The customer row is read once before contracts are collected, so edits saved
            // elsewhere appear after returning to the detail screen.
            _selectedCustomer.value = repository.getCustomerById(customerId)
            repository.getContractsForCustomer(customerId).collect {
                _customerContracts.value = it
            }
        }
        viewModelScope.launch {
            repository.getInstallmentsForCustomer(customerId).collect {
                _customerInstallments.value = it
            }
        }
        viewModelScope.launch {
            repository.getPaymentsForCustomer(customerId).collect {
                _customerPayments.value = it
            }
        }
        viewModelScope.launch {
            repository.getCustomerFinancialSummary(customerId).collect {
                _selectedCustomerSummary.value = it
            }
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
                paidAmount = amount,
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
        viewModelScope.launch {
            // Only a new customer, with id 0, is gated; edits to existing customers always go
            // through.
            if (customer.id == 0L) newRecordBlockMessage()?.let { showSnackbar(it); return@launch }
            val id = repository.saveCustomer(customer)
            showSnackbar("تم حفظ بيانات العميل بنجاح")
            // onSaved receives the id returned by the repository, which is the id the new or
            // edited customer was saved under.
            onSaved(id)
        }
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
        viewModelScope.launch {
            // As with customers, only new products with id 0 are gated.
            if (product.id == 0L) newRecordBlockMessage()?.let { showSnackbar(it); return@launch }
            val resultId = repository.saveProduct(product)
            // A negative id from the repository is reported as a barcode already used by another
            // product.
            if (resultId < 0) {
                showSnackbar("باركود المنتج ${product.barcode} مسجل مسبقًا في منتج آخر!")
            } else {
                showSnackbar("تم حفظ المنتج بنجاح")
            }
        }
    }

    fun deleteProduct(product: Product) {
        viewModelScope.launch {
            repository.deleteProduct(product)
            showSnackbar("تم حذف المنتج")
        }
    }

    fun saveExpense(expense: Expense) {
        viewModelScope.launch {
            // Only new expenses are gated; editing an existing one always goes through.
            if (expense.id == 0L) newRecordBlockMessage()?.let { showSnackbar(it); return@launch }
            repository.saveExpense(expense)
            showSnackbar("تم حفظ المصروف بنجاح")
        }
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
    fun inspectJsonBackup(jsonString: String): QestliRepository.BackupPreview {
        return repository.inspectJsonBackup(jsonString)
    }

    fun restoreJsonBackup(jsonString: String, onFinished: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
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

    fun showSnackbar(message: String) {
        // The UI is expected to call clearSnackbar after showing a message, so the next identical
        // message still emits.
        _snackbarMessage.value = message
    }

    fun clearSnackbar() {
        _snackbarMessage.value = null
    }
}
