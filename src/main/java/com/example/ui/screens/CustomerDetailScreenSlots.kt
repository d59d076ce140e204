/*
 * Holds fixed Compose content for the customer detail screen as values in one object: the screen
 * title, toolbar icons, button labels with leading icons, an empty-list message, and the titles,
 * field labels and confirm or cancel labels of the contract edit, delete, early-payment and
 * rescheduling dialogs. None of these lambdas captures state, so each is built once when the
 * object is first used and the same instance is passed on every call. MaterialTheme colors and
 * typography are read inside each lambda body, so they resolve from the composition where the
 * lambda runs, not when it is created.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.QestliTheme
import com.example.ui.theme.statusOverdue

/** Shared composable lambdas for the customer detail screen's titles, icons and button labels. */
internal object CustomerDetailScreenSlots {
    /**
     * Screen title reading "customer card", bold in titleLarge; the plain () -> Unit type fits a
     * title slot.
     */
    internal val screenTitle: @Composable () -> Unit = {
        Text(
                text = "بطاقة العميل",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
        )
    }

    /**
     * Back arrow from the auto-mirrored set, so it flips direction under a right-to-left layout
     * such as the Arabic text here uses.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "رجوع"
        )
    }

    /**
     * Export-statement icon tinted with the theme primary color; its content description is what a
     * screen reader announces for an icon-only control.
     */
    internal val printStatementIcon: @Composable () -> Unit = {
        Icon(
                imageVector = Icons.Default.PictureAsPdf,
                contentDescription = "تصدير كشف الحساب PDF",
                tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Edit icon with no tint argument, so it takes the default content color of whatever contains
     * it.
     */
    internal val editCustomerIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Edit, contentDescription = "تعديل")
    }

    internal val shareStatementIcon: @Composable () -> Unit = {
        Icon(
                imageVector = Icons.Default.Share,
                contentDescription = "مشاركة كشف الحساب"
        )
    }

