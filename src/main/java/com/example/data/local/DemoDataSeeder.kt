/*
 * Fills the local database with a fixed demonstration data set and can later wipe it. seedDatabase
 * writes shop settings only when none exist. It then writes products, five customers with one
 * contract each, each contract's installment schedule and payment records, and finally a set of
 * expenses. Every date is a whole-day offset from today at 10:00 local time, so the overdue,
 * due-today and upcoming states stay relative to whenever seeding runs. Rows go in parent first
 * because each contract and its children need the id returned by the previous insert. clearAllData
 * deletes in the reverse direction and leaves settings alone.
 */
package com.example.data.local

import com.example.data.model.Contract
import com.example.data.model.Customer
import com.example.data.model.Installment
import com.example.data.model.PaymentRecord
import com.example.data.model.Product
import com.example.data.model.ShopSettings
import java.util.Calendar

object DemoDataSeeder {
    /**
     * Must be called from a coroutine because it is suspend. Nothing wraps the inserts in a
     * transaction, so an exception from any DAO call leaves every row already written in place and
     * skips the rest. Each contract's amounts follow one scheme: profitAmount = (cashPrice -
     * downPayment) × profitRate / 100, totalAmount = cashPrice + profitAmount,
     * and each installment = (totalAmount - downPayment) / installmentsCount.
     */
    suspend fun seedDatabase(database: AppDatabase) {
        val custDao = database.customerDao()
        val contractDao = database.contractDao()
        val instDao = database.installmentDao()
        val payDao = database.paymentDao()
        val prodDao = database.productDao()
        val settingsDao = database.settingsDao()

        // 1. Default shop settings
        val existingSettings = settingsDao.getSettings()
        // Only a missing settings row is filled in, so settings already stored survive a repeat
        // seed. The new row is written with id 1.
        if (existingSettings == null) {
            settingsDao.insertOrUpdateSettings(
                ShopSettings(
                    id = 1,
                    shopName = "قسّطلي للأجهزة والتقسيط الذكي",
                    shopPhone = "01023456789",
                    shopAddress = "مصر - القاهرة (فرع مدينة نصر والمهندسين)",
                    commercialReg = "س.ت: 458920 - ب.ض: 198273",
                    defaultProfitRate = 20.0,
                    defaultLateFee = 50.0,
                    defaultGraceDays = 3,
                    isPinEnabled = false,
                    pinCode = "1234"
                )
            )
        }

        // 2. Default Products
        val products = listOf(
            Product(name = "Samsung Galaxy S24 Ultra 512GB", category = "موبايلات", cashPrice = 45000.0, installmentPrice = 52000.0, stockQuantity = 4, serialOrImei = "358902148901234"),
            Product(name = "غسالة إل جي أوتوماتيك 9 كيلو سيلفر", category = "أجهزة كهربائية", cashPrice = 21000.0, installmentPrice = 25000.0, stockQuantity = 6, serialOrImei = "LG-9KG-WM-2026"),
            Product(name = "شاشة سامسونج 55 بوصة 4K Smart", category = "أجهزة كهربائية", cashPrice = 13000.0, installmentPrice = 15500.0, stockQuantity = 8, serialOrImei = "SAM-55-UHD-99"),
            Product(name = "لاب توب HP Victus Core i7 16GB", category = "لابتوب وإلكترونيات", cashPrice = 28000.0, installmentPrice = 33000.0, stockQuantity = 3, serialOrImei = "HP-VCT-88319"),
            Product(name = "تكييف شارب 2.25 حصان بارد ساخن إنفرتر", category = "أجهزة كهربائية", cashPrice = 24000.0, installmentPrice = 28500.0, stockQuantity = 5, serialOrImei = "SHARP-225-INV"),
            Product(name = "سبيكة ذهب BTC عيار 24 وزن 10 جرام", category = "ذهب ومجوهرات", cashPrice = 43000.0, installmentPrice = 47000.0, stockQuantity = 10, serialOrImei = "BTC-BAR-10G-4819"),
            Product(name = "غرفة نوم ماستر مودرن خشب زان", category = "أثاث", cashPrice = 38000.0, installmentPrice = 45000.0, stockQuantity = 2, serialOrImei = "FN-BED-ZAN-01")
        )
        // Unlike settings, products and every later row are inserted with no existence check, so
        // what a second call does with existing rows depends on each DAO's conflict handling. The
        // serial strings here reappear in the contracts' serialOrImei fields, which are the
        // only link between a sold item and its product row in this code.
        prodDao.insertProducts(products)

        // Gives every seeded timestamp the same time of day, so due dates computed as whole-day
        // offsets from it also land at 10:00 local time in the device's default time zone.
        val calendar = Calendar.getInstance()
        // Set time to 10 AM today
        calendar.set(Calendar.HOUR_OF_DAY, 10)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val nowMillis = calendar.timeInMillis
        // 24 × 3600 × 1000 = 86,400,000 ms. The L on the last factor makes the product a Long, and
        // every offset below multiplies this Long. A span such as 200 × msPerDay = 17,280,000,000
        // therefore never passes through Int arithmetic, which it would overflow.
        val msPerDay = 24 * 3600 * 1000L

        // ==========================================
        // Customer 1: perfect paying customer
        // ==========================================
        val cust1 = Customer(
            fullName = "محمد أحمد إبراهيم الدسوقي",
            phone = "01012345678",
            secondaryPhone = "01287654321",
            nationalId = "29004150102345",
            address = "شارع مصطفى النحاس، مدينة نصر، القاهرة",
            job = "مهندس برمجيات بشركة نظم معلومات",
            guarantorName = "محمود أحمد الدسوقي",
            guarantorPhone = "01145678901",
            guarantorNationalId = "29206120109876",
            notes = "عميل ممتاز ملتزم بالسداد في مواعيده دائماً"
        )
        // The returned id is the key every row for this customer points to. The customer must
        // therefore be inserted before the contract, installments and payments that carry it.
        val cust1Id = custDao.insertCustomer(cust1)

        // Contract 1: Samsung S24 Ultra
        val contract1 = Contract(
            contractNumber = "QST-2026-001",
            customerId = cust1Id,
            productName = "Samsung Galaxy S24 Ultra 512GB",
            productCategory = "موبايلات",
            serialOrImei = "358902148901234",
            cashPrice = 45000.0,
            downPayment = 15000.0,
            profitRate = 20.0,
            profitAmount = 6000.0,
            totalAmount = 51000.0,
            remainingAmount = 24000.0,
            installmentsCount = 12,
            installmentInterval = "MONTHLY",
            startDate = nowMillis - 120 * msPerDay, // Started 120 days ago
            firstInstallmentDate = nowMillis - 90 * msPerDay, // 1st month's due 90 days ago
            status = "ACTIVE"
        )
        // (45,000 - 15,000) × 20% = 6,000 interest and 45,000 + 6,000 = 51,000 financed. That
        // gives (51,000 - 15,000) / 12 = 3,000 per installment, and remainingAmount 24,000 is the
        // eight unpaid installments × 3,000. The returned id ties the installments and payments to
        // this contract.
        val contract1Id = contractDao.insertContract(contract1)

        // Installments for customer 1 (12 installments)
        val instList1 = mutableListOf<Installment>()
        for (i in 1..12) {
            // Installment i falls due 90 days ago plus 30 days per step: i = 1 is 90 days ago, i =
            // 4 lands exactly on today at 10:00, and i = 5 is 30 days ahead. Months are modeled as
            // 30-day steps, not calendar months.
            val dueDate = nowMillis - 90 * msPerDay + (i - 1) * (30 * msPerDay)
            val pAmount = 3000.0
            // The first four installments, including the one due today, are paid in full one day
            // before their due date. The rest keep their whole 3,000 remaining.
            if (i <= 4) {
                // First 4 installments paid
                instList1.add(
                    Installment(
                        contractId = contract1Id,
                        customerId = cust1Id,
                        installmentNumber = i,
                        dueDate = dueDate,
                        originalAmount = pAmount,
                        paidAmount = pAmount,
                        remainingAmount = 0.0,
                        status = "PAID",
                        paidDate = dueDate - msPerDay // Paid on time
                    )
                )
            } else {
                // Future installments
                instList1.add(
                    Installment(
                        contractId = contract1Id,
                        customerId = cust1Id,
                        installmentNumber = i,
                        dueDate = dueDate,
                        originalAmount = pAmount,
                        paidAmount = 0.0,
                        remainingAmount = pAmount,
                        status = "UPCOMING"
                    )
                )
            }
        }
        // The schedule is collected in a list and inserted in one call after the loop.
        instDao.insertInstallments(instList1)

        // Payments for customer 1
        for (i in 1..4) {
            // Recomputes the same due date as the installment loop, so each payment record's date
            // equals the matching installment's paidDate. The two formulas must change
            // together.
            val dueDate = nowMillis - 90 * msPerDay + (i - 1) * (30 * msPerDay)
            // The payment code is the contract's prefix with i appended, giving distinct codes for
            // i = 1..4. Even i records one method code and odd i the other, and the transaction
            // reference likewise ends in i.
            payDao.insertPayment(
                PaymentRecord(
                    receiptNumber = "REC-2026-001$i",
                    contractId = contract1Id,
                    customerId = cust1Id,
                    amount = 3000.0,
                    paymentDate = dueDate - msPerDay, // Paid before due date
                    paymentMethod = if (i % 2 == 0) "INSTAPAY" else "VODAFONE_CASH",
                    referenceNumber = "IP88392" + i,
                    notes = "سداد قسط شهر $i بالكامل"
                )
            )
        }

        // ==========================================
        // Customer 2: overdue customer
        // ==========================================
        val cust2 = Customer(
            fullName = "محمود حسن عبد العال",
            phone = "01155443322",
            secondaryPhone = "01551234567",
            nationalId = "28511201405678",
            address = "شارع فيصل، محطة العشرين، الجيزة",
            job = "محاسب بشركة مقاولات خاصة",
            guarantorName = "ياسر حسن عبد العال",
            guarantorPhone = "01099887766",
            guarantorNationalId = "28803151403211",
            notes = "يحتاج متابعة هاتفية دورية وتذكير مستمر"
        )
        // Same ordering rule as the first customer: this id is needed by contract 2 and its
        // installments and payments.
        val cust2Id = custDao.insertCustomer(cust2)

        // Contract 2: washing machine + TV
        val contract2 = Contract(
            contractNumber = "QST-2026-002",
            customerId = cust2Id,
            productName = "غسالة إل جي 9 كيلو + شاشة سامسونج 55",
            productCategory = "أجهزة كهربائية",
            serialOrImei = "LG-9KG-WM-2026",
            cashPrice = 34000.0,
            downPayment = 8000.0,
            profitRate = 25.0,
            profitAmount = 6500.0,
            totalAmount = 40500.0,
            remainingAmount = 26000.0,
            installmentsCount = 10,
            installmentInterval = "MONTHLY",
            startDate = nowMillis - 130 * msPerDay,
            firstInstallmentDate = nowMillis - 100 * msPerDay,
            status = "ACTIVE"
        )
        // (34,000 - 8,000) × 25% = 6,500 interest and 40,500 financed. That gives (40,500 - 8,000)
        // / 10 = 3,250 per installment, and the 26,000 remaining is eight unpaid installments ×
        // 3,250, two of them overdue.
        val contract2Id = contractDao.insertContract(contract2)

        // Installments for customer 2 (10 installments)
        val instList2 = mutableListOf<Installment>()
        for (i in 1..10) {
            // The schedule starts 100 days ago: i = 1 at -100, i = 2 at -70, i = 3 at -40, i = 4
            // at -10 and i = 5 at +20 days. Only installments 3 and 4 are past due and unpaid.
            val dueDate = nowMillis - 100 * msPerDay + (i - 1) * (30 * msPerDay)
            val pAmount = 3250.0
            // Picks each installment's state by its number: 1 and 2 paid exactly on their due
            // date, 3 and 4 overdue, 5 through 10 upcoming.
            when (i) {
                1, 2 -> {
                    instList2.add(
                        Installment(
                            contractId = contract2Id,
                            customerId = cust2Id,
                            installmentNumber = i,
                            dueDate = dueDate,
                            originalAmount = pAmount,
                            paidAmount = pAmount,
                            remainingAmount = 0.0,
                            status = "PAID",
                            paidDate = dueDate
                        )
                    )
                }
                // Both instants share the 10:00 time of day, so the division is exact: (nowMillis
                // - (nowMillis - 40 days)) / msPerDay = 40. The fallback of 40 applies only if the
                // difference is zero or negative, and it equals the value the formula produces.
                3 -> {
                    // Overdue and not paid
                    val overdueDays = ((nowMillis - dueDate) / msPerDay).toInt() // Calculate overdue days
                    instList2.add(
                        Installment(
                            contractId = contract2Id,
                            customerId = cust2Id,
                            installmentNumber = i,
                            dueDate = dueDate,
                            originalAmount = pAmount,
                            paidAmount = 0.0,
                            remainingAmount = pAmount,
                            status = "OVERDUE",
                            lateDaysCount = if (overdueDays <= 0) 40 else overdueDays
                        )
                    )
                }
                // The same calculation gives 10 for the installment due 10 days ago. Its fallback
                // of 10 also matches the computed value, so lateDaysCount is 10 whichever branch is
                // taken.
                4 -> {
                    // Overdue and not paid
                    val overdueDays = ((nowMillis - dueDate) / msPerDay).toInt()
                    instList2.add(
                        Installment(
                            contractId = contract2Id,
                            customerId = cust2Id,
                            installmentNumber = i,
                            dueDate = dueDate,
                            originalAmount = pAmount,
                            paidAmount = 0.0,
                            remainingAmount = pAmount,
                            status = "OVERDUE",
                            lateDaysCount = if (overdueDays > 0) overdueDays else 10
                        )
                    )
                }
                else -> {
                    // Installments 5 to 10 carry no lateDaysCount or paidDate and keep their full
                    // 3,250 remaining.
                    instList2.add(
                        Installment(
                            contractId = contract2Id,
                            customerId = cust2Id,
                            installmentNumber = i,
                            dueDate = dueDate,
                            originalAmount = pAmount,
                            paidAmount = 0.0,
                            remainingAmount = pAmount,
                            status = "UPCOMING"
                        )
                    )
                }
            }
        }
        instDao.insertInstallments(instList2)

        // Payments for customer 2
        for (i in 1..2) {
            // Only installments 1 and 2 get payment records, dated on their due dates at -100 and
            // -70 days to match those installments' paidDate. The transaction reference is left
            // empty for these cash payments.
            payDao.insertPayment(
                PaymentRecord(
                    receiptNumber = "REC-2026-002$i",
                    contractId = contract2Id,
                    customerId = cust2Id,
                    amount = 3250.0,
                    paymentDate = nowMillis - 100 * msPerDay + (i - 1) * (30 * msPerDay),
                    paymentMethod = "CASH",
                    referenceNumber = "",
                    notes = "سداد نقدي في المحل"
                )
            )
        }

        // ==========================================
        // Customer 3
        // ==========================================
        val cust3 = Customer(
            fullName = "أحمد السيد محمود الشافعي",
            phone = "01233445566",
            secondaryPhone = "01066778899",
            nationalId = "29408010204567",
            address = "ميدان التحرير، وسط البلد، القاهرة",
            job = "مندوب مبيعات بشركة فارما",
            guarantorName = "سيد محمود الشافعي",
            guarantorPhone = "01122334455",
            guarantorNationalId = "26001010101234",
            notes = "يفضل التحويل عبر إنستاباي"
        )
        val cust3Id = custDao.insertCustomer(cust3)

        // Contract 3: gaming laptop
        val contract3 = Contract(
            contractNumber = "QST-2026-003",
            customerId = cust3Id,
            productName = "لاب توب HP Victus Core i7 للألعاب",
            productCategory = "لابتوب وإلكترونيات",
            serialOrImei = "HP-VCT-88319",
            cashPrice = 28000.0,
            downPayment = 7000.0,
            profitRate = 20.0,
            profitAmount = 4200.0,
            totalAmount = 32200.0,
            remainingAmount = 18900.0,
            installmentsCount = 12,
            installmentInterval = "MONTHLY",
            startDate = nowMillis - 90 * msPerDay,
            firstInstallmentDate = nowMillis - 90 * msPerDay,
            status = "ACTIVE"
        )
        // (28,000 - 7,000) × 20% = 4,200 interest and 32,200 financed. That gives (32,200 - 7,000)
        // / 12 = 2,100 per installment, and the 18,900 remaining is nine unpaid installments ×
        // 2,100. The start date and first due date are the same day.
        val contract3Id = contractDao.insertContract(contract3)

        // Installments for customer 3
        val instList3 = mutableListOf<Installment>()
        for (i in 1..12) {
            // Due dates run from 90 days ago in 30-day steps, so installment 4 would fall on today
            // by this formula as well.
            val dueDate = nowMillis - 90 * msPerDay + (i - 1) * (30 * msPerDay)
            val pAmount = 2100.0
            if (i <= 3) {
                instList3.add(
                    Installment(
                        contractId = contract3Id,
                        customerId = cust3Id,
                        installmentNumber = i,
                        dueDate = dueDate,
                        originalAmount = pAmount,
                        paidAmount = pAmount,
                        remainingAmount = 0.0,
                        status = "PAID",
                        paidDate = dueDate
                    )
                )
            } else {
                // Installment 4 is stored with dueDate = nowMillis, the same value the
                // formula gives for i = 4, and with status DUE_TODAY. It is the only installment
                // across the five contracts in that state.
                if (i == 4) {
                    instList3.add(
                        Installment(
                            contractId = contract3Id,
                            customerId = cust3Id,
                            installmentNumber = i,
                            dueDate = nowMillis, // Due TODAY
                            originalAmount = pAmount,
                            paidAmount = 0.0,
                            remainingAmount = pAmount,
                            status = "DUE_TODAY"
                        )
                    )
                } else {
                    // Installments 5 to 12 stay upcoming, from 30 days ahead onward.
                    instList3.add(
                        Installment(
                            contractId = contract3Id,
                            customerId = cust3Id,
                            installmentNumber = i,
                            dueDate = dueDate,
                            originalAmount = pAmount,
                            paidAmount = 0.0,
                            remainingAmount = pAmount,
                            status = "UPCOMING"
                        )
                    )
                }
            }
        }
        instDao.insertInstallments(instList3)

        // Payments for customer 3
        for (i in 1..3) {
            // Three payments mirror the three paid installments, each dated on its due date at
            // -90, -60 and -30 days.
            val dueDate = nowMillis - 90 * msPerDay + (i - 1) * (30 * msPerDay)
            payDao.insertPayment(
                PaymentRecord(
                    receiptNumber = "REC-2026-003$i",
                    contractId = contract3Id,
                    customerId = cust3Id,
                    amount = 2100.0,
                    paymentDate = dueDate,
                    paymentMethod = "INSTAPAY",
                    referenceNumber = "IP5521$i",
                    notes = "دفع إنستاباي"
                )
            )
        }

        // ==========================================
        // Customer 4: partially paid customer
        // ==========================================
        val cust4 = Customer(
            fullName = "سارة مصطفى الشناوي",
            phone = "01077889900",
            secondaryPhone = "01211223344",
            nationalId = "29612050106789",
            address = "ميدان الساعة، طنطا، الغربية",
            job = "معلمة لغة إنجليزية بمدرسة خاصة",
            guarantorName = "مصطفى كمال الشناوي",
            guarantorPhone = "01033445566",
            guarantorNationalId = "26507111603456",
            notes = "عميلة منتظمة، تدفع أحياناً قبل الراتب"
        )
        val cust4Id = custDao.insertCustomer(cust4)

        // Contract 4: Gold Bar BTC 24K
        val contract4 = Contract(
            contractNumber = "QST-2026-004",
            customerId = cust4Id,
            productName = "سبيكة ذهب BTC وزن 10 جرام",
            productCategory = "ذهب ومجوهرات",
            serialOrImei = "BTC-BAR-10G-4819",
            cashPrice = 43000.0,
            downPayment = 13000.0,
            profitRate = 15.0,
            profitAmount = 4500.0,
            totalAmount = 47500.0,
            remainingAmount = 29550.0,
            installmentsCount = 10,
            installmentInterval = "MONTHLY",
            startDate = nowMillis - 60 * msPerDay,
            firstInstallmentDate = nowMillis - 30 * msPerDay,
            status = "ACTIVE"
        )
        // (43,000 - 13,000) × 15% = 4,500 interest and 47,500 financed. That gives (47,500 -
        // 13,000) / 10 = 3,450 per installment.
        val contract4Id = contractDao.insertContract(contract4)

        // Installments for customer 4 (10 installments)
        val instList4 = mutableListOf<Installment>()
        for (i in 1..10) {
            // The schedule begins 30 days ago: installment 1 at -30 days, installment 2 at today
            // by this formula, and installment 3 at +30.
            val dueDate = nowMillis - 30 * msPerDay + (i - 1) * (30 * msPerDay)
            val pAmount = 3450.0
            // Installment 1 is paid in full on its due date. Installment 2 ignores the computed
            // date (today) and falls due tomorrow, with 1,500 paid yesterday and 3,450 - 1,500 =
            // 1,950 remaining, stored as PARTIAL. Its note text repeats that 1,950, so the amounts
            // and the note must change together.
            if (i == 1) {
                instList4.add(
                    Installment(
                        contractId = contract4Id,
                        customerId = cust4Id,
                        installmentNumber = i,
                        dueDate = dueDate,
                        originalAmount = pAmount,
                        paidAmount = pAmount,
                        remainingAmount = 0.0,
                        status = "PAID",
                        paidDate = dueDate
                    )
                )
            } else if (i == 2) {
                // Partially paid installment 2: 1500 out of 3450
                instList4.add(
                    Installment(
                        contractId = contract4Id,
                        customerId = cust4Id,
                        installmentNumber = i,
                        dueDate = nowMillis + msPerDay, // Due tomorrow
                        originalAmount = pAmount,
                        paidAmount = 1500.0,
                        remainingAmount = pAmount - 1500.0,
                        status = "PARTIAL",
                        paidDate = nowMillis - msPerDay,
                        notes = "دفعة جزئية وباقي 1,950 ج.م"
                    )
                )
            } else {
                // Installments 3 to 10 stay upcoming, from 30 days ahead.
                instList4.add(
                    Installment(
                        contractId = contract4Id,
                        customerId = cust4Id,
                        installmentNumber = i,
                        dueDate = dueDate,
                        originalAmount = pAmount,
                        paidAmount = 0.0,
                        remainingAmount = pAmount,
                        status = "UPCOMING"
                    )
                )
            }
        }
        instDao.insertInstallments(instList4)

        // Payments for customer 4
        payDao.insertPayment(
            PaymentRecord(
                receiptNumber = "REC-2026-0041",
                contractId = contract4Id,
                customerId = cust4Id,
                amount = 3450.0,
                paymentDate = nowMillis - 30 * msPerDay,
                paymentMethod = "VODAFONE_CASH",
                referenceNumber = "VF9921",
                notes = "سداد القسط الأول كاملاً"
            )
        )
        // The two payment records match the two installments that have money on them. The first is
        // the full 3,450 for installment 1 at -30 days. This one is the 1,500 partial payment
        // dated yesterday, the same instant as installment 2's paidDate.
        payDao.insertPayment(
            PaymentRecord(
                receiptNumber = "REC-2026-0042",
                contractId = contract4Id,
                customerId = cust4Id,
                amount = 1500.0,
                paymentDate = nowMillis - msPerDay,
                paymentMethod = "CASH",
                referenceNumber = "",
                notes = "سداد دفعة جزئية من قسط 2"
            )
        )

        // ==========================================
        // Customer 5: closed and settled contract
        // ==========================================
        val cust5 = Customer(
            fullName = "كريم عادل فتحي النجار",
            phone = "01588776655",
            secondaryPhone = "01100998877",
            nationalId = "29103250107890",
            address = "شارع البحر، المحلة الكبرى، الغربية",
            job = "تاجر وصاحب متجر تجزئة",
            guarantorName = "فتحي النجار",
            guarantorPhone = "01011223399",
            guarantorNationalId = "26105051607890",
            notes = "تم إقفال العقد وسداد كافة الأقساط قبل موعدها"
        )
        val cust5Id = custDao.insertCustomer(cust5)

        // Contract 5: Inverter Air Conditioning
        val contract5 = Contract(
            contractNumber = "QST-2026-005",
            customerId = cust5Id,
            productName = "تكييف شارب 2.25 حصان إنفرتر",
            productCategory = "أجهزة كهربائية",
            serialOrImei = "SHARP-225-INV",
            cashPrice = 24000.0,
            downPayment = 6000.0,
            profitRate = 20.0,
            profitAmount = 3600.0,
            totalAmount = 27600.0,
            remainingAmount = 0.0,
            installmentsCount = 6,
            installmentInterval = "MONTHLY",
            startDate = nowMillis - 200 * msPerDay,
            firstInstallmentDate = nowMillis - 180 * msPerDay,
            status = "PAID_OFF"
        )
        // (24,000 - 6,000) × 20% = 3,600 interest and 27,600 financed. That gives (27,600 - 6,000)
        // / 6 = 3,600 per installment, with remainingAmount 0 and PAID_OFF because all six are
        // settled.
        val contract5Id = contractDao.insertContract(contract5)

        // Installments and payments for customer 5
        val instList5 = mutableListOf<Installment>()
        for (i in 1..6) {
            // Due dates run from 180 days ago to 30 days ago, so the whole schedule lies in the
            // past.
            val dueDate = nowMillis - 180 * msPerDay + (i - 1) * (30 * msPerDay)
            val pAmount = 3600.0
            instList5.add(
                Installment(
                    contractId = contract5Id,
                    customerId = cust5Id,
                    installmentNumber = i,
                    dueDate = dueDate,
                    originalAmount = pAmount,
                    paidAmount = pAmount,
                    remainingAmount = 0.0,
                    status = "PAID",
                    paidDate = dueDate - 2 * msPerDay // All paid 2 days early
                )
            )
            // Unlike the other customers, each payment is inserted inside the loop as its
            // installment is built, while the installments are still batched after the loop. The
            // payment date equals the installment's paidDate, two days before due, and the code
            // and reference end in i.
            payDao.insertPayment(
                PaymentRecord(
                    receiptNumber = "REC-2026-005$i",
                    contractId = contract5Id,
                    customerId = cust5Id,
                    amount = pAmount,
                    paymentDate = dueDate - 2 * msPerDay,
                    paymentMethod = "BANK_TRANSFER",
                    referenceNumber = "NBE-771" + i,
                    notes = "تحويل البنك الأهلي المصري"
                )
            )
        }
        instDao.insertInstallments(instList5)

        // Default expenses
        val expDao = database.expenseDao()
        // Expenses are not linked to any customer or contract, and their dates fall 1 to 10 days
        // before today. Expense is written with its full package name because it is not among the
        // imports.
        expDao.insertExpenses(listOf(
            com.example.data.model.Expense(
                title = "إيجار المعرض والمخزن الرئيسي",
                category = "إيجار",
                amount = 8000.0,
                expenseDate = nowMillis - 5 * msPerDay,
                paymentMethod = "BANK_TRANSFER",
                receiptOrRefNumber = "RENT-NOV-2026",
                notes = "سداد إيجار شهر نوفمبر للمالك"
            ),
            com.example.data.model.Expense(
                title = "رواتب موظفي المبيعات ومسؤول التحصيل",
                category = "رواتب",
                amount = 12500.0,
                expenseDate = nowMillis - 3 * msPerDay,
                paymentMethod = "INSTAPAY",
                receiptOrRefNumber = "SAL-0119",
                notes = "رواتب الفريق المالي والمبيعات"
            ),
            com.example.data.model.Expense(
                title = "فاتورة الكهرباء والتكييفات والمياه",
                category = "كهرباء ومرافق",
                amount = 1650.0,
                expenseDate = nowMillis - 10 * msPerDay,
                paymentMethod = "VODAFONE_CASH",
                receiptOrRefNumber = "ELEC-882",
                notes = "فاتورة استهلاك كهرباء وتكييفات المعرض"
            ),
            com.example.data.model.Expense(
                title = "حملة إعلانية ممولة للتقسيط على فيسبوك",
                category = "تسويق وإعلانات",
                amount = 1200.0,
                expenseDate = nowMillis - 7 * msPerDay,
                paymentMethod = "INSTAPAY",
                receiptOrRefNumber = "ADS-FB-99",
                notes = "ترويج عروض تقسيط الموبايلات والأجهزة"
            ),
            com.example.data.model.Expense(
                title = "بوفيه واستضافة عملاء ومستلزمات مكتبية",
                category = "بوفيه ونثريات",
                amount = 450.0,
                expenseDate = nowMillis - 1 * msPerDay,
                paymentMethod = "CASH",
                receiptOrRefNumber = "",
                notes = "شاي وقهوة وأوراق طباعة عقود"
            )
        ))
    }

    /**
     * Deletes all seeded business data, children before the rows they reference: expenses, the two
     * installment-contract tables, payments and installments, then contracts, customers and
     * products last. Shop settings are never cleared, so a seed run after this keeps the current
     * settings through the null check in seedDatabase. Like seeding, this is suspend and not in a
     * transaction, so a failing delete leaves the later tables untouched.
     */
    suspend fun clearAllData(database: AppDatabase) {
        database.expenseDao().deleteAllExpenses()
        // Monthly installments are removed before the installment contracts they belong to.
        // seedDatabase never fills either of these two tables.
        database.installmentContractDao().deleteAllMonthlyInstallments()
        database.installmentContractDao().deleteAllInstallmentContracts()
        database.paymentDao().deleteAllPayments()
        database.installmentDao().deleteAllInstallments()
        database.contractDao().deleteAllContracts()
        // Customers are deleted only after the contracts, installments and payments that carry
        // their ids.
        database.customerDao().deleteAllCustomers()
        database.productDao().deleteAllProducts()
    }
}
