package com.lorrelio.records

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import com.lorrelio.AppTest
import com.lorrelio.R
import com.lorrelio.activity.MainActivity
import com.lorrelio.activity.MedicalRecordEditActivity
import com.lorrelio.activity.ViewImageActivity
import com.lorrelio.fragment.MedicalRecordsFragment
import com.lorrelio.model.MedicalRecord
import com.lorrelio.utils.BitmapUtils
import com.lorrelio.utils.WebViewUtils
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.URL

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentsTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /** Signs in and opens Documents from the drawer; waits for the list to load. */
    private fun openDocuments(email: String = "patient@example.com", password: String = "password1"): MainActivity {
        grantPermissions()
        val main = signIn<MainActivity>(email, password)
        main.findViewById<NavigationView>(R.id.left_drawer).menu.performIdentifierAction(R.id.documents_menu_btn, 0)
        waitUntil { main.currentFragment is MedicalRecordsFragment && main.findViewById<View>(R.id.loading).visibility == View.GONE }
        return main
    }

    /** The list's rows, laid out as on a phone screen. */
    private fun rows(main: Activity): List<View> {
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        layOut(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun titles(main: Activity) = rows(main).map { it.findViewById<TextView>(R.id.medical_record_title).text.toString() }

    /** A signed request to the server with the app's own headers; returns the status and body. */
    private fun appRequest(path: String, method: String = "GET") = http(method, path, headers = WebViewUtils.additionalHttpHeaders(true))

    private fun serverRecords() = JsonParser.parseString(appRequest("api/users/1/medical_records").second).asJsonObject
        .getAsJsonArray("medical_records").map { it.asJsonObject }

    private fun fetch(url: String) = URL(url).readBytes()

    /** Width and height of the image the server stored for the record with this filename. */
    private fun storedSize(filename: (String) -> Boolean): Pair<Int, Int> {
        val stored = serverRecords().first { filename(it["filename"].asString) }
        val bytes = fetch(stored.getAsJsonObject("links")["document_url"].asString)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        return bounds.outWidth to bounds.outHeight
    }

    /** Writes a JPEG photo of the given size, with an EXIF orientation when given. */
    private fun photo(name: String, width: Int, height: Int, orientation: Int? = null): Uri {
        val file = File(app.cacheDir, name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff336699.toInt()) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        orientation?.let { ExifInterface(file.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$it"); saveAttributes() } }
        return Uri.fromFile(file)
    }

    /** Taps the FAB and picks the given option of the picker dialog; returns the intent it started. */
    private fun pick(main: MainActivity, option: Int): Intent {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        main.findViewById<View>(R.id.fab).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option)
        return shadowOf(main).nextStartedActivityForResult.intent
    }

    /** Opens the record at [index] of the list as a tap would. */
    private fun openRecord(main: MainActivity, index: Int): MedicalRecordEditActivity {
        rows(main)[index].performClick()
        return launch(nextStarted())
    }

    private fun toolbarAction(screen: Activity, id: Int) =
        screen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    // J53: the documents screen lists the user's records.
    @Test
    fun documentsListTheUsersRecords() {
        val main = openDocuments()
        assertEquals(listOf("Blood test results"), titles(main))
        assertTrue(rows(main)[0].findViewById<TextView>(R.id.time).text.startsWith("Modified "))
        assertEquals(View.GONE, main.findViewById<View>(R.id.empty_state).visibility)
    }

    // J53: a user without records sees the empty state.
    @Test
    fun documentsEmptyState() {
        val main = openDocuments("coach@example.com", "password3")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.empty_state).visibility)
        assertEquals(0, rows(main).size)
    }

    // J54: the FAB's first option crops a picked image and uploads it as a new record, which appears in the list.
    @Test
    fun uploadCroppedPhoto() {
        val main = openDocuments()
        val cropRequest = pick(main, 0)
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropRequest).setup().get()
        shadowOf(crop).receiveResult(shadowOf(crop).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(photo("walk.jpg", 300, 200)))
        shadowOf(main).receiveResult(cropRequest, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        waitUntil { titles(main).size == 2 }
        assertEquals(300 to 200, storedSize { it.startsWith("cropped") })
        assertTrue(titles(main)[1].startsWith("cropped"))
    }

    // Upload from the gallery: the photo is turned upright by its EXIF orientation and scaled to at most 1024 px.
    @Test
    fun galleryPhotoIsRotatedAndResizedForUpload() {
        val main = openDocuments()
        val request = pick(main, 1)
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().setData(photo("scan.jpg", 2400, 1200, ExifInterface.ORIENTATION_ROTATE_90)))
        waitUntil { titles(main).size == 2 }
        assertEquals(512 to 1024, storedSize { it == "scan.jpg" })
    }

    // J55: a record opens; its image opens full screen; editing the name and pressing Done saves it.
    @Test
    fun openViewAndRenameRecord() {
        val main = openDocuments()
        val screen = openRecord(main, 0)
        val title = screen.findViewById<EditText>(R.id.title)
        assertEquals("Blood test results", title.text.toString())
        assertFalse(title.isEnabled)
        val image = screen.findViewById<ImageView>(R.id.image)
        waitUntil { image.hasOnClickListeners() }
        image.performClick()
        val full = nextStarted()
        assertEquals(ViewImageActivity::class.java.name, full.component!!.className)
        assertEquals("http://localhost:8089/files/medical_records/1/blood-test.png", full.getStringExtra("imageUrl"))
        launch<ViewImageActivity>(full)

        screen.findViewById<View>(R.id.fab).performClick()
        assertTrue(title.isEnabled)
        title.setText("Blood test, March")
        waitUntil { toolbarAction(screen, R.id.action_done)?.isEnabled == true }
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_done, 0)
        waitUntil { screen.isFinishing }
        assertEquals("Blood test, March", serverRecords().first { it["id"].asInt == 1 }["name"].asString)
    }

    // J56: share downloads the document and offers it through the FileProvider; a document the server streams
    // with no declared length is shared whole, and one that can't be downloaded shows an error, as its PDF
    // preview does.
    @Test
    fun shareRecord() {
        val main = openDocuments()
        val screen = openRecord(main, 0)
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_share, 0)
        val send = nextStarted()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Blood test results", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("From the clinic visit.", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.lorrelio.betame.provider/external_files/blood-test.png", uri.toString())
        assertEquals("image/png", send.type)
        val body = fetch("http://localhost:8089/files/medical_records/1/blood-test.png")
        assertTrue(File(app.getExternalFilesDir(null), "blood-test.png").readBytes().contentEquals(body))

        val streaming = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        streaming.createContext("/streamed.png") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write(body) } }
        streaming.start()
        fun share(name: String, url: String) {
            val record = Gson().fromJson("""{"id":1,"filename":"$name","links":{"document_url":"$url"}}""", MedicalRecord::class.java)
            launch<MedicalRecordEditActivity>(Intent(app, MedicalRecordEditActivity::class.java).putExtra("medical_record", record))
                .findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_share, 0)
        }
        try {
            share("streamed.png", "http://localhost:${streaming.address.port}/streamed.png")
            assertEquals(Intent.ACTION_SEND, nextStarted().action)
            assertTrue(File(app.getExternalFilesDir(null), "streamed.png").readBytes().contentEquals(body))
        } finally {
            streaming.stop(0)
        }
        share("missing.pdf", "http://localhost:8089/files/medical_records/1/missing.pdf")
        waitUntil { ShadowToast.showedToast("An error occurred downloading this file") }
        waitUntil { ShadowToast.showedToast("The document could not be downloaded") }
    }

    // An SVG image with a viewBox of its own is drawn by that viewBox, filling the bitmap.
    @Test
    fun svgImageUsesItsOwnViewBox() {
        val svg = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 10 10"><rect x="5" y="0" width="5" height="10" fill="#ff0000"/></svg>"""
        val bitmap = BitmapUtils.decodeScaledSVG(svg.toByteArray(), 40, 40).first
        assertEquals(listOf(0, Color.RED), listOf(bitmap.getPixel(10, 20), bitmap.getPixel(30, 20)))
    }

    // J57: delete asks first; cancelling keeps the record, confirming removes it on the server.
    @Test
    fun deleteRecordAfterConfirmation() {
        val main = openDocuments()
        val screen = openRecord(main, 0)
        val menu = screen.findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.action_delete, 0)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(1, serverRecords().size)
        assertFalse(screen.isFinishing)
        menu.performIdentifierAction(R.id.action_delete, 0)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Do you want to delete this document?", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { screen.isFinishing }
        assertTrue(serverRecords().isEmpty())
    }

    // The server refusing a record (here: deleted meanwhile): delete shows its error and stays;
    // a rename reports the failure and closes.
    @Test
    fun serverRefusesRecord() {
        val main = openDocuments()
        val screen = openRecord(main, 0)
        assertEquals(200, appRequest("api/medical_records/1", "DELETE").first)
        val menu = screen.findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.action_delete, 0)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Record not found", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        screen.findViewById<View>(R.id.fab).performClick()
        waitUntil { toolbarAction(screen, R.id.action_done) != null }
        menu.performIdentifierAction(R.id.action_done, 0)
        waitUntil { screen.isFinishing }
        assertEquals("There was an error adding a new document", ShadowToast.getTextOfLatestToast())
    }
}