    /**
     * Delete icon tinted with statusOverdue to set the destructive action apart from the other
     * toolbar icons.
     */
    internal val deleteCustomerIcon: @Composable () -> Unit = {
        Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "حذف",
                tint = statusOverdue
        )
    }

    /**
     * The RowScope receiver matches a button content slot; contentDescription is null because the
     * text beside the icon already labels the button, and the 6 dp spacer separates the 16 dp icon
     * from the 13 sp label.
     */
    internal val callButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(
                imageVector = Icons.Default.Call,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "اتصال", fontSize = 13.sp)
    }

    /**
     * Same 16 dp icon, 6 dp gap and 13 sp text as the call label, for the messaging action.
     */
    internal val whatsAppButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(
                imageVector = Icons.Default.Message,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "واتساب", fontSize = 13.sp)
    }

    /**
     * New-contract label with a narrower 4 dp gap and white text set explicitly rather than taken
     * from the container's content color.
     */
    internal val newContractButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(
                imageVector = Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
                text = "عقد جديد",
                color = androidx.compose.ui.graphics.Color.White,
                fontSize = 13.sp
        )
    }

    /**
     * Wider export row than the other button labels: 18 dp icon, 8 dp gap and 12 sp bold text,
     * with the icon tinted by QestliTheme.colors.overdueContent.
     */
    internal val exportStatementButtonLabel: @Composable RowScope.() -> Unit = {
        Icon(
                imageVector = Icons.Default.PictureAsPdf,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = QestliTheme.colors.overdueContent
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
                text = "تصدير كشف حساب العميل (PDF) للطباعة أو المشاركة",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
        )
    }

    /**
     * Label for creating the customer's first installment contract.
     */
    internal val firstContractButtonLabel: @Composable RowScope.() -> Unit = {
        Text("إنشاء أول عقد تقسيط للعميل")
    }

    /**
     * The LazyItemScope receiver fits a lazy list item; it shows the no-payments-recorded message
     * in onSurfaceVariant with bodyMedium.
     */
    internal val noPaymentsItem: @Composable LazyItemScope.() -> Unit = {
        Text(
                "لا توجد دفعات مسجلة بعد",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Confirm label for deleting only the contract, in white text.
     */
    internal val deleteContractConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("حذف العقد فقط", color = androidx.compose.ui.graphics.Color.White)
    }

    /**
     * One of five cancel labels with identical content, each kept as a separate value.
     */
    internal val deleteContractCancelLabel: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }

    /**
     * Title for the delete-contract dialog.
     */
    internal val deleteContractTitle: @Composable () -> Unit = {
        Text("حذف العقد", fontWeight = FontWeight.Bold)
    }

    internal val editContractSaveLabel: @Composable RowScope.() -> Unit = {
        Text("حفظ")
    }

    internal val editContractCancelLabel: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }

    /**
     * Edit-contract dialog title; the field labels that follow are product name, serial or IMEI,
     * and notes.
     */
    internal val editContractTitle: @Composable () -> Unit = {
        Text("تعديل بيانات العقد", fontWeight = FontWeight.Bold)
    }

    internal val productNameFieldLabel: @Composable () -> Unit = {
        Text("اسم المنتج")
    }

    internal val serialFieldLabel: @Composable () -> Unit = {
        Text("السيريال / IMEI")
    }

    internal val notesFieldLabel: @Composable () -> Unit = {
        Text("ملاحظات")
    }

    /**
     * Permanent-delete confirm label in white; a cancel label and the confirm-customer-deletion
     * title follow.
     */
    internal val deleteCustomerConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("حذف نهائي", color = androidx.compose.ui.graphics.Color.White)
    }

    internal val deleteCustomerCancelLabel: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }

    internal val deleteCustomerTitle: @Composable () -> Unit = {
        Text("تأكيد حذف العميل", fontWeight = FontWeight.Bold)
    }

    /**
     * Contract action labels all use 12 sp: early payment with discount, reschedule or postpone,
     * edit contract, and delete contract tinted with statusOverdue.
     */
    internal val earlyPayoffActionLabel: @Composable RowScope.() -> Unit = {
        Text("سداد معجل بخصم", fontSize = 12.sp)
    }

    internal val rescheduleActionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "إعادة جدولة / تأجيل", fontSize = 12.sp)
    }

    internal val editContractActionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "تعديل العقد", fontSize = 12.sp)
    }

    internal val deleteContractActionLabel: @Composable RowScope.() -> Unit = {
        Text(
                text = "حذف العقد",
                color = statusOverdue,
                fontSize = 12.sp
        )
    }

    /**
     * Pay label in white at 11 sp, the smallest text size in this object.
     */
    internal val payInstallmentLabel: @Composable RowScope.() -> Unit = {
        Text(
                text = "سداد",
                color = androidx.compose.ui.graphics.Color.White,
                fontSize = 11.sp
        )
    }

    /**
     * Early-payment dialog title; after it come a discount field labeled in Egyptian pounds, a
     * note field and the complete-payment-and-close confirm label.
     */
    internal val earlyPayoffTitle: @Composable () -> Unit = {
        Text("سداد معجل وإقفال العقد", fontWeight = FontWeight.Bold)
    }

    internal val earlyPayoffDiscountFieldLabel: @Composable () -> Unit = {
        Text("قيمة الخصم للسداد المبكر (ج.م)")
    }

    internal val earlyPayoffNoteFieldLabel: @Composable () -> Unit = {
        Text("ملاحظة")
    }

    internal val earlyPayoffConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("إتمام السداد وإغلاق العقد", color = androidx.compose.ui.graphics.Color.White)
    }

    internal val earlyPayoffCancelLabel: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }

    /**
     * Reschedule dialog title; after it come a field for the number of months to postpone and the
     * white confirm-deferral label.
     */
    internal val rescheduleTitle: @Composable () -> Unit = {
        Text("إعادة جدولة وتأجيل الأقساط", fontWeight = FontWeight.Bold)
    }

    internal val rescheduleMonthsFieldLabel: @Composable () -> Unit = {
        Text("عدد شهور التأجيل")
    }

    internal val rescheduleConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("تأكيد الترحيل", color = androidx.compose.ui.graphics.Color.White)
    }

    internal val rescheduleCancelLabel: @Composable RowScope.() -> Unit = {
        Text("إلغاء")
    }
}
