// The host's part that Robolectric (the phone here) doesn't play by itself, for the start and the
// tests: it installs the keystore stand-in, brings up the stand-in servers with the given accounts,
// starts the services that the app asked for, answers the VPN consent, the document picker and the
// camera scanner as a user and the camera would, and delivers BOOT_COMPLETED.
package com.torvavia.vpn.stubs

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.torvavia.vpn.data.SecurePrefs
import com.torvavia.vpn.tunnel.VpnConnectionService
import com.wireguard.android.backend.ShadowGoBackend
import java.io.File
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class Host(private vararg val accounts: StandInServer.Account) : TestRule {

    val app get() = RuntimeEnvironment.getApplication()

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            AndroidKeyStoreStandIn.install()
            // Robolectric keeps objects between tests: what an earlier test left is dropped. A phone
            // has one Application, but Robolectric makes one a test, and the ViewModel factory keeps the first.
            ShadowGoBackend.reset()
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            SecurePrefs.get(app).edit().clear().commit()
            if (accounts.isNotEmpty()) StandInServer.start(*accounts)
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            base.evaluate()
        }
    }

    /** Runs each service start that the app asked for, as the system would. */
    fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            Robolectric.buildService(VpnConnectionService::class.java, intent).create().startCommand(0, 1)
        }
    }

    /** The user approves the VPN consent dialog that [activity] opened. */
    fun approveVpnConsent(activity: Activity) {
        ShadowVpnService.setPrepareResult(null)
        answer(activity, Intent())
    }

    /** The user picks [file] in the document picker that [activity] opened. */
    fun pickFile(activity: Activity, file: File) = answer(activity, Intent().setData(Uri.fromFile(file)))

    /** The camera reads a QR code holding [text]: zxing encodes it, and decodes what it drew. */
    fun scanQr(activity: Activity, text: String) {
        val size = 400
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) 0xFF000000.toInt() else -1 }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(size, size, pixels)))).text
        answer(activity, Intent().putExtra(Intents.Scan.RESULT, read))
    }

    /** The device has booted: the receivers that the manifest names for it get the broadcast. */
    fun boot() {
        val intent = Intent(Intent.ACTION_BOOT_COMPLETED)
        for (receiver in app.packageManager.queryBroadcastReceivers(intent, 0)) {
            (Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
        }
    }

    private fun answer(activity: Activity, data: Intent) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
    }
}
