/*
 * Smoke-runs the app's entry screen. It finds the single launcher activity declared in the
 * manifest and starts it through its full lifecycle. It then prints the title and the text of
 * every non-empty TextView in view-tree order, and saves a PNG of the drawn window.
 */
package jp.solvitix.spoofguard

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: `mvn -q test -Dtest=AppStart`. Starts the manifest's launcher activity in Robolectric,
 * prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails the run unless exactly one activity answers the launcher intent.
        val info = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<android.app.Activity>
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // views are laid out before they are drawn.
        val activity = Robolectric.buildActivity(cls, launch.setClassName(app, info.name)).setup().get()

        val root = activity.window.decorView
        println("== ${activity.title}")
        fun print(v: View) {
            if (v is TextView && v.text.isNotEmpty()) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i))
        }
        print(root)
        // NATIVE graphics mode makes draw render real pixels into this bitmap.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory; under mvn that is the project root, whose
        // target directory the build creates.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen: target/start.png")
    }
}
