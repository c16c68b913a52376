/*
 * Runs the brmplugin Cordova plug-in under Robolectric with a mocked web view, checking its echo
 * cut-out, its error answers and its input preprocessing. Before each test, setUp parses
 * plugin.xml into a PluginManager bound to a real activity and serves the model bytes from a local
 * HTTP server, which tearDown stops. Each action goes in through PluginManager.exec, and its
 * answer is captured from the mocked web view's sendPluginResult.
 */
package com.lormevio

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.Xml
import androidx.appcompat.app.AppCompatActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.net.InetSocketAddress
import org.apache.cordova.ConfigXmlParser
import org.apache.cordova.CordovaInterfaceImpl
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginManager
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.anyString
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.spy
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrmpluginTest {
    private lateinit var activity: AppCompatActivity
    private val webView = mock(CordovaWebView::class.java)
    private lateinit var pluginManager: PluginManager
    private lateinit var modelUrl: String
    /**
     * Port 0 lets the system pick a free port, which setUp reads back to build modelUrl, and a
     * backlog of 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun setUp() {
        // The host's part, as Cordova does it: entries from plugin.xml, PluginManager on the activity.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val config = ConfigXmlParser()
        // The path is relative, so plugin.xml is read from the working directory the tests run in.
        config.parse(Xml.newPullParser().apply { setInput(FileReader("plugin.xml")) })
        pluginManager = PluginManager(webView, CordovaInterfaceImpl(activity), config.pluginEntries)
        // model.ort: input.1 [1,3,320,320] -> ReduceMean over channels -> Mul 10 -> Sigmoid -> [1,1,320,320],
        // so light pixels are kept and dark ones masked out.
        val model = javaClass.getResourceAsStream("/model.ort")!!.readBytes()
        server.createContext("/model.ort") { exchange ->
            exchange.sendResponseHeaders(200, model.size.toLong())
            exchange.responseBody.use { it.write(model) }
        }
        server.start()
        modelUrl = "http://127.0.0.1:${server.address.port}/model.ort"
    }

    @After
    fun tearDown() = server.stop(0)

    private fun exec(action: String, vararg args: String): PluginResult {
        val callbackId = "brmplugin$action${args.joinToString()}"
        pluginManager.exec("brmplugin", action, callbackId, JSONArray(args).toString())
        val result = ArgumentCaptor.forClass(PluginResult::class.java)
        verify(webView).sendPluginResult(result.capture(), eq(callbackId))
        return result.value
    }

    private fun savedAsPng(picture: Bitmap): String {
        val pictureFile = File(activity.cacheDir, "picture.png")
        FileOutputStream(pictureFile).use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(pictureFile).toString()
    }

    @Test
    fun echoCutsOutTheLightSquareIntoTestPng() {
        // The dark 200x100 picture gets a light square from (50,25) up to but not including
        // (150,75). So (100,50) lies inside the square and (5,5) lies outside it.
        val picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        Canvas(picture).apply {
            drawColor(Color.rgb(10, 10, 10))
            clipRect(50, 25, 150, 75)
            drawColor(Color.rgb(240, 240, 240))
        }

        val sessions = mutableListOf<OrtSession>()
        // The spy records every session the plug-in creates. mockStatic hands out the spy only
        // inside the use block below.
        val env = spy(OrtEnvironment.getEnvironment())
        doAnswer { (it.callRealMethod() as OrtSession).also(sessions::add) }.`when`(env).createSession(anyString())
        val result = mockStatic(OrtEnvironment::class.java).use { environment ->
            environment.`when`<OrtEnvironment> { OrtEnvironment.getEnvironment() }.thenReturn(env)
            exec("echo", savedAsPng(picture), modelUrl)
        }

        // PluginResult.status is an int, so it is compared with the ordinal.
        assertEquals(PluginResult.Status.OK.ordinal, result.status)
        assertEquals("good", result.strMessage)
        val cutOut = BitmapFactory.decodeFile(File(activity.cacheDir, "test.png").path)
        assertEquals(200, cutOut.width)
        assertEquals(100, cutOut.height)
        assertEquals(255, Color.alpha(cutOut.getPixel(100, 50)))
        assertEquals(0, Color.alpha(cutOut.getPixel(5, 5)))
        // The model's session is closed once the job is done.
        assertThrows(IllegalStateException::class.java) { sessions.single().close() }
    }

    @Test
    fun errorsAnswerTheirMessagesAndUnknownActionsAreInvalid() {
        val bad = exec("echo", "", modelUrl)
        assertEquals(PluginResult.Status.ERROR.ordinal, bad.status)
        assertEquals("error making bitmap", bad.strMessage)

        val picture = savedAsPng(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        // The URL becomes /none.ort, which has no context on the server, so the download gets a
        // 404.
        val missingModel = exec("echo", picture, modelUrl.replace("model", "none"))
        assertEquals(PluginResult.Status.ERROR.ordinal, missingModel.status)
        assertEquals("url error", missingModel.strMessage)

        // remove is not an action the plug-in handles.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal, exec("remove").status)
    }

    @Test
    fun preprocessBitmapNormalisesIntoRgbPlanes() {
        val solid = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 100, 50)) }

        val input = brmplugin().preprocessBitmap(solid)

        val plane = 320 * 320
        assertEquals(3 * plane, input.limit())
        // The bitmap is one solid colour, so any index in a plane holds the same value. plane-1 is
        // the last red value, plane is the first green one and 2*plane+7 is a blue one. For red,
        // (200/255 - 0.485)/0.229 ≈ 1.307.
        assertEquals((200 / 255f - 0.485f) / 0.229f, input.get(plane - 1), 1e-4f)
        assertEquals((100 / 255f - 0.456f) / 0.224f, input.get(plane), 1e-4f)
        assertEquals((50 / 255f - 0.406f) / 0.225f, input.get(2 * plane + 7), 1e-4f)
    }
}
