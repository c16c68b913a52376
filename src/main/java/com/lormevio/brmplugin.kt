/*
 * Removes the background from an image as a Cordova plugin action. The caller passes an image URI
 * and a model URI. The model is downloaded into the app cache and run with ONNX Runtime on a
 * 320x320 normalized copy of the image. Its output becomes a grayscale alpha mask, which is
 * composited over the original image. The result is written as a PNG into the activity cache
 * directory, and the caller receives only a success string, not the image. Each stage reports its
 * own failure through the shared CallbackContext.
 */
package com.lormevio

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.nio.FloatBuffer

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray

class brmplugin : CordovaPlugin() {

    /**
     * Only "echo" is handled: argument 0 is the image URI and argument 1 the model URI. Returning
     * false for any other action tells Cordova the action is unknown.
     */
    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        if (action == "echo") {
            val image_uri: String = args.getString(0)
            val model_uri: String = args.getString(1)
            echo(image_uri, model_uri,callbackContext)
            return true
        }
        return false
    }

    /**
     * The bitmap decoded here only checks that the image can be read; remove_bg opens the image
     * again from the raw string.
     */
    fun echo(image_uri: String, model_uri: String, callbackContext: CallbackContext) {
        val imageUri = getUrlAsUri(image_uri,callbackContext)
        if (imageUri == null) {
            callbackContext.error("Invalid URI")
            return
        }
        val imageBitmap = uriToBitmap(imageUri,callbackContext)
        if (imageBitmap == null) {
            callbackContext.error("Invalid bitmap")
            return
        }
        try {
            val maskBitmap = remove_bg(model_uri,image_uri,callbackContext)
            if(maskBitmap == null){
                callbackContext.error("hmmmdsg")
                return
            }

            // The output always goes to the fixed cache name test.png, so each run overwrites the
            // previous one.
            saveBitmapToCache(maskBitmap, "test.png",callbackContext)
            callbackContext.success("good")
        } catch (e: Exception) {
            e.printStackTrace()
            val sStackTrace = Log.getStackTraceString(e)
            callbackContext.error(sStackTrace)
        }
    }

    /**
     * DST_IN keeps the already drawn image pixels only where the mask has alpha, scaling their
     * alpha by the mask's alpha. For example, mask alpha 128 over an opaque pixel yields alpha of
     * about 128. The 320x320 mask is first stretched to the image size with filtering.
     */
    fun maskImage(imageBitmap: Bitmap, maskBitmap: Bitmap, callbackContext: CallbackContext): Bitmap? {
        try {
            val resultBitmap = Bitmap.createBitmap(imageBitmap.width, imageBitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(resultBitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

            val scaledMaskBitmap = Bitmap.createScaledBitmap(maskBitmap, imageBitmap.width, imageBitmap.height, true)

            canvas.drawBitmap(imageBitmap, 0f, 0f, null)
            canvas.drawBitmap(scaledMaskBitmap, 0f, 0f, paint)
            paint.xfermode = null
            return resultBitmap
        } catch (e: Exception) {
            e.printStackTrace()
            callbackContext.error("error making mask bitmap")

            return null
        }
    }


    /**
     * PNG is lossless, so the quality value 100 has no effect; use closes the stream even if
     * compress throws.
     */
    fun saveBitmapToCache(bitmap: Bitmap, fileName: String, callbackContext: CallbackContext) {
        val cacheDir = cordova.activity.cacheDir
        val file = File(cacheDir, fileName)
        try {
            val fos = FileOutputStream(file)
            fos.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos) }
        } catch (e: Exception) {
            e.printStackTrace()
            callbackContext.error("error making file")
        }
    }


    /**
     * If the resolver returns no descriptor, this returns null without reporting an error, and
     * echo then reports "Invalid bitmap".
     */
    fun uriToBitmap(uri: Uri, callbackContext: CallbackContext): Bitmap? {
        try {
            val parcelFileDescriptor: ParcelFileDescriptor = cordova.activity.contentResolver.openFileDescriptor(uri, "r") ?: return null
            val fileDescriptor: FileDescriptor = parcelFileDescriptor.fileDescriptor
            val inputStream = FileInputStream(fileDescriptor)
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            parcelFileDescriptor.close()
            return bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            callbackContext.error("error making bitmap")
            return null
        }
    }

    /**
     * Uri.parse does not check that the string is well formed, so a bad URI usually fails later,
     * when it is opened.
     */
    fun getUrlAsUri(urlString: String, callbackContext: CallbackContext): Uri?{
        try {
            return Uri.parse(urlString)
        }catch(e:Exception){
            e.printStackTrace()
            callbackContext.error("url error")
            return null
        }

    }

    // download model
    fun downloadModel(uri: String,  outputFile: File) {
        // The whole stream is copied into outputFile, replacing any earlier contents.
        val url = URL(uri)
        url.openStream().use { input ->

            FileOutputStream(outputFile).use { output ->
                input.copyTo(output)
            }
        }
    }

    // load model through file
    fun loadModel(env: OrtEnvironment, modelFile: File): OrtSession {
        return env.createSession(modelFile.absolutePath)
    }

    // load model directly from uri
    fun loadModelFromUri(context: Context, uri: String, env: OrtEnvironment): OrtSession {

        // Every call downloads the model again into the same fixed file name, overwriting the
        // cached copy.
        val modelFile = File(context.cacheDir, "model.ort")

        downloadModel(uri, modelFile)

        return loadModel(env, modelFile)
    }

    fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap? {

        val inputStream = context.contentResolver.openInputStream(uri)
        return inputStream.use { BitmapFactory.decodeStream(inputStream) }
    }

    /**
     * The image is stretched to 320x320 without keeping its aspect ratio, and alpha is dropped.
     * Each channel is scaled to 0..1 and then normalized with the per-channel mean and deviation
     * below. For example, red 255 becomes 1.0 and then (1 - 0.485) / 0.229, about 2.249.
     */
    fun preprocessBitmap(bitmap: Bitmap): FloatBuffer {
        val resizedBitmap = Bitmap.createScaledBitmap(bitmap, 320, 320, true)

        val width = resizedBitmap.width
        val height = resizedBitmap.height
        val size = width * height

        val pixels = FloatArray(3 * size)
        val normalizedPixels = FloatArray(3 * size)
        var index = 0

        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = resizedBitmap.getPixel(x, y)


                val r = Color.red(pixel) / 255f
                val g = Color.green(pixel) / 255f
                val b = Color.blue(pixel) / 255f


                pixels[index++] = r
                pixels[index++] = g
                pixels[index++] = b


            }
        }
        for (i in 0 until pixels.size step 3) {
            normalizedPixels[i] = (pixels[i] - 0.485f) / 0.229f
            normalizedPixels[i+1] =(pixels[i+1] - 0.456f) / 0.224f
            normalizedPixels[i+2] =(pixels[i+2] - 0.406f) / 0.225f
        }
        val finalPixels = FloatArray(3 * size)

        // Reorder interleaved RGB into planar channels (all R, then all G, then all B)
        index = 0
        for (i in 0 until normalizedPixels.size step 3) {
            finalPixels[index] = normalizedPixels[i]
            index++
        }
        // With 320x320 pixels, size is 102400, so the G plane starts at 102400 and the B plane at
        // 204800, giving the NCHW layout that runModel declares.
        index= size
        for (i in 1 until normalizedPixels.size step 3) {
            finalPixels[index] = normalizedPixels[i]
            index++
        }
        index= size*2
        for (i in 2 until normalizedPixels.size step 3) {
            finalPixels[index] = normalizedPixels[i]
            index++
        }


        return FloatBuffer.wrap(finalPixels)
    }

    fun runModel(env: OrtEnvironment, session: OrtSession, input: FloatBuffer): FloatArray {

        // The buffer must hold exactly 1*3*320*320 = 307200 floats to match this shape. "input.1"
        // must match the model's input name.
        val inputTensor = OnnxTensor.createTensor(env, input, longArrayOf(1, 3, 320, 320))

        // The input tensor is closed once run returns. Only the first output is read, and the cast
        // throws if it is not a 4-D float array.
        val output = inputTensor.use { session.run(mapOf("input.1" to inputTensor)) }

        val outputTensor = output.use { output.get(0).value } as Array<Array<Array<FloatArray>>>

        return outputTensor.flattenTo1D()
    }


    /**
     * The array is flattened in row-major order, so for a [1][1][320][320] output, element
     * [0][0][y][x] lands at y*320 + x.
     */
    fun Array<Array<Array<FloatArray>>>.flattenTo1D(): FloatArray {
        val resultList = mutableListOf<Float>()
        for (array3d in this) {
            for (array2d in array3d) {
                for (array1d in array2d) {
                    resultList.addAll(array1d.asList())
                }
            }
        }
        return resultList.toFloatArray()
    }




    /**
     * Each output value in 0..1 becomes a gray level used for both alpha and color. For example,
     * 0.5 gives round(127.5) = 128, which becomes argb(128,128,128,128). Values that round to 0
     * stay at the array default of 0, which is fully transparent.
     */
    fun postprocessOutput(output: FloatArray): Bitmap {

        val width = 320
        val height = 320

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val size = width * height
        val pixels = IntArray(size)

        for (i in 0 .. (output.size * 4) - 1 step 4) {
            // Because i steps by 4, i/4 walks 0, 1, 2 and so on through the output. This equals
            // index in both branches.
            val index = if (i == 0) 0 else i/4
            val gray = Math.round(output[index] * 255.0).toInt()
            if(gray != 0){
                val argb = Color.argb(gray, gray, gray, gray)

                pixels[(i/4)] = argb
            }
        }


        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)

        return bitmap
    }


    fun removeBackground(context: Context, uri: Uri, env: OrtEnvironment, bitmap: Bitmap, session: OrtSession): Bitmap {

        val inputBuffer = preprocessBitmap(bitmap)

        val output = runModel(env, session, inputBuffer)

        return postprocessOutput(output)
    }





    fun remove_bg(model_uri: String, img_uri: String, callbackContext: CallbackContext): Bitmap?{
        /**
         *
         * @param model_uri model uri
         * @param img_uri image uri
         * @return bg removed bitmap
         *
         * this function takes model uri and image uri and call model function to  remove background from image and uses mask image function to generate final output.
         */

        try {

            val context = cordova.activity
            // getEnvironment returns the shared process-wide environment, and the session created
            // from it is closed after inference.
            val env = OrtEnvironment.getEnvironment()
            val session = loadModelFromUri(context, model_uri, env)
            val imageUri = Uri.parse(img_uri)


            // An unreadable image returns null without an error here, so echo reports its own
            // message instead.
            val inputBitmap = loadBitmapFromUri(context, imageUri) ?: return null

            val outputBitmap = session.use { removeBackground(context, imageUri, env, inputBitmap, session) }

            if (outputBitmap == null) {
                callbackContext.error("url error1")
                return null
            }
            // maskImage returns null after reporting its own error, and echo then reports a second
            // error for the null result.
            val maskedBitmap = maskImage(inputBitmap, outputBitmap,callbackContext)

            return maskedBitmap
        }catch(e:Exception){
            e.printStackTrace()
            callbackContext.error("url error")
            return null
        }

    }



}
